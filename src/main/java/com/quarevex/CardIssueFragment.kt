package com.quarevex

import android.content.Context
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.SsoProvider
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.utilities.AddCardEnum
import com.utilities.Constants
import com.utilities.JWTPayloadEnum
import com.utilities.UtilsNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class CardIssueFragment {

    // ========== COROUTINE CLASSES ==========
    
    /**
     * Auto registration coroutine
     */
    class AutoRegistrationCoroutine2(
        private val context: Context?,
        private val fragment: CardIssueFragment,
        private val idToken: String,
        private val firstName: String,
        private val lastName: String,
        private val instituteName: String,
        private val instituteId: String,
        private val email: String,
        private val phone: String
    ) {
        suspend fun invoke() {
            try {
                // Falls back to the application context. If neither is available, the method
                // returns silently and no invite is sent.
                val appContext = context ?: Id123Application.instance?.applicationContext
                if (appContext == null) return

                // Read before switching dispatchers and passed to the invite as its region.
                val currentRegion = fragment.prefs.getSecureString(appContext, "CURRENT_REGION")
                val userEmail = UtilsNew.getJwtData(idToken, JWTPayloadEnum.EMAIL.payload)
                Timber.tag(TAG).d("Auto Registration Email: %s", userEmail)

                // The email from the token is stored only when the token carries one and none is
                // stored yet, so an existing EMAIL_ID is never overwritten.
                if (userEmail.isNotEmpty()) {
                    val storedEmail = fragment.prefs.getSecureString(appContext, "EMAIL_ID")
                    if (storedEmail.isEmpty()) {
                        fragment.prefs.putString(appContext, "EMAIL_ID", userEmail)
                    }
                }

                // The invite call runs on the main dispatcher, and anything it throws reaches the
                // catch below, so the failure is only logged and the caller never sees it.
                withContext(Dispatchers.Main) {
                    CardInviteCoroutine(
                        fragment, appContext, firstName, lastName, instituteName, instituteId,
                        idToken, email, phone, currentRegion
                    ).invoke()
                }
            } catch (e: Exception) {
                // Any exception from reading preferences, parsing the token or sending the invite
                // ends here and is only logged.
                Timber.tag(TAG).e(e, "Error during autoRegistration")
            }
        }
    }
    
    /**
     * Card invite sending coroutine (nested in AutoRegistration)
     */
    class CardInviteCoroutine(
        private val fragment: CardIssueFragment,
        private val context: Context,
        private val firstName: String,
        private val lastName: String,
        private val instituteName: String,
        private val instituteId: String,
        private val idToken: String,
        private val email: String,
        private val phone: String,
        private val region: String
    ) {
        suspend fun invoke() {
            // The invite uses the CURRENT_REGION value it was given, whereas the card detail post
            // reads DEFAULT_REGION.
            fragment.loginService.sendCardInvite(
                context, firstName, lastName, instituteName, instituteId, idToken,
                email, "Android", phone, "Android", fragment, region, "card-invite"
            )
        }
    }
    
    /**
     * Card detail posting coroutine
     */
    class CardDetailPostCoroutine(
        private val fragment: CardIssueFragment,
        private val firstName: String,
        private val lastName: String,
        private val email: String,
        private val phone: String,
        private val address: String,
        private val city: String,
        private val state: String,
        private val postcode: String,
        private val imagePaths: ArrayList<String>,
        private val frontImageName: String,
        private val backImageName: String,
        private val appContext: Context,
        private val cardType: String
    ) {
        suspend fun invoke() {
            Timber.tag(TAG).d("CardDetailPost called")
            val emptyParams = LinkedHashMap<String, String>()
            // appContext is used only to read the region preference; the request itself gets the
            // fragment's context.
            fragment.issueCardHelper.issueCardWithImages(
                fragment.requireContext(), firstName, lastName, email, phone, address,
                city, state, postcode, imagePaths, emptyParams, true, null,
                frontImageName, backImageName, fragment, fragment.prefs.getSecureString(appContext, "DEFAULT_REGION"), cardType
            )
        }
    }
    
    /**
     * Microsoft authentication cancelled coroutine
     */
    class MicrosoftCancelCoroutine(
        private val fragment: CardIssueFragment
    ) {
        suspend fun invoke() {
            try {
                Timber.tag(TAG).d("Microsoft Auth: Canceled by user")
                // Clears the SSO provider and the pending card action before returning to the
                // dashboard. The error path below resets the same state.
                UtilsNew.currentSourceIdp = SsoProvider.NONE.value
                Constants.cardActionEnum = AddCardEnum.NONE
                UtilsNew.callDashboard(fragment.prefs, fragment.mContext)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Error handling Microsoft Auth cancellation")
            }
        }
    }
    
    /**
     * Microsoft authentication error coroutine
     */
    class MicrosoftErrorCoroutine(
        private val error: MsalException,
        private val fragment: CardIssueFragment
    ) {
        suspend fun invoke() {
            try {
                Timber.tag(TAG).e(error, "Microsoft Auth: Error")
                UtilsNew.currentSourceIdp = SsoProvider.NONE.value
                Constants.cardActionEnum = AddCardEnum.NONE
                UtilsNew.callDashboard(fragment.prefs, fragment.mContext)
                // The "already signed in" case is only logged, because the dashboard has already
                // been called on every error.
                if (error is MsalClientException) {
                    val message = error.message
                    if (message != null && message.contains("already signed in", ignoreCase = true)) {
                        Timber.tag(TAG).d("User already signed in")
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Error handling Microsoft Auth exception")
            }
        }
    }
    
    /**
     * Microsoft account auto-registration or profile update coroutine
     */
    class MicrosoftProfileUpdateCoroutine(
        private val hasProfile: Boolean,
        private val noDashboard: Boolean,
        private val fragment: CardIssueFragment,
        private val email: String,
        private val displayName: String
    ) {
        /**
         * Branch order matters: only hasProfile without noDashboard updates the profile, and every
         * other combination auto-registers. The registration branches return Unit, while the
         * update branch returns whatever userProfileUpdatePost returns.
         */
        suspend fun invoke(): Any? {
            return when {
                hasProfile && noDashboard -> {
                    Timber.tag(TAG).d("Auto-register new Microsoft account")
                    val sourceIdp = fragment.sourceIdp
                    val region = SessionState.instance?.getRegion()?.takeIf { it.isNotEmpty() } 
                        ?: email.lowercase()
                    fragment.startAutoRegistration(sourceIdp, region, displayName)
                    Unit
                }
                hasProfile -> {
                    Timber.tag(TAG).d("Update Microsoft user profile")
                    UtilsNew.userProfileUpdatePost(fragment.requireContext(), fragment.prefs, fragment.idToken, fragment)
                }
                noDashboard -> {
                    Timber.tag(TAG).d("No dashboard - auto-register Microsoft")
                    val sourceIdp = fragment.sourceIdp
                    val region = SessionState.instance?.getRegion()?.takeIf { it.isNotEmpty() } 
                        ?: email.lowercase()
                    fragment.startAutoRegistration(sourceIdp, region, displayName)
                    Unit
                }
                else -> {
                    Timber.tag(TAG).d("Default Microsoft path - auto-register")
                    val sourceIdp = fragment.sourceIdp
                    val region = SessionState.instance?.getRegion()?.takeIf { it.isNotEmpty() } 
                        ?: email.lowercase()
                    fragment.startAutoRegistration(sourceIdp, region, displayName)
                    Unit
                }
            }
        }
    }
    
    /**
     * Microsoft dashboard call coroutine
     */
    class MicrosoftDashboardCoroutine(
        private val fragment: CardIssueFragment
    ) {
        suspend fun invoke() {
            UtilsNew.callDashboard(fragment.prefs, fragment.mContext)
        }
    }
    
    /**
     * Microsoft dashboard sync coroutine
     */
    class MicrosoftDashboardSyncCoroutine(
        private val fragment: CardIssueFragment,
        private val email: String
    ) {
        suspend fun invoke() {
            // A missing session or region is passed on as an empty string rather than null.
            val region = SessionState.instance?.getRegion() ?: ""
            fragment.syncDashboard(email, region, fragment.sourceIdp)
        }
    }
}
