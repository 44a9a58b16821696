/*
 * Submits a copy of cards2 to the adapter, if one exists, so later edits to cards2 don't change
 * the submitted list.
 */
package com.dorbedex.dorbedex


class DashboardAdapterRefresher(private val activity: DashboardNativeActivity) {
    suspend fun invoke() {
        activity.dashboardAdapter?.submitCards(activity.cards2.toList())
    }
}
