/*
 * Starts the sign-in flow that matches a source identity provider string: Google through the
 * activity, Microsoft through OneTapSignInManager with the activity's authentication callback, or
 * SSO for the activity's selected position.
 */
package com.dorbedex.dorbedex

import com.login.OneTapSignInManager
import com.login.SsoProvider
import timber.log.Timber

class SignInSourceHandler(
    private val sourceIdp: String,
    private val activity: DashboardNativeActivity
) : () -> Unit
{
    override fun invoke() {
        // Matching compares provider value strings, so any value other than these three only logs
        // and starts no sign-in.
        when (sourceIdp) {
            SsoProvider.GOOGLE.value -> {
                Timber.tag(DashboardNativeActivity.TAG).d("Initiating Google Sign-In")
                activity.startGoogleSignIn()
            }
            SsoProvider.MICROSOFT.value -> {
                Timber.tag(DashboardNativeActivity.TAG).d("Initiating Microsoft Sign-In")
                OneTapSignInManager.startSignIn(activity, activity.getAuthenticationCallback())
            }
            SsoProvider.SSO.value -> {
                // selectedPosition is read when invoke runs, not when the handler is created.
                activity.startSso(activity.selectedPosition)
            }
            else -> {
                Timber.tag(DashboardNativeActivity.TAG).d("Unknown sourceIdp: $sourceIdp")
            }
        }
    }

}
