/*
 * Runs on its own thread to save a dashboard result's user into the local database, along with the
 * result's requestId.
 */
package com.dorbedex.dorbedex

import com.telsanor.DashboardDataResult
import com.utilities.Utils

internal class SaveUserInfoThread(
    private val result: DashboardDataResult,
    private val emailVerifyCodeActivity: EmailVerifyCodeActivity
) : Thread() {
    override fun run() {
        val baos = result.requestId
        // The photo is downloaded and converted to bytes on this thread, off the UI thread;
        // without a photo URL, the user is stored with a null image.
        if (result.dashboardData.user?.photo != null) {
            val bitmap = Utils.convertImageUrlToBitmap(result.dashboardData.user?.photo)
            emailVerifyCodeActivity.databaseHelperDashBoardInfo.insertUserInfo(
                result.dashboardData.user, Utils.getBytes(bitmap), baos
            )
        } else {
            emailVerifyCodeActivity.databaseHelperDashBoardInfo
                .insertUserInfo(result.dashboardData.user, null, baos)
        }
    }
}
