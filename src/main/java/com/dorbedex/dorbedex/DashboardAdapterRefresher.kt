package com.dorbedex.dorbedex

import M5.q_2

class DashboardAdapterRefresher(private val activity: DashboardNativeActivity) {
    suspend fun invoke() {
        // Submits the current cards to the dashboard adapter after passing them through q_2.F0.
        activity.getDashboardAdapter().submitCards(q_2.F0(activity.getCards2()))
    }
}
