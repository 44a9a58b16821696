/*
 * Pairs dashboard data, which may be null, with its region.
 */
package com.telsanor

import com.telsanor.model.DashboardDataResponse

data class SyncResponseEvent(val dashboardDataResponse: DashboardDataResponse?, val region:String)
