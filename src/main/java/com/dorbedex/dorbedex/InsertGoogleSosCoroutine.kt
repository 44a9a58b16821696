/*
 * Records a Google sign-in row in the dashboard database, using the given ID token and expiry, the
 * activity's current email, an "OK" status and the region stored in secure preferences.
 */
package com.dorbedex.dorbedex

import com.login.SsoProvider

internal class InsertGoogleSosCoroutine(
    private val activity: DashboardNativeActivity,
    private val idToken: String,
    private val tokenExpiry: String,
) {
    fun run() {
        val defaultRegion = activity.preferenceStore
            .getSecureString(activity, "DEFAULT_REGION")
        activity.databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
            "",
            idToken,
            "",
            activity.currentEmail,
            "OK",
            tokenExpiry,
            defaultRegion,
            SsoProvider.GOOGLE.value
        )
    }
}
