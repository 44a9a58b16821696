/*
 * Fetches a Google credential for the given dashboard activity via the sign-in manager.
 */
package com.dorbedex.dorbedex

import com.login.OneTapSignInManager

internal class AuthCheckCoroutine(
    private val activity: DashboardNativeActivity,
) {
    suspend fun run() = OneTapSignInManager.getGoogleCredential(activity)
}
