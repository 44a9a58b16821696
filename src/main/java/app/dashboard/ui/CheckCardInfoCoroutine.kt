package app.dashboard.ui

import com.telsanor.model.submodel.AccessControlCardInfo
import timber.log.Timber

/**
 * Checks whether AccessControlCardInfo exists for the given cardId.
 * Logs success or failure and returns `true` when the info object is non-null.
 */
private suspend fun checkCardInfo(holder: CardDashboardAdapter.CardViewHolder, cardId: String): Boolean {
    return try {
        // Any exception from the lookup is caught below, so callers never see it and only get a
        // Boolean.
        val infoObj: AccessControlCardInfo? = holder.getDatabaseHelper().getAccessControlCardInfo(cardId)
        // appLink is read with a safe call, so a missing info object still logs instead of
        // throwing.
        Timber.tag("CardDashboardAdapter").d("Card info retrieved for cardId: $cardId, appLink: ${infoObj?.appLink}")
        infoObj != null
    } catch (e: Exception) {
        Timber.tag("CardDashboardAdapter").e(e, "Failed to retrieve AccessControlCardInfo for cardId: $cardId")
        // A failed lookup counts the same as missing info.
        false
    }
}
