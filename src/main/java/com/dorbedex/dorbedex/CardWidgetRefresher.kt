/*
 * Refreshes the saved-card widget from cards2, starts the service through Utils, and then passes 0
 * and cards2 to the activity's notifyCardsChanged.
 */
package com.dorbedex.dorbedex

import com.utilities.Utils
import app.widget.CardWidgetUpdater

class CardWidgetRefresher(private val activity: DashboardNativeActivity) {
    suspend fun invoke() {
        val cardWidget = CardWidgetUpdater()
        cardWidget.updateWidgetForSavedCard(activity, activity.cards2)
        Utils.startService(activity)
        activity.notifyCardsChanged(0, activity.cards2)
    }
}
