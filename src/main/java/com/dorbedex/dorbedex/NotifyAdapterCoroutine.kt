package com.dorbedex.dorbedex

/**
 * Coroutine to notify adapter change
 */
internal class NotifyAdapterCoroutine(private val activity: DashboardNativeActivity) {

    suspend fun execute() {
        // Null-safe, so nothing happens when the adapter has not been created yet.
        activity.dashboardAdapter?.notifyDataSetChanged()
    }
}
