/*
 * Reacts to a dashboard data result by updating the activity's dashboard on success and closing
 * any open dialog.
 */
package com.dorbedex.dorbedex

import com.telsanor.DashboardDataResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class DeleteAccessControlCoroutine(
    private val dashboardData: DashboardDataResult,
    private val activity: DashboardNativeActivity,
) {
    suspend fun run() {
        val status = dashboardData.dashboardData.status
        // The status check ignores case, so "SUCCESS" passes; any other status skips both the IO
        // step and the dashboard update, and an exception from the IO step is only logged, so the
        // update still runs.
        if (status.equals("success", ignoreCase = true)) {
            try {
                withContext(Dispatchers.IO) {
                    NoOpCoroutine().run()
                }
            } catch (e: Exception) {
                Timber.tag(DashboardNativeActivity.TAG).e(e, "Error deleting access control entries")
            }
            Timber.tag(DashboardNativeActivity.TAG).d("method_calling: uiOperationsOnResponse")
            activity.onDashboardItemChanged(dashboardData)
        }
        // This runs whatever the status, so the dialog closes even when the result was not a
        // success.
        activity.dialog?.takeIf { it.isShowing }?.dismiss()
    }
}
