/*
 * Turns a deep link into either the card form or a sign-in flow, and the screen has no view of its
 * own. When the arguments carry an organisation, onStart swaps this screen for the card template.
 * Otherwise a Google or Microsoft sign-in result goes through googleAuthSuccess or
 * microsoftAuthSuccess. These check the account against the session, store the ID token in the
 * dashboard database, then start auto-registration or a profile update. The fields sourceIdp,
 * idToken and prefs are shared with the nested helper classes, which use the fragment directly,
 * and onAttach must run first because every preference and database access goes through the
 * lateinit mContext.
 */
package com.quarevex

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dorbedex.dorbedex.R
import com.microsoft.identity.client.IAuthenticationResult
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.DeviceID
import com.utilities.Utils
import com.utilities.UtilsNew
import com.utilities.singleton.DataHolder
import app.keyexchange.JwtKeyUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import android.content.Context
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.SsoProvider
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.utilities.AddCardEnum
import com.utilities.JWTPayloadEnum
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.cardissue.CardRequestManager
import app.prefs.PreferenceStore
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.login.LoginRepository
import com.login.OneTapSignInManager
import com.microsoft.identity.client.AuthenticationCallback
import com.zenmedex.model.Organization

/**
 * Each network call below gets this fragment as an argument and is launched in lifecycleScope, so
 * its coroutine is cancelled when the fragment's lifecycle is destroyed.
 */
class CardIssueFragment : BaseFragment() {

    companion object {
        @JvmField
        val TAG: String = CardIssueFragment::class.java.simpleName
    }

    /**
     * These are internal rather than private so the nested helper classes, which hold the
     * fragment, reach the same preference store, login repository and card-request manager.
     */
    internal val prefs = PreferenceStore()
    internal val loginService = LoginRepository()
    internal val issueCardHelper = CardRequestManager()
    /**
     * Set in onAttach; reading it before that throws UninitializedPropertyAccessException, so no
     * preference or database access may happen before attach.
     */
    internal lateinit var mContext: Context
    /**
     * These hold the provider value and ID token of the sign-in in progress, and empty means none.
     * The two auth-success methods write them and clearAuthState empties them.
     */
    internal var sourceIdp = ""
    internal var idToken = ""

    // Request values kept for the authenticate-user call (sendAppInfo)
    internal var mApp: String? = null
    internal var mAppVersion: String? = null
    internal var mAppType: String? = null
    internal var mAuthToken: String? = null
    internal var mAction: String? = null
    internal var mDeviceId: String? = null
    internal var mDeviceModel: String? = null

    /**
     * Built on first use from the application context, so the helper holds no reference to the
     * activity; that first use must come after onAttach, since mContext is read here.
     */
    private val databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo by lazy {
        DatabaseHelperDashBoardInfo.getInstance(mContext.applicationContext)
    }

    /** The region of the organisation the deep link named, or the default region. */
    private val deeplinkRegion: String
        get() = organization?.region?.takeIf { it.isNotEmpty() }
            ?: prefs.getSecureString(mContext, "DEFAULT_REGION")

    /** True until the dashboard has been reached once on this device. */
    private val isDashboardNotSucceeded: Boolean
        get() = prefs.getSecureString(mContext, "SUCCESS_DASHBOARD").isEmpty()

    /**
     * Read from the arguments on every access; null when there are no arguments or the key is
     * absent, as with sign-in links. Example: an organisation whose region is empty makes
     * deeplinkRegion fall back to DEFAULT_REGION.
     */
    private val organization: Organization?
        get() = arguments?.getParcelable("ORGANIZATION_MODEL")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onStart, the dialogs and every auth path read mContext, so it is stored before any of
        // them can run.
        mContext = context
    }

    /** This screen has no view of its own; it runs the sign-in and issuance steps. */
    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View? = null

    /**
     * A card link names an organisation with the linked card: its card page takes this screen's place, so that
     * Back returns to the dashboard; the card's form starts there. A sign-in link (sso/create-card) names none.
     */
    override fun onStart() {
        super.onStart()
        // Without an organisation nothing else happens here, and the screen stays in place for the
        // sign-in flow.
        val linked = organization ?: return
        parentFragmentManager.popBackStack()
        // The organisation is stored in the shared DataHolder before the template is opened, and
        // its name also goes along under the key institute_name.
        DataHolder.organization = linked
        Utils.setFragmentWithBundle(CardTemplateFragment(), CardTemplateFragment.TAG, requireActivity(), Bundle(),
            "institute_name", linked.name)
    }

    /**
     * Forgets the sign-in that was in progress, so it is not reused by a later attempt.
     */
    private fun clearAuthState() {
        sourceIdp = ""
        idToken = ""
        // The shared provider marker in UtilsNew is reset as well, so it matches the now-empty
        // fields.
        UtilsNew.currentSourceIdp = SsoProvider.NONE.value
    }

    /**
     * The Microsoft account differs from the one the session expects: the user is asked to sign
     * in again with the expected account.
     */
    private fun updateEmailIdentity(email: String) {
        // The session's selected-region value is passed as the expected email, and a missing
        // session gives an empty string. sourceIdp decides which provider a retry uses.
        handleEmailMismatch(email, SessionState.getInstance()?.getSelectedRegion() ?: "", sourceIdp)
    }

    /**
     * Offers a new sign-in with the same provider; cancelling drops the sign-in state and returns
     * to the dashboard.
     */
    private fun handleEmailMismatch(authenticatedEmail: String, expectedEmail: String, idp: String) {
        // Both actions are lambdas that the dialog runs later, so idp is captured now; a retry
        // with an empty or unknown idp only clears the state (see restartSignIn).
        UtilsNew.showIncorrectEmailDialog(
            requireContext(), authenticatedEmail, expectedEmail, "", databaseHelperDashBoardInfo,
            { restartSignIn(idp) },
            {
                clearAuthState()
                UtilsNew.callDashboard(prefs, mContext)
            }
        )
    }

    private fun restartSignIn(idp: String) {
        // Google returns its credential by suspending, so it runs in lifecycleScope, and
        // googleAuthSuccess handles a null result as a cancel. Microsoft reports through
        // callbacks, and its error and cancel cases each launch a nested helper. Any other value,
        // including the NONE value, only clears the sign-in state.
        when (idp) {
            SsoProvider.GOOGLE.value -> lifecycleScope.launch {
                googleAuthSuccess(OneTapSignInManager.getGoogleCredential(requireActivity()))
            }
            SsoProvider.MICROSOFT.value -> OneTapSignInManager.startSignIn(requireActivity(), object : AuthenticationCallback {
                override fun onSuccess(authenticationResult: IAuthenticationResult) {
                    microsoftAuthSuccess(authenticationResult)
                }

                override fun onError(exception: MsalException) {
                    lifecycleScope.launch { MicrosoftErrorCoroutine(exception, this@CardIssueFragment).invoke() }
                }

                override fun onCancel() {
                    lifecycleScope.launch { MicrosoftCancelCoroutine(this@CardIssueFragment).invoke() }
                }
            })
            else -> clearAuthState()
        }
    }

    /**
     * Keeps the signed-in email and region for the session and opens the dashboard, which syncs
     * the cards of that account.
     */
    private fun syncDashboard(email: String, region: String, idp: String) {
        // EMAIL_ID is written only when it is empty, so the first stored account is kept. An empty
        // region leaves CURRENT_REGION as it was.
        if (prefs.getSecureString(mContext, "EMAIL_ID").isEmpty()) {
            prefs.putString(mContext, "EMAIL_ID", email)
        }
        if (region.isNotEmpty()) {
            prefs.putString(mContext, "CURRENT_REGION", region)
        }
        UtilsNew.currentSourceIdp = idp
        UtilsNew.callDashboard(prefs, mContext)
    }

    private fun microsoftAuthSuccess(result: IAuthenticationResult) {
        // Runs on the IO dispatcher because of the database insert and preference reads; every UI
        // step switches back to Main with withContext.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Timber.tag(TAG).d("Microsoft Auth: Success")

                OneTapSignInManager.currentAccount = result.account

                // 1) Set source IDP
                sourceIdp = SsoProvider.MICROSOFT.value ?: return@launch
                UtilsNew.setCurrentSourceIdp(sourceIdp)

                Timber.tag(TAG).d("Microsoft Auth: Email: ${SessionState.getInstance()?.getSelectedRegion() ?: ""}")

                val email = result.account.username.lowercase()
                Timber.tag(TAG).d("Microsoft Auth: Selected Email: $email")

                // 2) Store ID token
                val token = result.account.idToken.toString()
                idToken = token

                // 3) Validate email
                val selectedEmail = SessionState.getInstance()?.getSelectedRegion()
                // The session's selectedRegion holds the expected account email. If it is set and
                // differs from the lowercased username, nothing is stored and the user is sent to
                // update the identity. This check ignores case, so a stored value with capitals
                // still matches.
                if (!selectedEmail.isNullOrEmpty() && !SessionState.getInstance()?.getSelectedRegion().equals(email, ignoreCase = true)) {
                    // The dialog must be built on the main thread, hence the switch away from IO
                    // before updateEmailIdentity.
                    withContext(Dispatchers.Main) {
                        updateEmailIdentity(email)
                    }
                    return@launch
                }

                // 4) Store details into database
                if (token.isNotEmpty()) {
                    Timber.tag(TAG).d("Microsoft Auth: ID Token received")

                    // The exp claim is read from the token and stored with the row as its expiry
                    // value.
                    val expiredToken = JwtKeyUtils.getJwtClaim(token, "exp")

                    // The row holds the token, the lowercased email, status OK, the expiry, the
                    // deep-link region (the organisation's region or DEFAULT_REGION) and the
                    // provider; the other parameters are passed as empty strings.
                    databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                        "",
                        token,
                        "",
                        email.lowercase(),
                        "OK",
                        expiredToken,
                        deeplinkRegion,
                        sourceIdp
                    )
                }

                val authEmail = SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } ?: email.lowercase()
                // requireContext runs on the IO thread and throws if the fragment has detached;
                // the catch below then clears the state.
                val isEmailNew = UtilsNew.isNewAuthenticatedEmail(authEmail, requireContext(), prefs)
                // Both flags are computed here on IO, so handleAuthenticationFlow on Main only has
                // to choose a branch.
                val isDashboardNotShown = isDashboardNotSucceeded

                // 5) Handle authentication result
                withContext(Dispatchers.Main) {
                    handleAuthenticationFlow(isEmailNew, isDashboardNotShown, email, token)
                }

            } catch (e: Exception) {
                // Any failure, a detach during the flow included, resets the provider and clears
                // the fields on Main. No dialog or dashboard follows.
                Timber.tag(TAG).e(e, "Error during Microsoft authentication flow")
                UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)
                withContext(Dispatchers.Main) {
                    clearAuthState()
                }
            }
        }
    }

    private fun googleAuthSuccess(googleData: Pair<String, String>?) {
        // Runs on lifecycleScope's default main dispatcher, so the mismatch dialog below needs no
        // thread switch.
        lifecycleScope.launch {
            // A null pair means the user cancelled. The user goes to the dashboard, and neither
            // the action nor the provider is changed.
            if (googleData == null) {
                Timber.tag(TAG).d("User cancelled Google Sign-In")
                UtilsNew.callDashboard(prefs, mContext)
                return@launch
            }

            // actionEnum is set before any check, so it stays SSO_REGION_CHANGE even when the
            // email then mismatches.
            Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
            sourceIdp = SsoProvider.GOOGLE.value ?: return@launch
            UtilsNew.setCurrentSourceIdp(sourceIdp)

            // The pair holds the ID token first and the email second. The local idToken shadows
            // the field, and the next line copies it into the field so other methods see the same
            // token.
            val idToken = googleData.first
            this@CardIssueFragment.idToken = idToken

            val authenticatedEmail = googleData.second
            Timber.tag(TAG).d("GoogleSignIn: Token received")

            // Early validation against selected region
            val selectedEmail = SessionState.getInstance()?.getSelectedRegion()
            if (!selectedEmail.isNullOrEmpty() && SessionState.getInstance()?.getSelectedRegion() != authenticatedEmail) {
                Timber.tag(TAG).d("Email mismatch: expected ${SessionState.getInstance()?.getSelectedRegion()}, got $authenticatedEmail")
                handleEmailMismatch(authenticatedEmail, SessionState.getInstance()?.getSelectedRegion() ?: "", sourceIdp)
                return@launch
            }

            // Store token in database
            if (idToken.isNotEmpty()) {
                // The field was just set from the local, so this reads the same token the
                // condition checked.
                val expiredToken = JwtKeyUtils.getJwtClaim(this@CardIssueFragment.idToken, "exp")
                databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                    "",
                    idToken,
                    "",
                    authenticatedEmail.lowercase(),
                    "OK",
                    expiredToken,
                    deeplinkRegion,
                    sourceIdp
                )
            }

            Timber.tag(TAG).d("GoogleSignIn: ID Token stored")
            Timber.tag(TAG).d("Token From DB after Insert")
            Timber.tag(TAG).d("GoogleSignIn: Selected Email: $authenticatedEmail")
            Timber.tag(TAG).d("GoogleSignIn: Auth Email: ${SessionState.getInstance()?.getSelectedRegion() ?: ""}")

            // authEmail is the session's value when set, else the Google email exactly as
            // received.
            val authEmail = SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } ?: authenticatedEmail
            val isEmailNew = UtilsNew.isNewAuthenticatedEmail(authEmail, requireContext(), prefs)
            val isDashboardNotShown = isDashboardNotSucceeded

            Timber.tag(TAG).d("isEmailNew: $isEmailNew")

            // A profile update happens only when the email is new, the dashboard was already
            // reached once and the deep-link region is already in the database; every other case
            // auto-registers. Example: email new, dashboard reached, region missing skips the
            // update branch and registers in the last else.
            if (isEmailNew && isDashboardNotShown) {
                Timber.tag(TAG).d("Auto-registering new email (no dashboard)")
                startAutoRegistration(
                    sourceIdp,
                    SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } ?: authenticatedEmail,
                    idToken
                )
            } else {
                // New email whose region is already stored: update the user profile instead
                if (isEmailNew && UtilsNew.isRegionPresentInDB(deeplinkRegion, databaseHelperDashBoardInfo)) {
                    Timber.tag(TAG).d("Updating user profile")
                    Toast.makeText(requireContext(), "Updating user profile..custom.", Toast.LENGTH_SHORT).show()
                    // Returns right after starting the update, so none of the registration calls
                    // below run.
                    UtilsNew.userProfileUpdatePost(requireContext(), prefs, this@CardIssueFragment.idToken, this@CardIssueFragment)
                    return@launch
                }
                if (isDashboardNotShown) {
                    Timber.tag(TAG).d("Existing email but no dashboard success - auto-register")
                    startAutoRegistration(
                        sourceIdp,
                        SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } ?: authenticatedEmail,
                        idToken
                    )
                } else {
                    Timber.tag(TAG).d("Default case - auto-register")
                    startAutoRegistration(
                        sourceIdp,
                        SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } ?: authenticatedEmail,
                        idToken
                    )
                }
            }
        }
    }

    /**
     * This makes the same choice as the Google path. It updates the profile only when the email is
     * new, the dashboard has been reached and the deep-link region is present. Every other
     * combination auto-registers with the session value or the email passed in, which the
     * Microsoft caller has lowercased.
     */
    private suspend fun handleAuthenticationFlow(isEmailNew: Boolean, isDashboardNotShown: Boolean, authenticatedEmail: String, idToken: String) {
        val selectedEmail = SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } ?: authenticatedEmail

        if (isEmailNew && isDashboardNotShown) {
            startAutoRegistration(sourceIdp, selectedEmail, idToken)
        } else if (isEmailNew && UtilsNew.isRegionPresentInDB(deeplinkRegion, databaseHelperDashBoardInfo)) {
            UtilsNew.userProfileUpdatePost(requireContext(), prefs, idToken, this)
        } else {
            startAutoRegistration(sourceIdp, selectedEmail, idToken)
        }
    }

    /**
     * ctx is taken before launching, so a detached fragment makes requireContext throw here in the
     * caller rather than inside the coroutine.
     */
    private fun startAutoRegistration(idp: String, authenticatedEmail: String, idToken: String) {
        val ctx = requireContext()
        lifecycleScope.launch {
            // Preference reads, writes and the device ID are done off the main thread.
            val (versionNo, deviceId, currentRegInfo) = withContext(Dispatchers.IO) {
                // Check if email needs to be set
                if (prefs.getSecureString(context, "EMAIL_ID").isEmpty()) {
                    prefs.putString(ctx, "EMAIL_ID", authenticatedEmail)
                }

                // IS_NOT_REGISTERED is set to true before the request is sent, whatever the
                // request's outcome.
                prefs.putBoolean(ctx, "IS_NOT_REGISTERED", true)
                val versionNo = Utils.getVersionCodeName(ctx, false)
                val deviceId = DeviceID().getDeviceId(ctx)
                val currentRegInfo = prefs.getSecureString(ctx, "CURRENT_REGION")
                // The three values come back as a Triple and are destructured above, so the
                // request below starts only after all the IO work has finished.
                Triple(versionNo, deviceId, currentRegInfo)
            }

            withContext(Dispatchers.Main) {
                // The request carries the app's core password string, the ID token, the device ID
                // and name, the stored CURRENT_REGION and the provider, with this fragment passed
                // as an argument.
                loginService.autoRegisterIdp(ctx, "id123", versionNo,
                    getString(R.string.app_core_password), idToken, deviceId, "Android",
                    Utils.getDeviceName(), "Android", this@CardIssueFragment, currentRegInfo, "sso", idp)
            }
        }
    }

    private fun dashboardRedirect() {
        lifecycleScope.launch {
            UtilsNew.callDashboard(prefs, mContext)
        }
    }

    private fun sendInvitation(email: String, id: String) {
        lifecycleScope.launch {
            issueCardHelper.createCard(mContext, "id123", Utils.getVersionCodeName(mContext, false),
                mContext.resources.getString(R.string.app_core_password), "invitation", null, null, email,
                prefs.getSecureString(mContext, "USER_TOKEN"),
                prefs.getSecureString(mContext, "DEVICE_TOKEN"),
                null, this@CardIssueFragment, "initialize", 0, id, null,
                prefs.getSecureString(context, "DEFAULT_REGION"))
        }
    }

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
                // A null context falls back to the application's context; with neither, the method
                // returns and does nothing.
                val appContext = context ?: Id123Application.getInstance()?.applicationContext
                if (appContext == null) return

                // CURRENT_REGION is read once here and passed unchanged to CardInviteCoroutine.
                val currentRegion = fragment.prefs.getSecureString(appContext, "CURRENT_REGION")
                // This email comes from the ID token's email claim, not from the email parameter.
                // It fills EMAIL_ID only when that is still empty.
                val userEmail = UtilsNew.getJwtData(idToken, JWTPayloadEnum.EMAIL.payload)
                Timber.tag(TAG).d("Auto Registration Email: %s", userEmail)

                if (!userEmail.isNullOrEmpty()) {
                    val storedEmail = fragment.prefs.getSecureString(appContext, "EMAIL_ID")
                    if (storedEmail.isEmpty()) {
                        fragment.prefs.putString(appContext, "EMAIL_ID", userEmail)
                    }
                }

                // The invite request is started on the main thread.
                withContext(Dispatchers.Main) {
                    CardInviteCoroutine(
                        fragment, appContext, firstName, lastName, instituteName, instituteId,
                        idToken, email, phone, currentRegion
                    ).invoke()
                }
            } catch (e: Exception) {
                // Exceptions from the invite or the steps before it are logged and swallowed, so
                // the caller sees no failure.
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
            // Sends an auto-register request marked card-invite through the fragment's login
            // repository. The fragment itself and the region chosen by the caller go with it.
            fragment.loginService.autoRegister(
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
            // No extra parameters are sent; an empty LinkedHashMap fills that argument.
            val emptyParams = LinkedHashMap<String, String>()
            // requireContext throws if the fragment is detached when this runs. The region comes
            // from DEFAULT_REGION, read with appContext.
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
                // Resets the shared provider and card action before the dashboard call. That call
                // uses fragment.mContext, so the fragment must have been attached.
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
                // The dashboard opens for every error. The message check below only adds a log
                // line and changes nothing else.
                UtilsNew.callDashboard(fragment.prefs, fragment.mContext)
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
         * The three registration branches return Unit and the update branch returns whatever
         * userProfileUpdatePost returns, hence Any?. Only hasProfile true with noDashboard false
         * updates the profile. Example: hasProfile false and noDashboard false reach the else
         * branch and register.
         */
        suspend fun invoke(): Any? {
            return when {
                hasProfile && noDashboard -> {
                    Timber.tag(TAG).d("Auto-register new Microsoft account")
                    val sourceIdp = fragment.sourceIdp
                    // The value named region is the session's selected-region value or the
                    // lowercased email, and it goes in as startAutoRegistration's email argument;
                    // sourceIdp and idToken are read from the fragment at call time.
                    val region = SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } 
                        ?: email.lowercase()
                    fragment.startAutoRegistration(sourceIdp, region, fragment.idToken)
                    Unit
                }
                hasProfile -> {
                    Timber.tag(TAG).d("Update Microsoft user profile")
                    UtilsNew.userProfileUpdatePost(fragment.requireContext(), fragment.prefs, fragment.idToken, fragment)
                }
                noDashboard -> {
                    Timber.tag(TAG).d("No dashboard - auto-register Microsoft")
                    val sourceIdp = fragment.sourceIdp
                    val region = SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } 
                        ?: email.lowercase()
                    fragment.startAutoRegistration(sourceIdp, region, fragment.idToken)
                    Unit
                }
                else -> {
                    Timber.tag(TAG).d("Default Microsoft path - auto-register")
                    val sourceIdp = fragment.sourceIdp
                    val region = SessionState.getInstance()?.getSelectedRegion()?.takeIf { it.isNotEmpty() } 
                        ?: email.lowercase()
                    fragment.startAutoRegistration(sourceIdp, region, fragment.idToken)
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
            // Uses fragment.mContext, so the fragment must have been attached before this runs.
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
            // A missing session gives an empty region, which syncDashboard takes as leaving
            // CURRENT_REGION unchanged. The provider is read from the fragment when this runs.
            val region = SessionState.getInstance()?.getSelectedRegion() ?: ""
            fragment.syncDashboard(email, region, fragment.sourceIdp)
        }
    }
}
