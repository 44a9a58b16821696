/*
 * Sends the given token to the profile service as an add-alternate-email request from source sso.
 * The request uses the stored user token, device token and region. The work runs on the IO
 * dispatcher, and any exception is logged and turned into a false result.
 */
package com.utilities

import android.content.Context
import com.login.LoginCallbacks
import com.cytalor.model.submodel.UserProfileBody
import app.keyexchange.JwtKeyUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.prefs.PreferenceStore
import profile.update.UpdateUserProfile
import app.resources.StringIds
import timber.log.Timber

 /**
  * Returns true once updateProfile comes back without throwing; it does not look at the outcome of
  * the update, and iViews is handed on unchanged.
  */
 suspend fun userProfileUpdatePost(
     sharedPreferenceData: PreferenceStore,
     context: Context,
     token: String,
     iViews: LoginCallbacks
): Boolean = withContext(Dispatchers.IO) {
    try {
        val alternateEmails = sharedPreferenceData.getStringList(
            context,
            "ALTERNATE_EMAILS"
        )
        val primaryEmail = sharedPreferenceData.getSecureString(context, "EMAIL_ID")
        alternateEmails.add(primaryEmail)

        val email = JwtKeyUtils.getJwtClaim(token, "email")
        Timber.tag("UtilsNew").d("Email from token: $email")
        Timber.tag("UtilsNew").d("Alternate Emails: $alternateEmails")

        val user_token = sharedPreferenceData.getSecureString(context, "USER_TOKEN")
        val device_token = sharedPreferenceData.getSecureString(context, "DEVICE_TOKEN")
        val region = sharedPreferenceData.getSecureString(context, "DEFAULT_REGION")
        Timber.tag("UtilsNew").d("Region: $region")

        // The request body carries only the token and the fixed source sso.
        val userProfileBody = UserProfileBody.UserProfileBodyBuilder()
            .setToken(token)
            .setSource("sso")
            .build()

        val updateUserProfile = UpdateUserProfile()
        // The arguments are positional, so reordering them would send the tokens and region into
        // the wrong parameters.
        updateUserProfile.updateProfile(
            context,
            "id123",
            Utils.getVersionCodeName(context, false),
            context.getString(StringIds.profileUpdateParam),
            user_token,
            device_token,
            "add-alternate-email",
            userProfileBody,
            null,
            null,
            null,
            iViews,
            region
        )

        true
    } catch (ex: Exception) {
        // Any exception, whether from preference reads, the JWT claim lookup or the update call,
        // is logged with its stack trace and yields false.
        Timber.tag("UtilsNew").e(ex, "Error updating user profile")
        false
    }
}
