/*
 * Holds one dashboard result and its source label, and hands both to the activity's
 * onDashboardDataReady.
 */
package com.dorbedex.dorbedex

import com.telsanor.DashboardDataResult

class DashboardDataApplier(
    private val activity: DashboardNativeActivity,
    private val result: DashboardDataResult,
    private val source: String
) {
    suspend fun invoke() {
        activity.onDashboardDataReady(result, source)
    }
}
