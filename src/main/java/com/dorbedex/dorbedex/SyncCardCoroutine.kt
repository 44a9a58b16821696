/*
 * Checks whether the card at a position has outlived its offline window since the last recorded
 * sync. If so, it marks the card deactivated both on the card object and, on the main thread, in
 * the activity.
 */
package com.dorbedex.dorbedex

import com.telsanor.model.submodel.Card
import com.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class SyncCardCoroutine(
    private val cardArrayList: ArrayList<Card>,
    private val position: Int,
    private val activity: DashboardNativeActivity,
) {
    suspend fun run() {
        try {
            val card = cardArrayList[position]
            val permissibleOfflineWindow = card.permissibleOfflineWindow ?: 0L
            // A null window counts as 0, so cards without a positive window are never deactivated
            // here.
            if (permissibleOfflineWindow <= 0L) return

            val lastSyncedTime = activity.preferenceStore.getLong(
                activity.applicationContext,
                "CARD_LAST_SYNCED"
            )
            val cardDeactivated = Utils.isCardDeactivated(permissibleOfflineWindow, lastSyncedTime)
            val deactivated = card.cardDesign.deactivated

            if (cardDeactivated && !deactivated) {
                card.cardDesign.deactivated = true
                withContext(Dispatchers.Main) {
                    activity.markCardDeactivated(position, card)
                }
            }
        } catch (e: Exception) {
            // This also catches a position outside the list, which is logged instead of crashing.
            Timber.tag(DashboardNativeActivity.TAG).e(e, "Failed to sync card at position $position")
        }
    }
}
