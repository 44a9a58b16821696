/*
 * Passes the sync response's region and the cards to the view model for storage; a null card list
 * throws NullPointerException.
 */
package com.dorbedex.dorbedex

import com.telsanor.SyncResponseEvent
import com.telsanor.model.submodel.Card

internal fun updateCardsCoroutine(activity: DashboardNativeActivity, cards: ArrayList<Card>?, response: SyncResponseEvent) {
 activity.viewModel.storeCardData(activity.applicationContext,
 cards!!,
 activity.databaseHelperDashBoardInfo,
 response.region)
}
