/*
 * Logs a deep-linking API exception as an error through Timber.
 */
package com.quarevex

import timber.log.Timber

internal class DeepLinkingErrorLogger(
    private val error: Exception,
) {
    fun run() {
        Timber.e(error, "Error in organisationResultPostApiForDeepLinking")
    }
}
