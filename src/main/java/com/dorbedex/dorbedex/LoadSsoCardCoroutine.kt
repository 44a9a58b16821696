/*
 * Chooses the session flags for an SSO card, then shows the card on the main thread. The card's
 * stored token is checked against all stored SSO tokens. Any exception on this path, including one
 * from ShowCardCoroutine, falls back to ResetSsoStateCoroutine, which reloads the dashboard.
 */
package com.dorbedex.dorbedex

import com.telsanor.model.submodel.Card
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine to load SSO card
 */
internal class LoadSsoCardCoroutine(private val card: Card, private val activity: DashboardNativeActivity) {

    suspend fun execute() {
        try {
            val email = this.card.ssoSettings?.ssoEnabledEmail ?: ""
            val sourceIdp = this.card.ssoSettings?.sourceIdp ?: ""
            val token = this.activity.databaseHelperDashBoardInfo.getToken(
                this.card.instituteId,
                sourceIdp,
                email
            )
            val response = activity.databaseHelperDashBoardInfo.allSSOTokens

            val cardActive = if (!response.contains(token)) {
                this.card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.cardActive
            } else {
                null
            }

            // Both flags become true only when the token is missing from the stored set and the
            // invalid-SSO template has cardActive false. For example, a present token gives null,
            // so both flags are false.
            SessionState.getInstance()?.apply {
                setTranslated(cardActive?.not() ?: false)
                setSharpened(cardActive?.not() ?: false)
            }

            withContext(Dispatchers.Main) {
                ShowCardCoroutine(card, activity).execute()
            }


        } catch (e: Exception) {
            // reload the dashboard
            withContext(Dispatchers.Main) {
                ResetSsoStateCoroutine(activity).execute()
            }
        }
    }
}
