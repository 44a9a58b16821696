/*
 * Stores a refreshed Google SSO token in the SOS detail table with status "OK", storing the email
 * in lowercase and the expiry string unchanged, tagged with the stored default region.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import com.login.SsoProvider
import timber.log.Timber

internal fun DashboardNativeActivity.saveRefreshedTokenTask(
    ssoToken: String,
    refreshedTokenEmail: String,
    refreshedTokenExp: String,
    activity: Activity
) {
    val dbHelper = this.databaseHelperDashBoardInfo
    dbHelper.insertIntoSOSDetailTable(
        "",
        ssoToken,
        "",
        refreshedTokenEmail.lowercase(),
        "OK",
        refreshedTokenExp,
        this.preferenceStore.getSecureString(activity, "DEFAULT_REGION"),
        SsoProvider.GOOGLE.value
    )
    Timber.tag(DashboardNativeActivity.TAG)
        .d("Stored refreshed token for $refreshedTokenEmail with exp: $refreshedTokenExp")

}
