package com.dorbedex.dorbedex

/**
 * Coroutine to refresh dashboard on resume
 */
internal class FinishActivityCoroutine(private val activity: DashboardNativeActivity) {

    suspend fun execute() {
        // Any failure during the refresh is swallowed so it cannot crash the caller.
        runCatching {
            activity.refreshDashboardOnResume()
        }
    }
}
