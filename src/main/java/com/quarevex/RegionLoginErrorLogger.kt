package com.quarevex

import timber.log.Timber

/**
 * Logs a failed API call during region login; the exception is passed on so its stack trace is
 * kept.
 */
internal class RegionLoginErrorLogger(
    private val error: Exception,
) {
    fun run() {
        Timber.e(error, "API call failed during region login")
    }
}
