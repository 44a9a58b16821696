/*
 * Forwards a companion credential request and base URL to the activity's view model, logging the
 * call first; the activity itself is also passed along to that request.
 */
package com.dorbedex.dorbedex

import com.valvaren.model.CompanionCredentialRequest
import timber.log.Timber

internal class CompanionCredentialCoroutine(
    private val activity: DashboardNativeActivity,
    private val baseUrl: String,
    private val request: CompanionCredentialRequest,
) {
    fun run() {
        Timber.tag(DashboardNativeActivity.TAG).d("Calling companionUserCredentialAPI")
        activity.viewModel.requestCompanionApi(
            baseUrl,
            request,
            activity,
        )
    }
}
