/*
 * Shows one organization's branding, location and card list, and walks the user through issuing a
 * card for the row they tap. A tap starts an "initialize" card request, and the server's reply
 * comes back through the EventBus handlers marked @Subscribe. The workflow steps in that reply,
 * held in the shared WorkflowStepStore, choose the next screen. When single sign-on is forced and
 * no valid token is held, the user signs in through Google, Microsoft (MSAL) or a custom SSO flow.
 * That sign-in then leads either to a profile update or to auto-registration, and both re-run
 * initialization for the stored cardPosition. The provider, token and email fields are shared
 * across all these callbacks. The order matters: onViewCreated must load the organization before a
 * card tap, and a success response must set issueCardResponse before any SSO retry reads it.
 */
package com.quarevex

import databinding.CardTemplateBinding
import analytics.AnalyticsTracker
import com.google.android.material.divider.MaterialDividerItemDecoration
import app.cardissue.CardDetailErrorEvent
import app.cardissue.CardErrorResult
import app.cardissue.CardRequestManager
import app.cardissue.CardSuccessResult
import app.cardissue.WorkflowStepStore
import app.prefs.PreferenceStore
import app.region.login.RegionLoginFragment
import com.meldeto.OrgCardAdapter
import com.valvaren.model.IssueCardResponse
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SessionState
import com.login.AutoRegisterDataErrorEvent
import com.login.AutoRegisterResponseWrapper
import com.login.LoginRepository
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import com.zenmedex.model.OrgCard
import com.zenmedex.model.Organization
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.DialogOneButton
import com.utilities.DialogOneButtonClickListener
import com.utilities.ErrorCodeJson
import com.utilities.JWTPayloadEnum
import com.utilities.Utils
import com.utilities.UtilsNew
import com.utilities.singleton.DataHolder
import profile.update.ProfileErrorEvent
import profile.update.ProfileResponseHolder
import timber.log.Timber
import org.greenrobot.eventbus.Subscribe
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Objects
import android.content.Intent
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalServiceException
import com.utilities.DeviceID
import java.util.Locale

/**
 * Serves as the card list's select listener and as the IssueCardListener handed into the card and
 * login API calls below, so replies and SSO prompts come back through this class.
 */
class CardTemplateFragment : BaseFragment(),
                             IssueCardListener,
                             OrgCardAdapter.CardSelectListener {
    /**
     * Assigned in createView from the app-wide singleton. Every SSO token insert, lookup and
     * delete goes through it, so none of them can run before the view has been created.
     */
    private lateinit var databaseHelper: DatabaseHelperDashBoardInfo
    /**
     * Index into organization.cards of the last tapped row. The auto-registration and
     * profile-update handlers reuse it to repeat initialization for the same card. It stays 0
     * until a tap happens, which selects the first card.
     */
    private var cardPosition: Int = 0
    private lateinit var organization: Organization
    /**
     * Set only in handleIssueCardResponse. onSsoRequested and the SSO branch of IdpSignInAction
     * read it, so they throw UninitializedPropertyAccessException if no success response has
     * arrived yet.
     */
    private lateinit var issueCardResponse: CardSuccessResult
    /**
     * Filled from the "institute_name" argument in readInstituteName. onCardSelected reads it, so
     * a fragment created without arguments fails on the first tap.
     */
    private lateinit var instituteName: String
    /**
     * This property shadows Fragment.getContext(). It is set in onAttach and nulled in onDetach,
     * so code that reads it after detach gets null.
     */
    private var context: Context? = null
    private lateinit var adapter: OrgCardAdapter
    private var bundle: Bundle? = null
    private lateinit var toolbar: Toolbar
    private lateinit var binding: CardTemplateBinding
    /**
     * The identity token from the most recent Google or Microsoft sign-in. handleIssueCardResponse
     * accepts it only if it is non-empty and not expired.
     */
    private var ssoToken: String? = null
    /**
     * The signed-in email. Both error handlers lowercase it and hand it to the incorrect-email
     * dialog.
     */
    private var expectedEmail: String? = null
    private  val maxAttempts = 2
    private var cardApi: CardRequestManager = CardRequestManager()
    private var isFirstLoad = true
    private var preferences: PreferenceStore = PreferenceStore()
    private var loginManager: LoginRepository = LoginRepository()
    /**
     * One map shared by every selection. Each tap overwrites its keys and nothing clears it, so
     * any other key put here would also be sent with later events.
     */
    private val analyticsParams = HashMap<String, Any>()
    /**
     * The provider value (Google, Microsoft or custom SSO) for the flow in progress. The
     * screen-advancing branches and the reset paths set it back to "".
     */
    private var sourceIdp = ""
    /**
     * Set on each card tap. It is the key passed to deleteSsoTokenBySourceIdp when registration or
     * a profile update fails.
     */
    private var instituteId = ""
    /**
     * The email used for token lookup when the response carries no SSO email. It is also the key
     * for deleteSsoToken.
     */
    private var userEmail = ""

    /**
     * Sends the selection event, then starts initialization for the tapped card. For example,
     * tapping the third row gives position 2, so organization.cards[2] is requested and
     * cardPosition becomes 2 for later re-runs.
     */
    override fun onCardSelected(position: Int) {
        analyticsParams["institute-name"]  = instituteName
        analyticsParams["user_registered"] = true
        AnalyticsTracker.trackEventWithParams(AnalyticsTracker.INSTITUTE_SELECTED, analyticsParams)
        val card = organization.cards[position]
        // This launches a coroutine and returns at once. The server reply arrives later through
        // onIssueCardServerEvent, after the two fields below are set.
        initializeCardIssue(card, organization.instituteId)
        cardPosition = position
        // A null instituteId becomes "", and that empty key is then used by the token delete
        // calls.
        instituteId = organization.instituteId ?: ""
    }

    /**
     * Signs in with whichever provider the stored success response names, so it needs
     * handleIssueCardResponse to have run first.
     */
    override fun onSsoRequested() {
        handleSsoLogin(issueCardResponse)
    }

    override fun onSsoCancelled() {
        Timber.tag(TAG).d("SSO Cancelled")
    }

    /**
     * Keeps a reference to the host context for code that reads the field instead of getContext().
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onDetach() {
        super.onDetach()
        this.context = null
    }

    /**
     * Selects the sign-in flow from the card's ssoSettings.sourceIdp. If that value is null or
     * matches no provider, the call does nothing.
     */
    private fun handleSsoLogin(issueCardResponseEvent: CardSuccessResult) {
        Timber.tag(TAG).d("getSSOLoggedIn")
        when (issueCardResponseEvent.issueCardResponse.card.ssoSettings?.sourceIdp) {
            SsoProvider.GOOGLE.value -> {
                launchGoogleSignIn()
            }
            SsoProvider.MICROSOFT.value -> {
                // The MSAL result comes back through the callback built by createAuthCallback, not
                // through this call.
                OneTapSignInManager.startSignIn(requireActivity(), createAuthCallback())
            }
            SsoProvider.SSO.value -> {
                // The custom flow receives the whole response and the preference store, so it can
                // read the card's SSO settings itself.
                UtilsNew.authenticateWithCustomSSO(requireContext(), issueCardResponseEvent, preferences)
            }

        }
    }

    /**
     * Setting Constants.actionEnum happens as soon as the callback is built, before the user
     * finishes signing in. Cancel and error run on Main because they start activities. Success
     * runs on IO because it writes to the database. These scopes are created on the spot and are
     * not tied to the fragment's lifecycle.
     */
    private fun createAuthCallback(): AuthenticationCallback {
        Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
        return object : AuthenticationCallback {

            override fun onCancel() {
                CoroutineScope(Dispatchers.Main).launch {
                    MicrosoftCancelCoroutine()
                }
            }

            override fun onError(exception: MsalException) {
                CoroutineScope(Dispatchers.Main).launch {
                    MicrosoftErrorCoroutine(exception)
                }
            }

            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                CoroutineScope(Dispatchers.IO).launch{
                    MicrosoftSuccessCoroutine(authenticationResult)
                }
            }
        }
    }

    /**
     * Uses the view lifecycle scope, so registration is cancelled if the view is destroyed.
     * Reading viewLifecycleOwner when no view exists throws IllegalStateException.
     */
    private fun processSsoLoginAsync(sourceIdpType: String, email: String, idToken: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            autoRegistrationForGoogleAndMs(idToken, email, sourceIdpType)
        }
    }
    /**
     * Uses the fragment's own lifecycleScope, not the view's. The credential is a pair of ID token
     * and email, and null means the user cancelled or sign-in failed.
     */
    private fun launchGoogleSignIn() {
        lifecycleScope.launch {
            val credential = OneTapSignInManager.getGoogleCredential(requireActivity())
            if (credential != null) {
                val idToken = credential.first
                val email = credential.second
                Timber.tag("GoogleSignIn").d("User signed in, ID token received")
                Timber.tag("GoogleSignIn").d("User signed in with email: $email")
                ssoToken = idToken
                expectedEmail = email
                userEmail = email

                // Reads the expiry claim from the JWT and stores it next to the token, the email,
                // the secure DEFAULT_REGION and the Google provider value.
                val expirationTime = UtilsNew.getJwtData(idToken, JWTPayloadEnum.EXPIRATION.payload)
                databaseHelper.insertIntoSOSDetailTable("",
                                                        idToken,
                                                        "",
                                                        email,
                                                        "OK",
                                                        expirationTime,
                                                        preferences.getSecureString(getContext(), "DEFAULT_REGION"),
                                                        SsoProvider.GOOGLE.value)

                Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
                // If the provider value is null, the Elvis return ends the coroutine here, after
                // the token has already been written to the database.
                sourceIdp = SsoProvider.GOOGLE.value ?: return@launch
                UtilsNew.currentSourceIdp = sourceIdp
                // A new email goes to a profile update, whose result arrives in
                // onProfileUpdateResponseEvent or onProfileUpdateErrorEvent. A known email goes
                // straight to auto-registration.
                val isEmailNew = UtilsNew.isNewAuthenticatedEmail(email, requireContext(), preferences)
                Timber.tag(TAG).d("email: $email")
                Timber.tag(TAG).d("isEmailNew: $isEmailNew")
                if (!isEmailNew) {
                    processSsoLoginAsync(sourceIdp, email, idToken)
                }
                else {
                    UtilsNew.userProfileUpdatePost(requireContext(),
                                                   preferences,
                                                   idToken,
                                                   this@CardTemplateFragment)
                }
            }
            else {
                Timber.tag(TAG).d("User cancelled Google Sign-In")
                // Clears the global provider so a later error handler does not retry Google.
                UtilsNew.currentSourceIdp = SsoProvider.NONE.value
                return@launch
            }
        }
    }

    /**
     * Runs the next pending workflow step. Steps from the response replace the store only when the
     * list is non-empty; otherwise the steps left from an earlier response are used. The loop
     * skips empty entries and returns at the first recognized step. An unknown step clears the SSO
     * state, and the loop moves to the next entry.
     */
    private fun handleIssueCardResponse(issueCardResponseEvent: CardSuccessResult) {
        try {
            Timber.tag(TAG).d("onIssueCard")
            issueCardResponse = issueCardResponseEvent
            issueCardResponseEvent.issueCardResponse.workflowSteps?.let { steps ->
                if (steps.isNotEmpty()) {
                    WorkflowStepStore.steps.clear()
                    WorkflowStepStore.steps.addAll(steps)
                }
            }
            // An explicit iterator is needed because the check-card-exists branch removes the
            // current element during the loop.
            val iterator = WorkflowStepStore.steps.iterator()
            while (iterator.hasNext()) {
                val nextStepAction = iterator.next()
                if (nextStepAction.isEmpty()) continue
                val resp = issueCardResponseEvent.issueCardResponse
                val card = resp.card
                val ssoSettings = card.ssoSettings
                val apiAccessToken = card.apiToken
                val cardName = card.cardName
                val instId = resp.instituteId

                when (nextStepAction) {
                    "check-card-exists" -> {
                        // The provider comes from the card's ssoSettings, but the email comes from
                        // the response-level ssoSettings; these are two separate objects.
                        sourceIdp = ssoSettings?.sourceIdp ?: ""
                        val ssoEmail = resp.ssoSettings?.ssoEnabledEmail
                        Timber.tag(TAG).d("mSourceIdp: $sourceIdp")
                        Timber.tag(TAG).d("ssoEmail: $ssoEmail")
                        Timber.tag(TAG).d("iid: $instId")

                        val ssoTokenLocal = ssoToken?.takeIf { it.isNotEmpty() }
                        databaseHelper.getToken(instId, sourceIdp, ssoEmail?.takeIf { it.isNotEmpty() } ?: userEmail)
                        // The lookup key is institute, provider, and the SSO email, falling back
                        // to userEmail when that email is null or empty. Only whether a token was
                        // found is logged, never the token itself.
                        val tokenFromDb = databaseHelper.getToken(
                                instId,
                                sourceIdp,
                                ssoEmail?.takeIf { it.isNotEmpty() } ?: userEmail
                        )
                        Timber.tag(TAG).d(
                                "Token from DB: ${if (tokenFromDb.isNullOrEmpty()) "none" else "present"}")
                        Timber.tag(TAG).d("ssoToken: ${if (ssoTokenLocal == null) "null" else "present"}")

                        // A null ssoSettings or a null forceSso counts as false, which sends the
                        // user to the security-question screen.
                        val forceSso = ssoSettings?.forceSso == true
                        if (forceSso) {
                            Timber.tag(TAG).d("forceSso proceed: $forceSso")
                            // Only a non-empty, unexpired token from this session leads to the
                            // card-exists check. Otherwise the SSO notification screen is shown,
                            // with an icon taken from the branding icon, then the logo URL, then
                            // "".
                            if (ssoTokenLocal != null && ssoTokenLocal.isNotEmpty() && !UtilsNew.isTokenExpired(
                                            ssoTokenLocal
                                    )
                            ) {
                                Timber.tag(TAG).d("ssoToken not null")
                                checkCardExistsWithSso(apiAccessToken, resp, ssoTokenLocal)
                            }
                            else {
                                Timber.tag(TAG).d("ssoToken null")
                                UtilsNew.callSSONotificationFragment(requireActivity(),
                                                                     this,
                                                                     ssoEmail ?: "",
                                                                     sourceIdp, card.cardTitle,
                                                                     organization.branding?.icon
                                                                             ?: organization.logoUrl
                                                                             ?: "")
                            }
                        }
                        else {
                            Timber.tag(TAG).d("forceSso false goto security question")
                            // In the non-forced path, the card goes to CardIssuanceFragment with
                            // the API token and card name.
                            Utils.setIssueCardResponseFragment(CardIssuanceFragment(),
                                                               requireActivity(),
                                                               TAG,
                                                               Bundle(),
                                                               0,
                                                               null,
                                                               null,
                                                               card,
                                                               apiAccessToken,
                                                               true,
                                                               cardName,
                                                               true,
                                                               true,
                                                               "",
                                                               "")
                        }
                        // Removing this step means that if a later response has no steps of its
                        // own, it resumes at the entry after this one. For example, with ["",
                        // "check-card-exists", "create-card"], the next run skips "" and reaches
                        // "create-card".
                        iterator.remove()
                        return
                    }

                    "create-card", "update-card", "confirm-update", "upload-photo" -> {
                        Timber.tag(TAG).d("nextStepAction: ${resp.nextStepAction}")
                        // Clears every SSO field before the field-entry screen opens. This step is
                        // not removed, so it stays at the front of the store.
                        sourceIdp = ""
                        expectedEmail = ""
                        ssoToken = ""
                        userEmail = ""
                        Utils.setIssueCardResponseFragment(AddCardFieldsFragment(),
                                                           requireActivity(),
                                                           TAG,
                                                           Bundle(),
                                                           0,
                                                           null,
                                                           null,
                                                           card,
                                                           apiAccessToken,
                                                           true,
                                                           cardName,
                                                           false,
                                                           true,
                                                           "",
                                                           "")
                        return
                    }

                    else -> {
                        // The same SSO fields are cleared for an unrecognized step, and the loop
                        // keeps scanning.
                        sourceIdp = ""
                        expectedEmail = ""
                        ssoToken = ""
                        userEmail = ""
                        Timber.tag(TAG).d("Unknown action: $nextStepAction")
                    }
                }

            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, and no screen changes. This includes reading
            // organization before it has been set.
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Starts the card-detail post in the view lifecycle scope. The arguments are passed
     * positionally to CardDetailPostCoroutine.
     */
    private fun launchIssueCardCheck(context: Context?,
                                     mApp: String,
                                     mAppVersion: String,
                                     mAppType: String,
                                     mInstallationType: String,
                                     mApiToken: String?,
                                     mCardIdTemplateId: String?,
                                     mUserToken: String?,
                                     mDeviceToken: String?,
                                     mFieldsArrayList: ArrayList<String>,
                                     mFilePath: String?,
                                     cardCreateAction: String,
                                     instituteID: String,
                                     ssoToken: String?) {
        viewLifecycleOwner.lifecycleScope.launch {
            CardDetailPostCoroutine(context,
                                mApp,
                                mAppVersion,
                                mAppType,
                                mInstallationType,
                                mApiToken,
                                mCardIdTemplateId,
                                mUserToken,
                                mDeviceToken,
                                mFieldsArrayList,
                                cardCreateAction,
                                instituteID,
                                ssoToken)
        }
    }

    /**
     * Builds the "check-card-exists" request from stored user and device tokens, an empty field
     * list and the "sso" installation type. The context!! throws if the fragment is detached.
     */
    private fun checkCardExistsWithSso(apiAccessToken: String?, issueCardResponse: IssueCardResponse, ssoToken: String?) {
        val appVersion = Utils.getVersionCodeName(context, false)
        val appType = context!!.resources.getString(R.string.app_type)
        val cardTemplateId = issueCardResponse.card.cardTemplateId
        val usrToken = preferences.getSecureString(context, "USER_TOKEN")
        val devToken = preferences.getSecureString(context, "DEVICE_TOKEN")
        val data: ArrayList<String> = ArrayList()
        val mInstId = issueCardResponse.instituteId ?: ""
        launchIssueCardCheck(context,
                              "id123",
                              appVersion,
                              appType,
                              "sso",
                              apiAccessToken,
                              cardTemplateId,
                              usrToken,
                              devToken,
                              data,
                              null,
                              "check-card-exists",
                              mInstId,
                              ssoToken)

        // This attempt is logged as soon as the coroutine is launched, before any reply arrives.
        AnalyticsTracker.trackEvent(AnalyticsTracker.CARD_EXISTS_CHECK, "status", "attempt")
    }

    /**
     * Reads the version, tokens and region on IO, then sends an "initialize" request for the
     * card's template with this fragment as listener. Handlers for CardSuccessResult and
     * CardErrorResult follow below.
     */
    private fun initializeCardIssue(card: OrgCard, instituteId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val appId = "id123"
                val appVersion = withContext(Dispatchers.IO) { versionCodeNameLoader() }
                // getString stays on the main dispatcher because it only reads resources.
                val appType = getString(R.string.app_type)
                val userToken = withContext(Dispatchers.IO) { userTokenLoader() }
                val deviceToken = withContext(Dispatchers.IO) { deviceTokenLoader() }
                val region = withContext(Dispatchers.IO) { defaultRegionLoader() }
                cardApi.createCard(requireContext(),
                                   appId,
                                   appVersion,
                                   appType,
                                   "search",
                                   null,
                                   null,
                                   card.cardTemplateId,
                                   userToken,
                                   deviceToken,
                                   null,
                                   this@CardTemplateFragment,
                                   "initialize",
                                   0,
                                   instituteId,
                                   null,
                                   region)
            } catch (e: Exception) {
                // Failures are only logged, including requireContext after detach, so the user
                // sees nothing.
                Timber.tag(TAG).e(e, "Error in postIssueCardInitialize")
            }
        }
    }
    /**
     * Fills the header and list from DataHolder.organization. If that is null the method returns
     * early, organization stays unset, and later reads of it throw.
     */
    private fun populateOrganization() {
        try {
            organization = DataHolder.organization ?: return
            // A null branding object counts as empty here, so both images are hidden.
            val isBannerEmpty = organization.branding?.backgroundImage.isNullOrEmpty()
            val isIconEmpty = organization.branding?.icon.isNullOrEmpty()

            binding.imgLogo.visibility = if (isIconEmpty) View.GONE else View.VISIBLE
            binding.imgBanner.visibility = if (isBannerEmpty) View.GONE else View.VISIBLE

            if (!isIconEmpty) {
                UtilsNew.displayImageFromUrlWithPlaceholder(
                    binding.imgLogo,
                    organization.branding?.icon!!
                )
                binding.imgLogo.clipToOutline = true
            }

            if (!isBannerEmpty) {
                UtilsNew.displayImageFromUrlWithPlaceholder(
                    binding.imgBanner,
                    organization.branding?.backgroundImage!!,
                    R.drawable.banner_placeholder
                )
                binding.imgBanner.clipToOutline = true
            } else {
                // Without a banner, move the logo down from the top
                val params = binding.imgLogo.layoutParams as? ConstraintLayout.LayoutParams
                if (params != null) {
                    params.setMargins(
                        params.leftMargin,
                        50, // pixels
                        params.rightMargin,
                        params.bottomMargin
                    )
                    binding.imgLogo.layoutParams = params
                }
            }

            binding.instituteNameText.text = organization.name
            binding.locationText.text = formatOrganizationLocation()

            // The continue button opens the invitation screen without arguments.
            binding.continueButton.setOnClickListener {
                Utils.callFragmentWithoutBundle(
                    InvitationFragment(),
                    requireActivity(),
                    InvitationFragment.TAG
                )
            }

            // The adapter gets this fragment as its select listener, which is how taps reach
            // onCardSelected.
            adapter = OrgCardAdapter(requireContext(), organization.cards, this)
            setupRecyclerView()

        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error in setData()")
        }
    }

    /**
     * Checks the cases in order and returns the first match. City "A", state "B", country "C"
     * gives "A,B, C", with no space after the first comma. A null city, zip "Z", no state and
     * country "C" gives "Z, C". If no case matches, only the country is returned.
     */
    private fun formatOrganizationLocation(): String {
        return when {
            !Utils.isNull(organization.city) && !Utils.isNull(organization.state) && !Utils.isNull(organization.country) ->
                "${organization.city},${organization.state}, ${organization.country}"

            organization.city == null && !Utils.isNull(organization.zip) && !Utils.isNull(
                    organization.state
            ) && !Utils.isNull(organization.country) ->
                "${organization.zip},${organization.state}, ${organization.country}"

            organization.city == null && !Utils.isNull(organization.zip) && organization.state == null && !Utils.isNull(
                    organization.country
            ) ->
                "${organization.zip}, ${organization.country}"

            !Utils.isNull(organization.city) && organization.state == null && !Utils.isNull(organization.country) ->
                "${organization.city}, ${organization.country}"

            else -> organization.country
        }
    }

    /**
     * Sets up a vertical list with divider colour and thickness from resources, and no divider
     * after the last row. Errors are only logged.
     */
    private fun setupRecyclerView() {
        try {
            binding.recyclerView.layoutManager = LinearLayoutManager(context)
            binding.recyclerView.adapter = adapter

            val itemDecoration = MaterialDividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
            itemDecoration.setDividerColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.divider_color
                )
            )
            itemDecoration.setDividerThickness(
                resources.getDimensionPixelSize(R.dimen.divider_thickness)
            )
            itemDecoration.setLastItemDecorated(
                false
            )
            binding.recyclerView.addItemDecoration(itemDecoration)
        } catch (e: Exception) {
            Timber.tag(TAG).d(e)
        }
    }

    /**
     * Shows the stored NEW_CARD_INVITATION_COUNT in the invites string. If that pref is missing,
     * the value is whatever PreferenceStore.getInt returns.
     */
    private fun setInvitationCount() {
        try {
            val newCardCount = preferences.getInt(getContext(), "NEW_CARD_INVITATION_COUNT")
            binding.invitationCountText.text = getString(R.string.you_have_new_invites, newCardCount)
        } catch (e: Exception) {
            Timber.tag(TAG).d(e)
        }
    }

    /**
     * If the arguments exist but lack "institute_name", the !! throws a NullPointerException. If
     * there are no arguments, instituteName stays uninitialized.
     */
    private fun readInstituteName() {
        if (arguments != null) {
            instituteName = requireArguments().getString("institute_name")!!
        }
    }


    private fun initView() {
        // The toolbar lives in the host activity's layout, not in this fragment's binding.
        toolbar = requireActivity().findViewById(R.id.toolbar)
    }

    /**
     * Turns on the up button and sets a title made bold by one span covering the whole string. The
     * content description gets the plain text, and the toolbar is marked as an accessibility
     * heading.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)
        val spannableString = SpannableString(getString(R.string.card_template_title))
        spannableString.setSpan(StyleSpan(Typeface.BOLD),
                                0,
                                spannableString.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        Objects.requireNonNull((activity as AppCompatActivity?)?.supportActionBar)!!
            .title = spannableString
        toolbar.contentDescription = getString(R.string.card_template_title)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Shows the shared incorrect-email dialog with an IdpSignInAction that retries the given
     * provider. Both callers pass three arguments, so the lowercased expectedEmail arrives as
     * selectedEmail and the expectedEmail parameter keeps its default "".
     */
    private fun showIncorrectEmailDialog(errorMessage: String?,
                                         sourceIdpType: String?,
                                         selectedEmail: String,
                                         expectedEmail: String? = "") {

        UtilsNew.showIncorrectEmailDialog(requireContext(),
                                          selectedEmail,
                                          expectedEmail,
                                          errorMessage ?: "",
                                          databaseHelper,
                                          IdpSignInAction(sourceIdpType, this)) {
            sourceIdp = ""
            // The this@ qualifier is needed because the expectedEmail parameter shadows the
            // property.
            this@CardTemplateFragment.expectedEmail = ""
            ssoToken = ""
            userEmail = ""
            UtilsNew.currentSourceIdp = SsoProvider.NONE.value
        }
    }

    /**
     * BaseFragment's view hook. It inflates the binding, takes the database singleton with the
     * application context, and sets up the toolbar. The inflater!! throws if BaseFragment passes
     * null.
     */
    override fun createView(inflater: LayoutInflater?,
                            parent: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
        binding= CardTemplateBinding.inflate(inflater!!, parent, false)

        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(requireContext().applicationContext)
        initView()
        bundle = Bundle()
        setupToolbar()
        return binding.root
    }

    /**
     * On success, matched case-insensitively, it promotes a non-empty CURRENT_REGION to
     * DEFAULT_REGION and blanks CURRENT_REGION. For example, CURRENT "X" becomes DEFAULT "X" and
     * CURRENT "". It then saves the new user and device tokens. On any other status, it deletes
     * the SSO token stored for this institute.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: AutoRegisterResponseWrapper) {
        if (autoRegisterDataResponseEvent.response.status.equals("success", true)) {
            Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
            SessionState.getInstance()!!.setCompressed(true)
            val prevRegion =
                preferences.getSecureString(activity, "CURRENT_REGION")
            if (prevRegion.isNotEmpty()) {
                preferences.putString(
                    activity,
                    "DEFAULT_REGION",
                    prevRegion
                )
                preferences.putString(
                    activity,
                    "CURRENT_REGION",
                    ""
                )
            }
            // An action of "register" counts as a registration attempt; any other action counts as
            // a login.
            if (autoRegisterDataResponseEvent.response.action.equals("register", true)) {
                AnalyticsTracker.trackEvent(AnalyticsTracker.REGISTER_ATTEMPT, "status", "attempt")
            } else {
                AnalyticsTracker.trackEvent(AnalyticsTracker.LOGIN_ATTEMPT, "status", "attempt")
            }
            preferences.putString(
                activity,
                "USER_TOKEN",
                autoRegisterDataResponseEvent.response.userToken
            )
            preferences.putString(
                activity,
                "DEVICE_TOKEN",
                autoRegisterDataResponseEvent.response.deviceToken
            )
            Timber.tag(TAG).d("institutionId: $instituteId")

            // The tokens are saved first, so the loaders in initializeCardIssue read the new
            // values when the same card is requested again.
            initializeCardIssue(organization.cards[cardPosition], organization.instituteId)
        }
        else {
            databaseHelper.deleteSsoTokenBySourceIdp(instituteId)
        }
    }

    /**
     * Clears the provider, shows the message mapped from the error code, and deletes this
     * institute's SSO token. Failures are logged under RegionLoginFragment's tag.
     */
    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {
        try {
            UtilsNew.currentSourceIdp = SsoProvider.NONE.value
            val jsonErrorMsg = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity,
                                                                    autoRegisterDataErrorEvent.errorCode,
                                                                    autoRegisterDataErrorEvent.errorMessage)
            Utils.showMessage(jsonErrorMsg, activity, true)
            databaseHelper.deleteSsoTokenBySourceIdp(instituteId)
        } catch (ex: Exception) {
            Timber.tag(RegionLoginFragment.TAG).d(ex)
        }
    }

    /**
     * Handles three cases in order. Codes in the ErrorCodeJson list unlink the device. Code E1119
     * with a non-blank message opens the incorrect-email dialog for the current provider. Anything
     * else shows the message mapped from the assets.
     */
    @Subscribe
    fun onCardDetailErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        Timber.tag(TAG).d("onCardDetailErrorEvent")
        Timber.tag(TAG).d("errorCode: ${cardDetailErrorEvent.errorCode}")
        Timber.tag(TAG).d("errorMessage: ${cardDetailErrorEvent.errorMessage}")
        if (ErrorCodeJson.getErrorsCodeList().contains(cardDetailErrorEvent.errorCode)) {
            Utils.unLinkDeviceFromOtherDevice(context,
                                              preferences,
                                              cardDetailErrorEvent.errorCode,
                                              cardDetailErrorEvent.errorMessage)
        }
        else if (!cardDetailErrorEvent.errorCode.isBlank() && cardDetailErrorEvent.errorCode == "E1119"
                 && !cardDetailErrorEvent.errorMessage.isBlank()) {
            showIncorrectEmailDialog(cardDetailErrorEvent.errorMessage,
                                     UtilsNew.currentSourceIdp,
                                     expectedEmail?.lowercase() ?: "")
        }
        else {
            Utils.showMessage(ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context,
                                                                   cardDetailErrorEvent.errorCode,
                                                                   cardDetailErrorEvent.errorMessage),
                              context,
                              true)
        }
    }

    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardErrorResult) {
        try {
            Timber.tag(TAG).d("onIssueCardServerErrorEvent")
            // Only the first error entry is inspected. An empty list throws, and the catch below
            // logs it.
            if (issueCardErrorEvent.errorInfoList[0].errorCode == "E1119") {
                // The context check keeps the dialog from being built while the fragment is
                // detached.
                if (getContext() != null) {
                    showIncorrectEmailDialog(
                        issueCardErrorEvent.errorInfoList[0].errorMessage,
                        UtilsNew.currentSourceIdp,
                        expectedEmail?.lowercase() ?: ""
                    )
                }
            } else {
                // This branch shows the server's raw message, with no lookup in the assets.
                Utils.showMessage(issueCardErrorEvent.errorInfoList[0].errorMessage, context, true)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error in onIssueCardServerErrorEvent")
        }
    }

    /**
     * Only a status equal to "success", ignoring case, is processed. Any other status is dropped
     * without a message.
     */
    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardSuccessResult) {
        if (issueCardResponseEvent.issueCardResponse.status.equals("success", true)) {
            Timber.tag(TAG).d("onIssueCardServerEvent")
            handleIssueCardResponse(issueCardResponseEvent)
        }
    }

    /**
     * Shows the mapped error. It then deletes the stored token by instituteId for custom SSO, or
     * by userEmail for the other providers. userEmail and expectedEmail keep their values.
     */
    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ProfileErrorEvent) {
        try {
            Timber.tag(TAG).d("onProfileUpdateErrorEvent")
            Timber.tag(TAG).d("errorCode: ${profileErrorEvent.errorCode}")
            Timber.tag(TAG).d("errorMessage: ${profileErrorEvent.errorMessage}")
            Utils.showMessage(ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(getContext(),
                                                                            profileErrorEvent.errorCode,
                                                                            profileErrorEvent.errorMessage),
                              getContext(),
                              true)
            Timber.tag(TAG).d("profileErrorEvent.errorCode: ${profileErrorEvent.errorCode}")
            Timber.tag(TAG).d("profileErrorEvent.errorMessage: ${profileErrorEvent.errorMessage}")

            if(sourceIdp == SsoProvider.SSO.value) {
                databaseHelper.deleteSsoTokenBySourceIdp(instituteId)
            }
            else {
                databaseHelper.deleteSsoToken(userEmail)
            }
            ssoToken = ""
            sourceIdp = ""

            Timber.tag(TAG).d("SSO token deleted for institutionId: $instituteId")
        }
        catch (ex: Exception) {
            Timber.tag(TAG).d(ex.toString())
        }
    }

    /**
     * Does nothing when detached or when the response has no message. Otherwise it shows a
     * one-button dialog whose click stores the user's alternate emails, or an empty list if there
     * are none, and then requests the selected card again.
     */
    @SuppressLint("StaticFieldLeak")
    @Subscribe
    fun onProfileUpdateResponseEvent(mProfileResponseEvent: ProfileResponseHolder) {
        Timber.tag(TAG).d("onProfileUpdateResponseEvent")
        if (activity == null) return
        (mProfileResponseEvent.profileDataResponse.message)?.let { message ->
            val positiveButtonText = getString(R.string.ok)
            val onDialogButtonClickListener = DialogOneButtonClickListener {
                // user!! throws inside the click listener if the response carries no user object.
                if (mProfileResponseEvent.profileDataResponse.user!!.alternateEmailsList != null) {
                    preferences.putList(
                        Id123Application.getInstance()?.applicationContext,
                        "ALTERNATE_EMAILS",
                        ArrayList(mProfileResponseEvent.profileDataResponse.user!!.alternateEmailsList!!)
                    )
                } else {
                    preferences.putList(
                        Id123Application.getInstance()?.applicationContext,
                        "ALTERNATE_EMAILS",
                        ArrayList<String>()
                    )
                }
                Timber.tag(TAG).d(
                    "mProfileResponseEvent.profileDataResponse.user!!.alternateEmailsList: " + mProfileResponseEvent.profileDataResponse.user!!.alternateEmailsList
                )
                initializeCardIssue(organization.cards[cardPosition], organization.instituteId)
            }
            val message1 = DialogOneButton(
                requireActivity(),
                "",
                message,
                positiveButtonText,
                onDialogButtonClickListener
            )
            message1.show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(Bundle())
    }

    /**
     * Order matters here: the institute name is read before the organization fills the views from
     * the binding, and the invitation count comes last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readInstituteName()
        populateOrganization()
        setInvitationCount()
    }

    /**
     * Uses the first available context: the argument, then the fragment's context, then the
     * application context. If none exists it returns silently. The region is read on IO before the
     * submission, which also runs on IO. The analytics event fires after the submit call returns,
     * and exceptions are only logged.
     */
    suspend fun CardDetailPostCoroutine(
        context: Context?,
        cardNumber: String,
        cardHolderName: String,
        expireDate: String,
        cvv: String,
        addressLine1: String?,
        city: String?,
        postcode: String?,
        pin: String?,
        clientTags: ArrayList<String>,
        mDeviceId: String,
        mVersionCode: String,
        mDrmId: String?
    ) {
        try {
            val ctx = context ?: getContext() ?: Id123Application.getInstance()?.applicationContext ?: return

            // Read the region and submit the card details on the IO dispatcher
            val region = withContext(Dispatchers.IO) {
                FetchRegionCoroutine (ctx)
            }
            withContext(Dispatchers.IO) {
                SubmitCardDetailsCoroutine (ctx,
                    cardNumber, cardHolderName, expireDate, cvv,
                    addressLine1, city, postcode, pin, clientTags,
                    mDeviceId, mVersionCode, region, mDrmId
                )
            }

            AnalyticsTracker.logEvent(AnalyticsTracker.CARD_DETAIL_POST, "status", "attempt")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error in cardDetailPost")
        }
    }

    /**
     * Passes the values on to issueCardWithImages with an empty extra map, the flag true, a null
     * slot, this fragment as listener and the region read earlier.
     */
    suspend fun SubmitCardDetailsCoroutine(
        context: Context,
        cardNumber: String,
        cardHolderName: String,
        expireDate: String,
        cvv: String,
        addressLine1: String?,
        city: String?,
        postcode: String?,
        pin: String?,
        clientTags: ArrayList<String>,
        mDeviceId: String,
        mVersionCode: String,
        region: String,
        mDrmId: String?
    ) {
        // Submit the card details through the card API
        cardApi.issueCardWithImages(
            context,
            cardNumber,
            cardHolderName,
            expireDate,
            cvv,
            addressLine1,
            city,
            postcode,
            pin,
            clientTags,
            LinkedHashMap<String, String>(),
            true,
            null,
            mDeviceId,
            mVersionCode,
            this,
            region,
            mDrmId
        )
    }

    /**
     * Reads DEFAULT_REGION with the plain getString, not getSecureString.
     */
    suspend fun FetchRegionCoroutine (context: Context): String {
        return preferences.getString(context, "DEFAULT_REGION")
    }

    /**
     * requireContext throws if the fragment is detached when this runs.
     */
    suspend fun DeviceIdCoroutine (): String {
        return DeviceID().getDeviceId(requireContext())
    }

    suspend fun VersionCodeCoroutine(): String {
        val vrCode: String = Utils.getVersionCodeName(requireContext(), false)
        return vrCode
    }

    suspend fun RegionCoroutine(): String {
        val region = preferences.getString(requireContext(), "DEFAULT_REGION")
        return region
    }

    /**
     * Runs on IO from the MSAL success callback. It records the provider, account, token and
     * email, and stores the token with its JWT expiry. A new email then gets a profile update; a
     * known one goes to auto-registration. Any exception resets the global provider to NONE.
     */
    suspend fun MicrosoftSuccessCoroutine(authenticationResult: IAuthenticationResult) {
        try {
            Timber.tag(TAG).d("Microsoft Auth: Success")
            sourceIdp = SsoProvider.MICROSOFT.value!!
            UtilsNew.setCurrentSourceIdp(sourceIdp)
            OneTapSignInManager.currentAccount = authenticationResult.account
            // Throws if the account has no ID token. The catch below resets the provider.
            val idToken = authenticationResult.account.idToken!!
            val email = authenticationResult.account.username.lowercase(Locale.ROOT)
            ssoToken = idToken
            userEmail = email
            expectedEmail = email
            val expirationTime = UtilsNew.getJwtData(authenticationResult.account.idToken.toString(), JWTPayloadEnum.EXPIRATION.payload)
            databaseHelper.insertIntoSOSDetailTable(
                "", idToken, "", email, "OK", expirationTime,
                preferences.getString(context, "DEFAULT_REGION"),
                sourceIdp)
            val context = requireContext()
            if (UtilsNew.isNewAuthenticatedEmail(email, context, preferences)) {
                val mContext = requireContext()
                UtilsNew.userProfileUpdatePost(mContext, preferences, idToken, this)
            } else {
                processSsoLoginAsync(sourceIdp, email, idToken)
            }
        } catch (e: Exception) {
            UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)
            Timber.tag(TAG).e(e, "Microsoft Auth: Error in success callback")
        }
    }

    /**
     * Resets the provider. If SUCCESS_DASHBOARD is non-empty, it finishes the activity and opens
     * the dashboard; otherwise it opens the welcome screen.
     */
    suspend fun MicrosoftCancelCoroutine() {
        Timber.tag(TAG).d("Microsoft Auth: Cancelled")
        UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)
        // This reads the context field, which is null after onDetach.
        if (preferences.getString(context, "SUCCESS_DASHBOARD").length > 0) {
            activity?.finish()
            startActivity(
                Intent(
                    context,
                    DashboardNativeActivity::class.java
                )
            )
        } else {
            Utils.openWelcomeIdCardActivity(activity, WelcomeAddIdCard::class.java)
        }
    }

    /**
     * The same navigation as a cancel runs for every exception first. The type checks after it
     * only decide whether a service exception is logged. A client exception with a null message
     * throws at the !!, and the outer catch handles it.
     */
    suspend fun MicrosoftErrorCoroutine(exception: MsalException?) {
        try {
            Timber.tag(TAG).e(exception, "Microsoft Auth: Error")
            UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)

            // Navigate to the dashboard or the welcome screen
            if (preferences.getString(context, "SUCCESS_DASHBOARD").length > 0) {
                activity?.finish()
                startActivity(
                    Intent(
                        context,
                        DashboardNativeActivity::class.java
                    )
                )
            } else {
                Utils.openWelcomeIdCardActivity(activity, WelcomeAddIdCard::class.java)
            }

            // Handle MSAL client exceptions gracefully
            if (exception is MsalClientException) {
                if (exception.message!!.contains("already signed in", ignoreCase = true)) {
                    return
                }
            } else if (exception is MsalServiceException) {
                Timber.tag(TAG).e("Microsoft Auth: Service Exception - ".plus(exception.localizedMessage))
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Microsoft Auth: Error in error callback")
        }
    }

    /**
     * Registers through the identity provider. A null token ends the call after a log line. The
     * this. qualifier is needed because the parameter shadows the expectedEmail property. The
     * reply is handled by the AutoRegisterResponseWrapper and AutoRegisterDataErrorEvent
     * subscribers above.
     */
    private suspend fun autoRegistrationForGoogleAndMs(
        it: String?,
        expectedEmail: String,
        sourceIdpValue: String
    ) {
        try {
            val idToken = it ?: run {
                Timber.tag(TAG).e("idToken is null")
                return
            }
            ssoToken = idToken
            this.expectedEmail = expectedEmail
            val userToken = withContext(Dispatchers.IO) {
                userTokenLoader()
            }
            val deviceToken = withContext(Dispatchers.IO) {
                deviceTokenLoader()
            }
            val region = withContext(Dispatchers.IO) { defaultRegionLoader() }
            // The email argument is taken from a string resource, not from the signed-in address.
            loginManager.autoRegisterIdp(
                requireContext(),
                "id123",
                userToken,
                getString(R.string.email_id),
                idToken,
                deviceToken,
                "Android",
                Utils.getDeviceName(),
                "Android",
                this,
                region,
                "sso",
                sourceIdpValue
            )
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error in getAutoRegistrationForGoogleAndMs")
        }
    }

    /**
     * None of these loaders suspend on their own; callers wrap them in
     * withContext(Dispatchers.IO). Each throws through requireContext when the fragment is
     * detached.
     */
    private suspend fun deviceTokenLoader() =
        preferences.getString(requireContext(), "DEVICE_TOKEN")

    private suspend fun defaultRegionLoader() =
        preferences.getString(requireContext(), "DEFAULT_REGION")

    private suspend fun userTokenLoader() =
        preferences.getString(requireContext(), "USER_TOKEN")

    private suspend fun versionCodeNameLoader() =
        Utils.getVersionCodeName(requireContext(), false)

    /**
     * Implements () -> Unit so it can be passed where the dialog helper expects a plain action. It
     * retries sign-in for the provider captured when the dialog was shown.
     */
    private inner class IdpSignInAction(
        val sourceIdp: String?,
        private val fragment: CardTemplateFragment
    ) : () -> Unit {
        override fun invoke() {
            when {
                sourceIdp == SsoProvider.GOOGLE.value -> {
                    Timber.tag(DashboardNativeActivity.TAG).d("Initiating Google Sign-In")
                    fragment.launchGoogleSignIn()
                }

                sourceIdp == SsoProvider.MICROSOFT.value -> {
                    Timber.tag(DashboardNativeActivity.TAG).d("Initiating Microsoft Sign-In")
                    OneTapSignInManager.startSignIn(fragment.requireActivity(), fragment.createAuthCallback())
                }

                // This branch reads fragment.issueCardResponse, so a success response must already
                // have arrived.
                sourceIdp == SsoProvider.SSO.value -> {
                    // Handle SSO
                    UtilsNew.authenticateWithCustomSSO(fragment.requireActivity(),fragment.issueCardResponse, fragment.preferences)
                }

                else -> {
                    Timber.tag(DashboardNativeActivity.TAG).d("Unknown sourceIdp: $sourceIdp")
                }
            }
        }
    }

    companion object {
        /**
         * The simple class name, used both as the log tag and as the fragment tag passed to
         * Utils.setIssueCardResponseFragment.
         */
        val TAG: String = CardTemplateFragment::class.java.simpleName
    }
}
