package com.quarevex

import app.keyexchange.JwtKeyUtils
import com.login.AutoRegisterResponseWrapper
import com.utilities.UtilsNew
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun LoginEmailFragment.autoRegistrationHandler(autoRegisterResponseWrapper: AutoRegisterResponseWrapper) {
    try {
        val autoRegisterResponse = autoRegisterResponseWrapper.autoRegisterResponse

        // Any other status, including a failure, does nothing and logs nothing.
        if (autoRegisterResponse.status.equals("success", ignoreCase = true)) {
            // verificationEmail is read as a JWT to take its "exp" claim.
            val exp = JwtKeyUtils.getJwtClaim(verificationEmail, "exp")

            databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                "",
                verificationEmail,
                "OK",
                userId.lowercase(Locale.ROOT),
                "",
                exp,
                regionAbbr,
                UtilsNew.getCurrentSourceIdp()
            )

            sharedPreferenceData.p(activity, "CURRENT_REGION")
            sharedPreferenceData.q(activity, "USER_TOKEN", autoRegisterResponse.userToken)
            sharedPreferenceData.q(
                activity,
                "DEVICE_TOKEN",
                autoRegisterResponse.deviceToken
            )
            sharedPreferenceData.q(
                activity,
                "SUCCESS_DASHBOARD",
                "SUCCESS_DASHBOARD"
            )

            // Switch back to the main thread for UI-related operations
            withContext(Dispatchers.Main) {
                // The dashboard opens only after the table insert and preference calls, and runs
                // on the main thread.
                openDashboardStep()
            }
        }
    } catch (e: Exception) {
        // On any exception the dashboard is not opened.
        Timber.tag(logTag).e(e, "Error in onAutoRegistrationEvent")
    }
}
