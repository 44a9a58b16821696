/*
 * Records an extended Google SSO token in the SOS detail table with status "EXTENDED", storing the
 * email in lowercase and tagging the row with the stored default region.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import com.login.SsoProvider
import timber.log.Timber

internal fun DashboardNativeActivity.saveExtendedTokenTask(
    ssoToken: String,
    refreshedTokenEmail: String,
    refreshedTokenExp: Long?,
    activity: Activity,
    extendedTime: Long
) {
    val dbHelper = this.databaseHelperDashBoardInfo
    dbHelper.insertIntoSOSDetailTable(
        "",
        ssoToken,
        "",
        refreshedTokenEmail.lowercase(),
        "EXTENDED",
        refreshedTokenExp.toString(),
        this.preferenceStore.getSecureString(activity, "DEFAULT_REGION"),
        SsoProvider.GOOGLE.value
    )
    Timber.tag(DashboardNativeActivity.TAG)
        .d("Token for $refreshedTokenEmail extended to $extendedTime")

}
