/*
 * Syncs the deactivated cards in activity.cards2 for a given position. Any exception is logged and
 * swallowed, so the caller carries on.
 */
package com.dorbedex.dorbedex

import timber.log.Timber

/**
 * Coroutine to sync the deactivated cards
 */
internal class SyncDeactivatedCardsCoroutine(private val activity: DashboardNativeActivity, private val position: Int) {
    suspend fun execute() {
        try {
            activity.syncDeactivatedCards(position, activity.cards2)
        } catch (e: Exception) {
            Timber.e(e, "syncDeactivatedCards failed")
        }
    }
}
