/*
 * Logs an invitation-click exception as an error under InvitationFragment's tag.
 */
package com.quarevex

import timber.log.Timber

internal class InvitationClickErrorHandler(
    private val error: Exception,
) {
    fun run() {
        Timber.tag(InvitationFragment.TAG).e(error, "Error handling invitation click")
    }
}
