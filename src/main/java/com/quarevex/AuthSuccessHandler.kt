/*
 * Handles a successful Microsoft sign-in. It stores the account details on the main thread, then
 * starts SSO login with the stored provider and email. Any exception is only logged.
 */
package com.quarevex

import com.microsoft.identity.client.IAuthenticationResult
import com.utilities.LogType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun RegisterEmailFragment.authSuccessHandler(authenticationResult: IAuthenticationResult) {
    try {
        Timber.tag(RegisterEmailFragment.tag).d("${LogType.ONE_TAP_SIGN_IN.logName}: onSuccess")

        // userEmail is set inside saveAuthResultStep, so this must finish before
        // loginWithSsoFromEmail reads it.
        withContext(Dispatchers.Main) {
            saveAuthResultStep(authenticationResult)
        }

        // sourceIdp was set to the Microsoft provider value by saveAuthResultStep just before this
        // call.
        loginWithSsoFromEmail(sourceIdp, userEmail)
    } catch (e: Exception) {
        Timber.tag(RegisterEmailFragment.tag).e("${LogType.ONE_TAP_SIGN_IN.logName}: Error_Catch: ${e.message}")
    }
}
