package com.quarevex

import com.microsoft.identity.client.IAuthenticationResult
import com.utilities.LogType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun LoginEmailFragment.authSuccessHandler(authenticationResult: IAuthenticationResult) {
    try {
        Timber.tag(logTag).d("${LogType.ONE_TAP_SIGN_IN.logName}: onSuccess")

        // userId is set inside saveAuthResultStep, so this must finish before
        // showFragmentWithRegions reads it.
        withContext(Dispatchers.Main) {
            saveAuthResultStep(authenticationResult)
        }

        showFragmentWithRegions(userId)
    } catch (e: Exception) {
        // Failures are logged and swallowed.
        Timber.tag(logTag).e("${LogType.ONE_TAP_SIGN_IN.logName}: Error_Catch: ${e.message}")
    }
}
