package com.dorbedex.dorbedex

import region.OrganisationFlowListener

class OrganisationFlowCallbacks(private val activity: DashboardNativeActivity) : OrganisationFlowListener
{
    override fun onAccept() {
        activity.onOrganisationAccepted()
    }

    override fun onDecline() {
        // Declining clears upscaled. This throws if no SessionState instance exists.
        SessionState.getInstance()!!.upscaled = false
    }
}
