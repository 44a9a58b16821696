/*
 * Coroutine exception handler that only logs. Any uncaught exception it receives is written to
 * Timber under the activity's TAG with a fixed message and is not rethrown. The key comes from the
 * caller.
 */
package com.dorbedex.dorbedex

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class CompanionExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.tag(DashboardNativeActivity.TAG).e(exception, "Error in companionUserCredentialAPI")
    }
}
