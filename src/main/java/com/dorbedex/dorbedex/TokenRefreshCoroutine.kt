/*
 * Asks OneTapSignInManager to refresh the Microsoft token for an email. The outcome arrives later
 * through MsalRefreshCallback, which gets the dashboard activity for storage and the plain
 * activity as context.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import com.login.OneTapSignInManager
import timber.log.Timber

/**
 * Coroutine to refresh token
 */
internal class TokenRefreshCoroutine(
    private val activity: Activity,
    private val email: String,
    private val dashboardActivity: DashboardNativeActivity
) {

    suspend fun execute() {
        Timber.tag(DashboardNativeActivity.DASHBOARD_TAG)
            .d("Refreshing Microsoft token")
        OneTapSignInManager.refreshTokenForEmail(
            activity,
            email,
            MsalRefreshCallback(dashboardActivity, email, activity)
        )
    }

}
