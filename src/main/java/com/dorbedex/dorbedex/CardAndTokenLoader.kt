/*
 * Fetches the dashboard's card field data and the stored notification token on IO threads and
 * returns both together to the calling coroutine.
 */
package com.dorbedex.dorbedex

import com.utilities.UtilsNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class CardAndTokenLoader(private val activity: DashboardNativeActivity) {
    // Loads the card fields and the notification token in parallel.
    suspend fun invoke() = coroutineScope {
        val cardsDeferred = async(Dispatchers.IO) {
            UtilsNew.getCardFieldsData(
                activity,
                activity.databaseHelperDashBoardInfo,
                java.util.ArrayList(),
                activity.preferenceStore
            )
        }
        val tokenDeferred = async(Dispatchers.IO) {
            activity.preferenceStore.getSecureString(activity, "DEVICE_NOTIFICATION_TOKEN")
        }
        // Both awaits sit inside coroutineScope, so if either job fails, the other is cancelled
        // and the error reaches the caller. The pair is ordered cards first, then token.
        Pair(cardsDeferred.await(), tokenDeferred.await())
    }
}
