/*
 * Saves the dashboard cards for the card widgets. A pending refresh saves them unsorted, and
 * otherwise an update request or the no-card-first case saves them sorted by position.
 */
package com.dorbedex.dorbedex

import com.telsanor.DashboardDataResult
import app.widget.CardWidgetUpdater

internal fun showCardsCoroutine(activity: DashboardNativeActivity, result: DashboardDataResult, updateWidgets: Boolean, noCardFirst: Boolean) {
 // A pending refresh writes the cards as received and clears the flag
 if (activity.isWidgetRefreshPending) {
  activity.isWidgetRefreshPending = false
  CardWidgetUpdater().saveCardData(activity,
  0,
  result.getDashboardData().getCards(),
  activity.preferenceStore)
 } else if (updateWidgets || noCardFirst) {
  CardWidgetUpdater().saveCardData(activity,
  0,
  activity.userInfoStore.sortCardsByPosition(result.getDashboardData().getCards()),
  activity.preferenceStore)
  // The no-card-first preference is cleared only after a sorted save made in that case.
  if (noCardFirst) {
   activity.preferenceStore.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD_FIRST", false)
  }
 }
}
