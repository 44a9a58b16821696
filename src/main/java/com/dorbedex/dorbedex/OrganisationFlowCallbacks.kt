package com.dorbedex.dorbedex

import region.OrganisationFlowListener

class OrganisationFlowCallbacks(private val activity: DashboardNativeActivity) : OrganisationFlowListener
{
    override fun onSuccess() {
        activity.onOrganisationAccepted()
    }

    override fun onFailure() {
        // A failed region sign-in clears upscaled. This throws if no SessionState instance exists.
        SessionState.getInstance()!!.setUpscaled(false)
    }
}
