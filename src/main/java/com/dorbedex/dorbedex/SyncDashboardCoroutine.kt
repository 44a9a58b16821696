/*
 * Sets the shared sync-pending flag first, then asks the activity to call the dashboard sync API.
 */
package com.dorbedex.dorbedex

import timber.log.Timber

internal fun syncDashboardCoroutine(activity: DashboardNativeActivity) {
 Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).i( "--> callSyncApiOnDashboard called 2")
 BaseDashboardActivity.isSyncPending = true
 activity.callSyncApiOnDashboard()
}
