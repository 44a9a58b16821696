/*
 * Deletes a revoked SSO token from the dashboard database and logs the deletion under the
 * activity's tag.
 */
package com.dorbedex.dorbedex

import timber.log.Timber

internal fun DashboardNativeActivity.deleteRevokedTokenTask(ssoToken: String) {
    val dbHelper = this.databaseHelperDashBoardInfo
    dbHelper.deleteSsoToken(ssoToken)
    Timber.tag(DashboardNativeActivity.TAG)
        .d("Deleted revoked token from DB for $ssoToken due to auth failure")

}
