/*
 * Pushes one changed card to the dashboard adapter at the given position, doing nothing if the
 * adapter is null.
 */
package com.dorbedex.dorbedex

import com.telsanor.model.submodel.Card

class CardUpdateNotifier(
    private val activity: DashboardNativeActivity,
    private val position: Int,
    private val card: Card
) {
    suspend fun invoke() {
        activity.dashboardAdapter?.updateCardAt(position, card)
    }
}
