/*
 * Handles a dashboard pull-to-refresh. It logs an analytics event and shows a snackbar and stops
 * if there is no network. Otherwise it runs the dashboard sync on the IO dispatcher.
 */
package com.dorbedex.dorbedex

import analytics.AnalyticsTracker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun onSwipeRefreshCoroutine(activity: DashboardNativeActivity) {
 activity.setRefreshing(false)
 AnalyticsTracker.track(AnalyticsTracker.Event.getDefault(), null,
 null)
 if (!com.utilities.Utils.isNetworkAvailable(activity)) {
  activity.binding.swipeRefreshLayout.isRefreshing = false
  com.utilities.Utils.showSnackBar(activity.binding.coordinatorLayout,
  com.utilities.ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, "ENO01", ""),
  true)
  return
 }
 try {
  com.utilities.Constants.IS_FROM_PASS_LOCK = false
  withContext(kotlinx.coroutines.Dispatchers.IO) { syncDashboardCoroutine(activity) }
 } catch (e: CancellationException) {
  throw e
 } catch (e: Exception) {
  Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).e(e, "Error in onSwipeRefreshCards")
  com.utilities.Utils.showSnackBar(activity.binding.coordinatorLayout,
  activity.getString(R.string.generic_error),
  true)
 } finally {
  // This runs after success, failure or cancellation, so the spinner always stops and the
  // dashboard is reloaded.
  activity.binding.swipeRefreshLayout.isRefreshing = false
  activity.reloadDashboard()
 }
}
