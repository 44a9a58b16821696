/*
 * Completes auto-registration only when the server status is success. The token expiry and account
 * details go into the local SOS detail table, and the tokens and registered flag go into shared
 * preferences. The dashboard step then runs on the main thread. Any other status does nothing, and
 * exceptions are only logged.
 */
package com.quarevex

import app.keyexchange.JwtKeyUtils
import com.dorbedex.dorbedex.SharedPreferenceConstants
import com.login.AutoRegisterResponseWrapper
import com.utilities.UtilsNew
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun RegisterEmailFragment.autoRegistrationHandler(autoRegisterResponseWrapper: AutoRegisterResponseWrapper) {
    try {
        val autoRegisterResponse = autoRegisterResponseWrapper.response

        // The status check ignores case, so "SUCCESS" also passes.
        if (autoRegisterResponse.status.equals("success", ignoreCase = true)) {
            // googleIdToken is read as a JWT to take its "exp" claim.
            val exp = JwtKeyUtils.getJwtClaim(googleIdToken, "exp")

            // The email is lowercased with Locale.ROOT so the stored value does not depend on the
            // device language.
            databaseHelperDashBoardInfo!!.insertIntoSOSDetailTable(
                "",
                googleIdToken,
                "OK",
                userEmail.lowercase(Locale.ROOT),
                "",
                exp,
                regionAbbr,
                UtilsNew.getCurrentSourceIdp()
            )

            // CURRENT_REGION is cleared here. startEmailLoginStep reads this same key when it
            // calls checkUser.
            sharedPrefs!!.remove(activity, "CURRENT_REGION")
            sharedPrefs!!.putString(activity, "USER_TOKEN", autoRegisterResponse.userToken)
            sharedPrefs!!.putString(
                activity,
                "DEVICE_TOKEN",
                autoRegisterResponse.deviceToken
            )
            sharedPrefs!!.putString(
                activity,
                "SUCCESS_DASHBOARD",
                "SUCCESS_DASHBOARD"
            )
            sharedPrefs!!.putBoolean(activity, SharedPreferenceConstants.KEY_IS_REGISTERED, true)

            // Switch back to the main thread for UI-related operations
            withContext(Dispatchers.Main) {
                openDashboardStep()
            }
        }
    } catch (e: Exception) {
        Timber.tag(RegisterEmailFragment.tag).e(e, "Error in onAutoRegistrationEvent")
    }
}
