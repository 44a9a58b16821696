/*
 * Logs every Microsoft sign-in error, then branches on the error type. A client error whose
 * message mentions "already signed in" runs alreadySignedInStep on the main thread. A service
 * error is logged a second time, and other types get no further handling.
 */
package com.quarevex

import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.utilities.LogType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

// Suspend function to handle Microsoft sign-in errors
suspend fun RegisterEmailFragment.msalErrorHandler(exception: MsalException) {
    Timber.tag(RegisterEmailFragment.tag)
        .e("${LogType.ONE_TAP_SIGN_IN.logName}: onError: ${exception.localizedMessage}")

    when (exception) {
        is MsalClientException -> {
            // The match ignores case, and a null message skips the step.
            exception.message?.takeIf { it.contains("already signed in", ignoreCase = true) }?.let {
                withContext(Dispatchers.Main) {
                    alreadySignedInStep()
                }

            }
        }
        is MsalServiceException -> {
            Timber.tag(RegisterEmailFragment.tag)
                .e("${LogType.ONE_TAP_SIGN_IN.logName}: onError: ${exception.localizedMessage}")
        }
    }
}
