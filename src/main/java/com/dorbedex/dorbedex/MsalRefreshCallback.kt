/*
 * Handles the result of a Microsoft token refresh for one email. A failure deletes the stored SSO
 * token for that email and logs the error. A cancel is only logged, and a success hands the result
 * to SaveMsalTokenCoroutine.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class MsalRefreshCallback(
    private val activity: DashboardNativeActivity,
    private val email: String,
    private val context: Activity
) : AuthenticationCallback {
    override fun onError(exception: MsalException) {
        activity.databaseHelperDashBoardInfo.deleteSsoToken(email)
        Timber.tag(DashboardNativeActivity.DASHBOARD_TAG)
            .e(exception, "Microsoft token refresh failed, attempting interactive login")
    }

    override fun onCancel() {
        Timber.w("Microsoft token refresh canceled by user")
    }

    override fun onSuccess(authenticationResult: IAuthenticationResult) {
        // The save starts on the IO dispatcher in a new scope, so its database work stays off the
        // callback's thread.
        CoroutineScope(Dispatchers.IO).launch {
            SaveMsalTokenCoroutine(authenticationResult, activity, email, context).execute()
        }
    }
}
