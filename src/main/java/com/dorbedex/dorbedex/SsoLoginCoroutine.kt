/*
 * Processes a Microsoft sign-in result against the card selected in the dashboard activity. It
 * records the account and checks that the signed-in email matches the card's SSO email. On a match
 * it stores a sign-in row and the card id and clears the selection. Then, on the UI thread, it
 * either starts a profile update or sends the email onward. Any exception is logged and stops the
 * flow.
 */
package com.dorbedex.dorbedex

import androidx.lifecycle.lifecycleScope
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.IAuthenticationResult
import com.utilities.UtilsNew
import app.keyexchange.JwtKeyUtils
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Handles Microsoft SSO authentication result and processes card validation
 */
internal class SsoLoginCoroutine(
    private val result: IAuthenticationResult,
    private val activity: DashboardNativeActivity,
) {
    private fun handleEmailMismatch(activity: DashboardNativeActivity, email: String?) {
        activity.handleEmailMismatchDialog(
            activity.currentEmail,
            email,
            SsoProvider.MICROSOFT.value
        )
    }

    private fun handleAuthenticatedEmail(
        isNewAuthenticatedEmail: Boolean,
        activity: DashboardNativeActivity,
        idToken: String
    ) {
        // New emails mark a pending card selection and update the profile in the activity's
        // lifecycle scope; known ones send the email with the current IDP, which run set to
        // Microsoft.
        if (isNewAuthenticatedEmail) {
            activity.hasPendingCardSelection = true
            activity.lifecycleScope.launch {
                ProfileUpdateCoroutine(activity, idToken).run()
            }
        } else {
            val idp = UtilsNew.currentSourceIdp.toString()
            activity.sendEmailFromActivity(
                idp,
                activity.currentEmail,
                idToken
            )
        }
    }

    fun run() {
        try {
            UtilsNew.currentSourceIdp = SsoProvider.MICROSOFT.value
            OneTapSignInManager.currentAccount = result.account
            // Exits silently if no account or ID token is available; by then the IDP has already
            // been set to Microsoft.
            val account = OneTapSignInManager.currentAccount ?: return
            val idToken = account.idToken ?: return
            val email = result.account.username.trim().lowercase()
            activity.currentEmail = email
            val cardArrayListTemp = activity.cards2
            // A missing card ends the flow here, for example when selectedPosition is -1 after an
            // earlier successful run.
            val cards = cardArrayListTemp.getOrNull(activity.selectedPosition) ?: return
            val ssoEnabledEmail = cards.ssoSettings?.ssoEnabledEmail?.trim()?.lowercase()
            val jsonWebKey = JwtKeyUtils.getJwtClaim(idToken, "exp")

            // Both sides are trimmed and lowercased; a card with no SSO email gives null, which
            // never matches, so the mismatch dialog is shown.
            if (!activity.currentEmail
                    .equals(ssoEnabledEmail, ignoreCase = true)
            ) {
                activity.runOnUiThread {
                    handleEmailMismatch(activity, ssoEnabledEmail)
                }
                return
            }

            val defaultRegion = activity.preferenceStore
                .getSecureString(activity, "DEFAULT_REGION")
            activity.databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                "", idToken, "", activity.currentEmail, "OK",
                jsonWebKey, defaultRegion, SsoProvider.MICROSOFT.value
            )

            val token = activity.databaseHelperDashBoardInfo.getToken(
                cards.instituteId, cards.ssoSettings?.sourceIdp ?: "",
                cards.ssoSettings?.ssoEnabledEmail ?: ""
            )
            // Only whether a stored token exists is logged; the token value is not used further.
            Timber.tag(DashboardNativeActivity.TAG).d("Token found: ${!token.isNullOrEmpty()}")

            activity.preferenceStore
                .putString(activity, "CARD_ID_FOR_ACTIVATE_CARD", cards.cardId)

            activity.selectedPosition = -1
            val isNewAuthenticatedEmail = UtilsNew.isNewAuthenticatedEmail(
                activity.currentEmail,
                activity,
                activity.preferenceStore
            )
            activity.runOnUiThread {
                handleAuthenticatedEmail(isNewAuthenticatedEmail, activity, idToken)
            }
        } catch (e: Exception) {
            Timber.tag(DashboardNativeActivity.TAG).e(e)
        }
    }
}
