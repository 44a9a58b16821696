package app.dashboard.ui

import com.telsanor.model.submodel.AccessControlCardInfo
import com.telsanor.model.submodel.Card

/**
 * Fetches the AccessControlCardInfo for the given card using the holder's view model.
 */
private suspend fun fetchCardInfo(holder: CardDashboardAdapter.CardViewHolder, card: Card): AccessControlCardInfo? {
    // Returns null when the view model has no info for this cardId; callers must handle that.
    return holder.getDatabaseHelper().getAccessControlCardInfo(card.cardId)
}
