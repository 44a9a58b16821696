/*
 * Stores a Microsoft ID token from a successful refresh, then refreshes the dashboard list. A
 * non-empty token is saved with its expiration claim, the lowercased email, the secure default
 * region and the Microsoft provider value. An empty or missing token removes the email's stored
 * SSO token instead.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import com.login.SsoProvider
import com.microsoft.identity.client.IAuthenticationResult
import com.utilities.JWTPayloadEnum
import java.util.Locale
import app.keyexchange.JwtKeyUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Coroutine to save MSAL token
 */
internal class SaveMsalTokenCoroutine(
    private val result: IAuthenticationResult,
    private val activity: DashboardNativeActivity,
    private val email: String,
    private val context: Activity
) {

    suspend fun execute() {
        val accountMicrosoft = result.account.idToken
        val microsoftTokenExpTime = JwtKeyUtils.getJwtClaim(accountMicrosoft, JWTPayloadEnum.EXPIRATION.payload).toString()

        Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).d("Microsoft token received")

        if (!accountMicrosoft.isNullOrEmpty()) {
            activity.databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                "",
                accountMicrosoft,
                "",
                email.lowercase(Locale.ROOT),
                "OK",
                microsoftTokenExpTime,
                activity.preferenceStore.getSecureString(context, "DEFAULT_REGION"),
                SsoProvider.MICROSOFT.value
            )
        } else {
            Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).d("delete SSO token for email=$email")
            activity.databaseHelperDashBoardInfo.deleteSsoToken(email)
        }
        // The adapter is notified on the main thread because this coroutine runs on IO, and list
        // adapters must be updated from the UI thread.
        withContext(Dispatchers.Main) {
            NotifyAdapterCoroutine(activity).execute()
        }
    }
}
