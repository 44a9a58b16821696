/*
 * Runs region-scoped sign-in: the user picks a region and an email, and login searches SSO-enabled
 * organisations by the email's domain. The number of organisations found chooses between a user
 * check, a single institute card with an SSO link, or a selectable list. Server replies come back
 * through @Subscribe handlers, so each step is a request method paired with an event handler
 * rather than a return value. The user-check reply picks restore or register, and startAuthFlow
 * waits for an integrity token before authenticating; Google and Microsoft sign-in instead
 * auto-register with an id token and then load the dashboard. CURRENT_REGION and DEFAULT_REGION in
 * PreferenceStore, plus the page names in navigationStack, carry state between these steps.
 */
package app.region.login

import analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.meldeto.OrganisationResultAdapter
import com.telsanor.DashboardDataResult
import com.telsanor.DashboardErrorEvent
import com.telsanor.DashboardInteractor
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.quarevex.CardTemplateFragment
import com.dorbedex.dorbedex.BaseDashboardActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.RegistrationActivity
import com.dorbedex.dorbedex.SessionState
import com.dorbedex.dorbedex.SharedPreferenceConstants
import com.login.AuthenticateResponseWrapper
import com.login.AutoRegisterDataErrorEvent
import com.login.AutoRegisterResponseWrapper
import com.login.IntegrityTokenFetcher
import com.login.LoginCredentials
import com.login.LoginEmailDataErrorEvent
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import com.zenmedex.model.AdvancedFilters
import com.zenmedex.model.OrgCard
import com.zenmedex.model.Organization
import com.zalvenor.model.Region
import com.utilities.AESEncryptionHelper
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.CountryInfoJson
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.LogType
import com.utilities.SignInType
import com.utilities.Utils
import com.utilities.UtilsNew
import org.greenrobot.eventbus.Subscribe
import app.about.AboutFragment
import app.about.InfoWebViewFragment
import app.keyexchange.JwtKeyUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import organisation.search.OrganisationErrorEvent
import organisation.search.OrganisationInteractor
import organisation.search.OrganisationResponseEvent
import app.prefs.PreferenceStore
import region.OrganisationFlowListener
import region.RegionRepository
import region.RegionListFragment
import timber.log.Timber
import java.util.Stack

/**
 * The listener interfaces let organisation-row clicks, view clicks, region picks and integrity
 * tokens all call back into this same instance. When the fragment is built through the no-argument
 * constructor, organisationListener stays null, and every use of it below is null-checked.
 */
class RegionLoginFragment() : BaseFragment(), OrganisationResultAdapter.OrganisationClickListener, View.OnClickListener,
    RegionListFragment.RegionSelectListener, IntegrityTokenFetcher.TokenListener {
    private lateinit var mLinearOtp: LinearLayout
    private lateinit var mAction: String
    private lateinit var mTextViewInstituteName: TextView
    private lateinit var mDeviceId: String
    private lateinit var mTextViewInstituteCity: TextView
    private lateinit var mDeviceModel: String
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    /**
     * Set true by the register button and false by the login button; onServerEvent reads it to
     * decide whether the user-check reply is handled as a registration attempt or a login attempt.
     */
    private var isRegisterClicked = false
    /**
     * Set by startAuthFlow from its action ("register" gives true). It is passed on as
     * IS_NOT_REGISTERED to the verify-code activity and in the auto-register bundle.
     */
    private var isRegisterAction = false

    /**
     * Comes from the IS_LOGIN_DIALOG_IS_OFF argument. When true, onServerEvent starts the restore
     * or register flow at once instead of asking in a yes/no dialog.
     */
    private var isLoginDialogOff = false
    private lateinit var mTextLoginButtonForSSO: TextView
    private lateinit var mTextViewSendVerificationCode: TextView
    /**
     * Snapshot of DEFAULT_REGION taken in createView. onDashboardDataErrorEvent writes it back,
     * because onAutoRegistrationEvent has already overwritten DEFAULT_REGION with the region being
     * signed into.
     */
    private lateinit var currentRegion: String
    /**
     * Read only by updateRegionInfo, which shows the other-region banner and locks the region row
     * when it is true.
     */
    private var isFromAnotherRegion: Boolean = false
    /**
     * Organisation passed in arguments. showInitialScreen shows it directly unless a register
     * action is running. onDashboardDataResponseEvent dereferences it with !! to open the card
     * template, so a register-action dashboard reply needs it set.
     */
    private var organisation: Organization? = null
    private lateinit var imm: InputMethodManager
    private lateinit var mTextLoginButton: TextView
    private lateinit var mTextRegisterButton: TextView
    private lateinit var mTextViewPrivacyPolicy: TextView
    private lateinit var mTextViewTermsOfUse: TextView
    private lateinit var mTextViewByClickNext: TextView
    private lateinit var mEditTextVerificationInput: EditText
    private lateinit var mViewVerificationInputRoot: LinearLayout
    private lateinit var mImgArrow: ImageView
    private lateinit var tvRegion: TextView
    private lateinit var layoutRegion: RelativeLayout
    private lateinit var relativeRegionInfo: RelativeLayout
    private lateinit var imgClose: ImageView
    private lateinit var tvAnotherRegion: TextView

    private lateinit var mContext: Context
    /**
     * Email passed in arguments. When present, every consentId and saved EMAIL_ID prefers it over
     * the typed text, and readArguments locks the input field.
     */
    private var emailId: String? = null
    private lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo

    /**
     * A user-check reply passed in arguments. showInitialScreen replays it through onServerEvent.
     * Its presence also makes the dialog "No" buttons restore CURRENT_REGION, notify the listener
     * and close the screen; without it those buttons only dismiss the dialog.
     */
    private var loginEmailDataResponse: LoginEmailDataResponseEvent? = null
    private lateinit var mTextAboutTheApp: TextView

    /**
     * Assigned on every organisation response. onOrganizationSelected reads it, so a list click
     * relies on the response that filled the list having arrived first, which holds because only
     * handleOrganisations shows the list.
     */
    private lateinit var mOrganisationResponseEvent: OrganisationResponseEvent
    private lateinit var ssoGoogleBtn: TextView

    private lateinit var ssoMicrosoftBtn: TextView
    /**
     * Written by the Google and Microsoft success paths just before completeSsoLogin, which reads
     * this field instead of taking the token as a parameter.
     */
    private var idToken: String? = null
    /**
     * These values and mAction, mDeviceId and mDeviceModel above are lateinit and are assigned
     * only in startAuthFlow. onTokenReceived reads them, so a token arriving before startAuthFlow
     * has run would throw UninitializedPropertyAccessException.
     */
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String

    private lateinit var mLinearListView: LinearLayout
    private lateinit var mListViewOrganizationData: ListView
    private lateinit var mInstituteLayout: LinearLayout
    private lateinit var mEmailLoginLayout: LinearLayout

    private lateinit var mSelectInstituteName: TextView

    /**
     * Built by the Utils SSO helpers for the chosen organisation. A null or empty value leaves the
     * SSO button disabled through updateSsoButton, and the button opens this value when clicked.
     */
    private var ssoLoginUrl: String? = null
    private var sourceIdp: String = ""
    private var organisationListener: OrganisationFlowListener? = null

    companion object {
        @JvmField
        var TAG: String = RegionLoginFragment::class.java.simpleName
    }

    private val prefs = PreferenceStore()
    private val dataMap = HashMap<Any?, Any?>()
    private val organisationService = OrganisationInteractor()
    private val regionInteractor = RegionRepository()
    private val dashboardRepository = DashboardInteractor()
    private val encryptionHelper = AESEncryptionHelper()
    /**
     * organisations holds the latest search result. organisationAdapterItems is the list instance
     * handed to the adapter, filled in the same order so that adapter positions index the
     * response's organizations. onErrorEvent treats an empty adapter list as "no organisation
     * shown".
     */
    private val organisations = ArrayList<Organization>()
    private val organisationAdapterItems = ArrayList<Organization>()
    private val loginService = LoginRepository()

    /**
     * Page names in the order the user reached them. The email page is at the bottom, and the list
     * and detail pages sit above it. navigateBack pops the top entry and shows the layout for the
     * new top, and the host can read the stack through getNavigationStack.
     */
    private val navigationStack: Stack<String> = Stack()
    private val emailPage = "EMAIL_PAGE"
    private val organisationListPage = "ORGANISATION_LIST_PAGE"
    private val organisationDetailPage =
        "ORGANISATION_DETAIL_PAGE"
    private val otpPage = "OTP_PAGE"
    private val stackLimit: Int = 2

    private var isFirst = true
    private var forceSso: Boolean = false
    /**
     * Abbreviation of the region currently shown; it is stored with the SSO record in
     * completeSsoLogin. setRegion does not update it, so every caller that picks a region also
     * assigns it.
     */
    private var regionAbbr = ""

    private var isProcessing = false

    /**
     * Set when a Google or Microsoft sign-in starts and cleared on a Microsoft error or on the
     * first successful dashboard reply. onDashboardDataResponseEvent acts only while it is true,
     * so dashboard replies not started by SSO here are ignored.
     */
    private var isSsoInProgress: Boolean = false

    /**
     * Builds the callback handed to OneTapSignInManager.startSignIn for Microsoft sign-in. On
     * cancel the callback only logs, on an error it shows the message, and on success it records
     * the identity provider and id token and hands over to completeSsoLogin.
     */
    private fun createAuthenticationCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onCancel() {
                Timber.tag(TAG).d("Microsoft Auth: Canceled by user")
            }

            override fun onError(exception: MsalException) {
                // The snackbar touches views, so it is shown from a coroutine on Dispatchers.Main
                // whatever thread delivers the error. Clearing isSsoInProgress here lets a later
                // dashboard reply be ignored.
                CoroutineScope(Dispatchers.Main).launch {
                    Timber.tag(TAG).d(exception.toString())
                    isSsoInProgress = false
                    Utils.showSnackBar(mCoordinatorLayout, exception.message ?: exception.toString(), true)
                }
            }

            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                // Extract the id token and complete the SSO login
                CoroutineScope(Dispatchers.IO).launch {
                    isProcessing = true
                    sourceIdp = SsoProvider.MICROSOFT.value!!
                    Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
                    UtilsNew.currentSourceIdp = sourceIdp
                    idToken = authenticationResult.account.idToken
                    completeSsoLogin(sourceIdp, authenticationResult.account.username)
                }
            }
        }
    }

    /**
     * Stores the signed-in email and marks the user as not yet registered, records the id token
     * with its expiry, region and provider in the SOS detail table, then calls autoRegisterIdp on
     * an IO coroutine. Its outcome reaches onAutoRegistrationEvent or
     * onAutoRegistrationEventError.
     */
    private fun completeSsoLogin(sourceIdp: String, email: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            isProcessing = false
            prefs.putString(
                activity,
                "EMAIL_ID",
                email
            )
            prefs.putBoolean(
                context,
                "IS_NOT_REGISTERED",
                true
            )
            // The expiry is the "exp" claim taken from the id token, so the stored record expires
            // with the token itself.
            val ssoExpiryTime = JwtKeyUtils.getJwtClaim(idToken, "exp")
            // The email is lowercased here, matching the lowercase, trimmed form used for
            // consentId and EMAIL_ID in the email flow.
            databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                "",
                idToken,
                "",
                email.lowercase(),
                "Ok",
                ssoExpiryTime,
                regionAbbr,
                UtilsNew.currentSourceIdp
            )
            // The region sent is the stored CURRENT_REGION, which was set when the region was
            // picked. After success, onAutoRegistrationEvent moves that value into DEFAULT_REGION.
            loginService.autoRegisterIdp(
                requireContext(),
                "exampleapp",
                Utils.getVersionCodeName(activity, false),
                getString(R.string.app_type),
                idToken,
                DeviceID().getDeviceId(activity),
                "Android",
                Utils.getDeviceName(),
                "Android",
                this@RegionLoginFragment,
                prefs.getString(context, "CURRENT_REGION"),
                "sso",
                sourceIdp,
            )
        }
    }

    private var region: String? = null
    private var selectedRegion: Region? = null

    /**
     * Copies optional arguments into fields. It writes to mEditTextVerificationInput and tvRegion,
     * so createView calls it only after onViewInflated has bound those views. Keys that are absent
     * leave the field defaults unchanged.
     */
    private fun readArguments() {
        if (arguments != null && requireArguments().containsKey("ORGANIZATION_MODEL")) {
            organisation = requireArguments().getParcelable<Organization>("ORGANIZATION_MODEL")!!
        }
        if (arguments != null && requireArguments().containsKey("EMAIL_ID")) {
            // A prefilled email is shown and the field disabled, so login and register use the
            // passed address. An empty value leaves the field editable.
            emailId = requireArguments().getString("EMAIL_ID")!!
            mEditTextVerificationInput.setText(emailId)

            if (mEditTextVerificationInput.text.toString().isNotEmpty()) {
                mEditTextVerificationInput.isEnabled = false
            }
        }
        arguments?.let {
            if (it.containsKey("REGION")) {
                // A REGION argument fixes the region. updateSelectedRegion looks up this
                // abbreviation, hideRegionArrow hides the picker arrow, and onClick ignores taps
                // on the region row while region is non-null.
                region = it.getString("REGION") ?: ""
            }
        }
        if (arguments != null && requireArguments().containsKey("REGION_OBJECT")) {
            // From API 33 the class-typed getParcelable overload is used; older releases only have
            // the untyped form. Both are forced non-null with !!.
            val region: Region =
                if (Build.VERSION.SDK_INT >= 33) requireArguments().getParcelable(
                    "REGION_OBJECT", Region::class.java
                )!!
                else requireArguments().getParcelable<Region>("REGION_OBJECT")!!
            // Kept so updateSelectedRegion can use this region when the stored region list is
            // restricted.
            selectedRegion = region
            region.name?.let {
                tvRegion.text = it
            }
        }

        if (arguments != null && requireArguments().containsKey("LOGIN_EMAIL_DATA_RESPONSE")) {
            loginEmailDataResponse = requireArguments().getParcelable<LoginEmailDataResponseEvent>("LOGIN_EMAIL_DATA_RESPONSE")!!
        }

        if (arguments != null && requireArguments().containsKey("IS_LOGIN_DIALOG_IS_OFF")) {
            isLoginDialogOff = requireArguments().getBoolean("IS_LOGIN_DIALOG_IS_OFF")
        }

        if (arguments != null && requireArguments().containsKey("IS_FROM_SSO_CREATE_CARD")) {
            isFromSsoCreateCard = requireArguments().getBoolean("IS_FROM_SSO_CREATE_CARD")
        }

        if (arguments != null && requireArguments().containsKey("IS_FROM_ANOTHER_REGION")) {
            isFromAnotherRegion = requireArguments().getBoolean("IS_FROM_ANOTHER_REGION")
        }

    }

    /**
     * When true, SSO URLs come from Utils.loginCreateCardSSO instead of Utils.loginSSOWithSSOUrl.
     */
    private var isFromSsoCreateCard: Boolean = false

    /**
     * Sends the user check ("email" flow) for consentId on an IO coroutine, tagged with
     * CURRENT_REGION. A reply comes back as LoginEmailDataResponseEvent to onServerEvent, and an
     * error comes back as LoginEmailDataErrorEvent to onErrorEvent.
     */
    private fun requestVerificationCode(context: Context?, clientId: String, appVersion: String, appType: String, consentId: String, encryptedDeviceId: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            loginService.checkUser(requireContext(), clientId, appVersion, appType, consentId, "email", encryptedDeviceId, this@RegionLoginFragment, prefs.getString(context, "CURRENT_REGION"))
        }
    }

    /**
     * Each of these four helpers pops the activity back stack. The error handlers post them 1500
     * ms after showing their message; the safe calls skip the pop if the fragment is detached by
     * then.
     */
    private fun popBackStackOnAuthError() { activity?.supportFragmentManager?.popBackStack() }

    private fun popBackStackOnAutoRegisterError() { activity?.supportFragmentManager?.popBackStack() }

    private fun popBackStackOnLoginError() { activity?.supportFragmentManager?.popBackStack() }

    private fun popBackStackOnOrganisationError() { activity?.supportFragmentManager?.popBackStack() }

    /**
     * Runs the organisation search tagged with CURRENT_REGION; the reply reaches
     * onOrganisationResponseEvent or onOrganisationErrorEvent.
     */
    private fun fetchOrganisations(
        context: Context?, appType: String, deviceType: String, app: String, appVersion: String, deviceModel: String,
        advancedFilters: AdvancedFilters, limit: String, offset: String, deviceMake: String,
    ) {
        organisationService.searchOrganisationsWithFilters(
            context, appType, deviceType, app, appVersion, deviceModel, advancedFilters, limit, offset, deviceMake, this@RegionLoginFragment, prefs.getString(context, "CURRENT_REGION")
        )
    }

    /**
     * Searches SSO-enabled organisations for the stored EMAIL_ID's domain, asking for the first
     * page of at most "10" results from offset "0".
     */
    private fun fetchSsoOrganisations() {
        val advancedFilters = AdvancedFilters()
        advancedFilters.setSsoEnabled(true)
        val email = prefs.getString(activity, "EMAIL_ID")
        // Splitting on "@" gives the local part at index 0 and the domain at index 1, so the
        // stored email has to contain "@" for index 1 to exist.
        advancedFilters.setDomain(Regex("@").split(email, 0).toTypedArray()[1])

        fetchOrganisations(
            activity,
            getString(R.string.app_type),
            getString(R.string.app_type),
            "exampleapp",
            Utils.getVersionCodeName(activity, false),
            Build.MODEL,
            advancedFilters,
            "10",
            "0",
            Build.MANUFACTURER
        )
    }

    /**
     * A fixed region from the arguments cannot be changed here, so its picker arrow is hidden.
     */
    private fun hideRegionArrow() { if (region != null) mImgArrow.visibility = View.GONE }

    /**
     * Picks the region to show and persists it through setRegion as CURRENT_REGION. If regions are
     * not restricted, or no REGION argument was given, it uses the stored CURRENT_REGION, or the
     * default region for the device locale's country when that is empty. Otherwise it uses the
     * passed Region object, or else looks up the REGION abbreviation and hides the arrow.
     */
    private fun updateSelectedRegion() {
        val isRestrictRegions = prefs.getBoolean(context, "USER_REGION_LIST")

        if (!isRestrictRegions || this.region.isNullOrEmpty()) {
            val currentRegionAbbr = prefs.getString(context, "CURRENT_REGION")
            val regionShortCode = if (currentRegionAbbr.isEmpty()) {
                val countryInfo = CountryInfoJson()
                val fallBackAbbr = countryInfo.getDefaultRegionShortCode(requireContext(), resources.configuration.locale.country)
                // Locale fallback: the country code is mapped to a default short code, and the
                // region row found for it supplies the abbreviation that is looked up again below.
                databaseHelperDashBoardInfo.getRegion(fallBackAbbr).abbr
            } else currentRegionAbbr

            val region = databaseHelperDashBoardInfo.getRegion(regionShortCode)
            region.name?.let { setRegion(it, region.abbr) }
            // setRegion does not update regionAbbr, so each branch assigns it separately.
            regionAbbr = region.abbr.toString()
        } else if (this.selectedRegion != null) {
            this.selectedRegion!!.name?.let { setRegion(it, this.selectedRegion!!.abbr) }
            regionAbbr = this.selectedRegion!!.abbr.toString()
        } else if (this.region == null) {
            val infoJson = CountryInfoJson()
            val regionShortCode = infoJson.getDefaultRegionShortCode(requireContext(), resources.configuration.locale.country)
            val region = databaseHelperDashBoardInfo.getRegion(regionShortCode)
            region.name?.let { setRegion(it, region.abbr) }
            regionAbbr = region.abbr.toString()
        } else {
            val region = databaseHelperDashBoardInfo.getRegion(this.region)
            mImgArrow.visibility = View.GONE
            region.name?.let { setRegion(it, region.abbr) }
            regionAbbr = region.abbr.toString()
        }
    }

    /**
     * Adds the fragment on top of fragment_container rather than replacing this one, and names the
     * back-stack entry, so Back removes it and this screen's views stay as they were. The bundle
     * also carries the title text and the region flag for the new fragment.
     */
    private fun openFragment(fragment: Fragment, fragmentName: String, bundle: Bundle, mInfo: String, isRegionThere: Boolean) {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        bundle.putString("INFO_KEY", mInfo)
        bundle.putBoolean("ARGS_IS_REGION", isRegionThere)
        fragment.arguments = bundle
        transaction.addToBackStack(fragmentName)
        transaction.add(R.id.fragment_container, fragment)
        transaction.commit()
    }

    /**
     * Only an empty field gets the hint read out as its content description; once the user has
     * typed something, the description is left alone.
     */
    private fun setHintContentDescription(context: Context?, editText: EditText?) {
        if (editText!!.text.isEmpty()) {
            val hint = getString(R.string.enter_email_hint)
            val description = getString(R.string.search_email_description)
            Utils.setContentDescriptionForHint(context, editText, hint, description)
        }
    }

    /**
     * Chooses the first screen, and the first matching case wins. A replayed user-check reply
     * hides every layout and goes straight to onServerEvent. A passed organisation is shown as a
     * one-item result unless a register action is running. A passed email plus Region object keeps
     * the email page. A passed email alone hides the form and searches its domain. Otherwise the
     * email page is shown.
     */
    private fun showInitialScreen() {
        if (loginEmailDataResponse != null) {
            mInstituteLayout.visibility = View.GONE
            mLinearListView.visibility = View.GONE
            mListViewOrganizationData.visibility = View.GONE
            mEmailLoginLayout.visibility = View.GONE
            onServerEvent(loginEmailDataResponse!!)
        } else if (organisation != null && !SessionState.getInstance()!!.isRegisterAction()) {
            val list = ArrayList<Organization>().apply { add(organisation!!) }
            handleOrganisations(list)
        } else if (!emailId.isNullOrBlank() && selectedRegion != null) {
            navigationStack.push(emailPage)
        } else if (!emailId.isNullOrBlank()) {
            mEmailLoginLayout.visibility = View.GONE
            fetchSsoOrganisations()
        } else navigationStack.push(emailPage)
    }

    /**
     * The result count decides the next step. Zero organisations sends a user check for the email.
     * More than one fills the selectable list. Exactly one shows that institute with its SSO link.
     */
    private fun handleOrganisations(organizations: ArrayList<Organization>) {
        if (organizations.isEmpty()) { // if no organisations is found.
            val clientId = "exampleapp"
            val appVersion = Utils.getVersionCodeName(activity, false)
            val appType = getString(R.string.app_type)
            // consentId prefers the passed emailId over the typed text, then lowercases and trims
            // it; typed "  AbC " becomes "abc".
            val consentId = (emailId ?: mEditTextVerificationInput.text).toString().lowercase().trim()
            val encryptedDeviceId = DeviceID().getDeviceId(activity)

            requestVerificationCode(activity, clientId, appVersion, appType, consentId, encryptedDeviceId)

        } else if (organizations.size > 1) { // if more than 1 organisation is found.
            // The list page goes on the stack so navigateBack can return to it from the detail
            // page.
            navigationStack.add(organisationListPage)

            // Clear existing data
            organisations.clear()
            organisationAdapterItems.clear()
            // Both SSO flags are set for the list case; onOrganizationSelected clears SsoRequired
            // again when a row is picked.
            SessionState.getInstance()!!.setSsoRequired(true)
            SessionState.getInstance()!!.setSsoEnabled(true)
            // Show the organization list view
            mLinearListView.visibility = View.VISIBLE
            mListViewOrganizationData.visibility = View.VISIBLE
            mInstituteLayout.visibility = View.GONE
            mEmailLoginLayout.visibility = View.GONE

            // Add all organisations to the arraylists
            organisations.addAll(organizations)
            organisationAdapterItems.clear()
            organisationAdapterItems.addAll(organisations)

            // Update the title
            val title = "${getString(R.string.select_label)} ${getString(R.string.institute_label)}"
            mSelectInstituteName.text = title

            // Create and set the adapter
            val adapter = OrganisationResultAdapter(
                requireContext(),
                organisationAdapterItems,
                "",
                this@RegionLoginFragment,
                directSelect = true
            )
            mListViewOrganizationData.adapter = adapter
        } else { // if only 1 organisation is found.
            // Position 0 is passed because the list holds the single organisation.
            ssoLoginUrl = if (isFromSsoCreateCard) Utils.loginCreateCardSSO(activity, 0, organizations, prefs)
            else Utils.loginSSOWithSSOUrl(activity, 0, organizations, prefs)
            updateSsoButton()
            // Check for force SSO
            try {
                // Reads the first card as OrgCard. An empty card list or another card type throws,
                // which is caught and logged, leaving forceSso unchanged.
                if ((organizations[0].cards[0] as OrgCard).forceSso != null || organizations[0].ssoLoginRequired != null) {
                    forceSso = (organizations[0].cards[0] as OrgCard).forceSso.toBoolean()
                }
            } catch (e: Exception) {
                Timber.tag(TAG).d(e.toString())
            }

            mLinearOtp.visibility = View.VISIBLE
            mInstituteLayout.visibility = View.VISIBLE

            mLinearListView.visibility = View.GONE
            mListViewOrganizationData.visibility = View.GONE
            mEmailLoginLayout.visibility = View.GONE

            mTextViewInstituteName.text = organizations[0].name
            // Each present part is followed by ", " except the country; city "A", no state and
            // country "C" give "A, C".
            mTextViewInstituteCity.text = (if (Utils.isNull(organizations[0].city)) ""
            else "${organizations[0].city}, ") + (if (Utils.isNull(organizations[0].state)) ""
            else "${organizations[0].state}, ") + (if (Utils.isNull(organizations[0].country)) ""
            else organizations[0].country)
        }
    }

    /**
     * position is the adapter row, which matches the index in the response's organizations because
     * the adapter list was copied from it in order. The method builds the SSO link, then shows
     * that institute as the detail page.
     */
    private fun selectOrganisation(position: Int, organisationResponseEvent: OrganisationResponseEvent) {
        ssoLoginUrl = if (isFromSsoCreateCard) Utils.loginCreateCardSSO(activity, position, organisationResponseEvent, prefs)
        else Utils.loginSSOWithSSOUrl(activity, position, organisationResponseEvent, prefs)
        updateSsoButton()
        // Here forceSso comes from the organisation's ssoLoginRequired, whereas the single-result
        // branch reads the first card's forceSso.
        forceSso = organisationResponseEvent.response.organizations[position].ssoLoginRequired.toBoolean()
        mLinearOtp.visibility = View.VISIBLE
        // Pushed on top of the list page, so navigateBack from here returns to the list.
        navigationStack.push(organisationDetailPage)
        mInstituteLayout.visibility = View.VISIBLE

        mLinearListView.visibility = View.GONE
        mListViewOrganizationData.visibility = View.GONE
        mEmailLoginLayout.visibility = View.GONE

        mTextViewInstituteName.text = organisationResponseEvent.response.organizations[position].name
        // Like the single-result branch this joins only the non-null parts.
        val selected = organisationResponseEvent.response.organizations[position]
        mTextViewInstituteCity.text = (if (Utils.isNull(selected.city)) ""
        else "${selected.city}, ") + (if (Utils.isNull(selected.state)) ""
        else "${selected.state}, ") + (if (Utils.isNull(selected.country)) ""
        else selected.country)
    }


    /**
     * Fills the links below the form. Text is appended rather than set, so the method runs once
     * per view, from createView. Each link opens its page through a click listener that disables
     * the link for one second.
     */
    private fun setUpClickableTexts() {
        val textByNext = SpannableString(getString(R.string.text_by_click_next))
        val emailLogin = SpannableString(getString(R.string.email_login_text))
        // This text view is hidden in onViewInflated, yet it is still filled and given its
        // accessibility delegate here.
        mTextViewByClickNext.append(emailLogin)
        mTextViewByClickNext.append("\n")
        mTextViewByClickNext.append(textByNext)
        mTextViewByClickNext.movementMethod = LinkMovementMethod.getInstance()
        ViewCompat.setAccessibilityDelegate(mTextViewByClickNext, ByClickNextAccessibilityDelegate())
        val terms = SpannableString(getString(R.string.about_the_app))
        // The colour span covers the whole label with SPAN_EXCLUSIVE_EXCLUSIVE, and the underline
        // span uses flag 0 over the same range.
        terms.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.colorPrimary)
            ), 0, terms.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        terms.setSpan(UnderlineSpan(), 0, terms.length, 0)
        mTextAboutTheApp.append(terms)
        mTextAboutTheApp.movementMethod = LinkMovementMethod.getInstance()
        Utils.delegateAccessibility(mTextAboutTheApp, getString(R.string.about_the_app) + getString(R.string.link_description))
        mTextAboutTheApp.setOnClickListener { view ->
            onAboutClick(view)
        }
        // Despite its name, this variable holds the privacy-policy label.
        val aboutTheAppText = SpannableString(getString(R.string.privacy_policy))
        aboutTheAppText.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.icon_color)
            ), 0, aboutTheAppText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        aboutTheAppText.setSpan(UnderlineSpan(), 0, aboutTheAppText.length, 0)
        mTextViewPrivacyPolicy.append(aboutTheAppText)
        mTextViewPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
        mTextViewPrivacyPolicy.setOnClickListener { view ->
            onPrivacyClick(view)
        }
        // Despite its name, this variable holds the terms-and-conditions label.
        val privacyPolicy = SpannableString(getString(R.string.terms_and_conditions))
        privacyPolicy.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.icon_color)
            ), 0, privacyPolicy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyPolicy.setSpan(UnderlineSpan(), 0, privacyPolicy.length, 0)
        mTextViewTermsOfUse.append(privacyPolicy)
        mTextViewTermsOfUse.movementMethod = LinkMovementMethod.getInstance()
        mTextViewTermsOfUse.setOnClickListener { view ->
            onTermsClick(view)
        }
        val sendVerificationCode = SpannableString(getString(R.string.send_verification_code))
        sendVerificationCode.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.colorPrimary)
            ), 0, sendVerificationCode.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sendVerificationCode.setSpan(
            UnderlineSpan(),
            0,
            sendVerificationCode.length,
            0
        )
        sendVerificationCode.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            sendVerificationCode.length,
            0
        )
        sendVerificationCode.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            sendVerificationCode.length,
            0
        )
        mTextViewSendVerificationCode.append(sendVerificationCode)
        mTextViewSendVerificationCode.movementMethod = LinkMovementMethod.getInstance()
        mTextViewSendVerificationCode.setOnClickListener { view ->
            onSendVerificationCodeClick(view)
        }
    }

    /**
     * Disabling the link for 1000 ms stops repeated taps from sending several user checks. The
     * request is the same one handleOrganisations sends when no organisation is found.
     */
    private fun onSendVerificationCodeClick(view: View) {
        mTextViewSendVerificationCode.isEnabled = false
        Handler().postDelayed({ this.reEnableSendCode() }, 1000)

        val clientId = "exampleapp"
        val appVersion = Utils.getVersionCodeName(activity, false)
        val appType = requireActivity().resources.getString(R.string.app_type)
        val consentId = (emailId ?: mEditTextVerificationInput.text).toString().lowercase().trim()
        val encryptedDeviceId = DeviceID().getDeviceId(activity)

        requestVerificationCode(activity, clientId, appVersion, appType, consentId, encryptedDeviceId)
    }

    private fun reEnableSendCode() { mTextViewSendVerificationCode.isEnabled = true }

    /**
     * The About, privacy and terms handlers each disable their link for 1000 ms and add the target
     * fragment over this one, titled with the link's own label.
     */
    private fun onAboutClick(view: View) {
        mTextAboutTheApp.isEnabled = false
        Handler().postDelayed({ this.reEnableAbout() }, 1000)
        val f = AboutFragment()
        val bundle = Bundle()
        val instAS = resources.getString(R.string.about_the_app)
        openFragment(f, "App Info", bundle, instAS, false)
    }

    private fun reEnableAbout() { mTextAboutTheApp.isEnabled = true }

    private fun onPrivacyClick(view: View) {
        mTextViewPrivacyPolicy.isEnabled = false
        Handler().postDelayed({ this.reEnablePrivacy() }, 1000)
        val f = InfoWebViewFragment()
        val fragmentTag = InfoWebViewFragment.TAG
        val bundle = Bundle()
        val instAS = resources.getString(R.string.privacy_policy)
        openFragment(f, fragmentTag, bundle, instAS, false)
    }

    private fun reEnablePrivacy() { mTextViewPrivacyPolicy.isEnabled = true }

    private fun onTermsClick(view: View) {
        mTextViewTermsOfUse.isEnabled = false
        Handler().postDelayed({ this.reEnableTerms() }, 1000)
        val f = InfoWebViewFragment()
        val fragmentTag = InfoWebViewFragment.TAG
        val bundle = Bundle()
        val instAS = resources.getString(R.string.terms_and_conditions)
        openFragment(f, fragmentTag, bundle, instAS, false)
    }

    private fun reEnableTerms() { mTextViewTermsOfUse.isEnabled = true }

    /**
     * Copies five fields of the user-check data into preferences. The preference store is nullable
     * in the signature but is dereferenced with !!, so callers pass prefs.
     */
    private fun saveLoginData(mLoginEmailDataResponseEvent: LoginEmailDataResponseEvent, mSharedPreferenceData: PreferenceStore?) {
        val data = mLoginEmailDataResponseEvent.checkUserDataResponse.data
        mSharedPreferenceData!!.putString(activity, "CREDENTIALS", data.credentials)
        mSharedPreferenceData.putString(activity, "CARDS", data.cards)
        mSharedPreferenceData.putString(activity, "PHOTO", data.photo)
        mSharedPreferenceData.putString(activity, "NAME", data.name)
        mSharedPreferenceData.putString(activity, "AUTH_TOKEN", data.authToken)
    }

    /**
     * Shows the region name and stores its abbreviation as CURRENT_REGION, which every later
     * request reads. A null abbreviation is stored as given.
     */
    private fun setRegion(name: String, abbr: String?) {
        tvRegion.text = name
        prefs.putString(context, "CURRENT_REGION", abbr)
        updateActionBar()
    }

    /**
     * The SSO button is enabled only for a non-empty link; for example, ssoLoginUrl "" gives a
     * disabled button at alpha 0.5.
     */
    private fun updateSsoButton() {
        val isEnabled = !ssoLoginUrl.isNullOrEmpty()
        mTextLoginButtonForSSO.isEnabled = isEnabled
        mTextLoginButtonForSSO.alpha = if (isEnabled) 1f else 0.5f
    }

    private fun initPlaceholder() {}

    /**
     * Stores the request values in fields because authentication only continues after the
     * integrity token arrives in onTokenReceived.
     */
    private fun startAuthFlow(
        mApp: String,
        mAppVersion: String,
        mAppType: String,
        mAuthToken: String,
        mAction: String,
        mDeviceId: String,
        mDeviceModel: String,
    ) {
        // Any casing of "register" counts as a registration; every other action, including
        // "restore", is tracked as a restore attempt.
        if (mAction.equals("register", ignoreCase = true)) {
            isRegisterAction = true
            AnalyticsTracker.track(AnalyticsTracker.REGISTER, "status", "attempt")
        } else {
            isRegisterAction = false
            AnalyticsTracker.track(AnalyticsTracker.RESTORE, "status", "attempt")
        }
        // The request hash is set before requestToken, so the token request that follows uses this
        // auth token.
        IntegrityTokenFetcher.setRequestHash(mAuthToken)

        this.mApp = mApp
        this.mAppVersion = mAppVersion
        this.mAppType = mAppType
        this.mAuthToken = mAuthToken
        this.mAction = mAction
        this.mDeviceId = mDeviceId
        this.mDeviceModel = mDeviceModel

        // The authentication request continues in onTokenReceived
        IntegrityTokenFetcher.requestToken(requireContext(), this@RegionLoginFragment)
    }

    /**
     * Shows the other-region banner with the name of the REGION argument's region, removes the
     * region row's background, hides the arrow and greys its text, then makes that region current.
     * It runs last in createView, so this choice overrides updateSelectedRegion.
     */
    private fun updateRegionInfo() {
        if (isFromAnotherRegion) {
            relativeRegionInfo.visibility = View.VISIBLE

            // The region's name is forced non-null with !! for the banner text.
            val regionName =
                databaseHelperDashBoardInfo.getRegion(region).name!!
            tvAnotherRegion.text = getString(R.string.another_region_message, regionName)

            layoutRegion.background = null
            mImgArrow.visibility = View.GONE
            tvRegion.setTextColor(ContextCompat.getColor(requireContext(), R.color.icon_color))
            val selectRegionData = databaseHelperDashBoardInfo.getRegion(region)
            selectRegionData.name?.let {
                setRegion(
                    it, selectRegionData.abbr
                )
            }
        } else {
            relativeRegionInfo.visibility = View.GONE
        }
    }

    /**
     * Records this fragment as the caller in Constants.callingFragment, then fetches the dashboard
     * on an IO coroutine for DEFAULT_REGION, which onAutoRegistrationEvent has just set to the
     * region being signed into.
     */
    private fun fetchDashboardData(
        context: Context,
        app: String,
        appVersion: String,
        appType: String,
        userToken: String,
        deviceToken: String,
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            Constants.callingFragment = RegionLoginFragment::class.java.simpleName
            dashboardRepository.fetchDashboard(
                context,
                app,
                appVersion,
                appType,
                userToken,
                deviceToken,
                this@RegionLoginFragment,
                prefs.getString(context, "DEFAULT_REGION")
            )
        }
    }

    /**
     * Second half of startAuthFlow. It returns silently if the fragment is no longer attached, and
     * otherwise authenticates with the stored request values, the integrity token and
     * CURRENT_REGION. The outcome reaches onAuthenticationEvent or onAuthenticationEventError.
     */
    override fun onTokenReceived(integrityToken: String) {
        val ctx = context ?: return
        val regionAbbr = prefs.getString(ctx, "CURRENT_REGION")

        loginService.authenticateUser(
            ctx,
            mApp,
            mAppVersion,
            mAppType,
            mAuthToken,
            mAction,
            mDeviceId,
            "Android",
            mDeviceModel,
            "Android",
            this@RegionLoginFragment,
            integrityToken,
            regionAbbr
        )
    }

    fun getOrganisationListener(): OrganisationFlowListener? {
        return organisationListener
    }

    fun getNavigationStack(): Stack<String> {
        return navigationStack
    }

    /**
     * Pops the top page unless only one remains, so the bottom page is never popped here, then
     * shows the layout for the new top. [email, list, detail] becomes [email, list] and shows the
     * list; [email] stays as is and shows the email form. A top that matches no page name leaves
     * visibility unchanged.
     */
    fun navigateBack() {
        Constants.activeActionEnum = ActionEnum.MULTI_REGION_LOGIN_CLICKED

        // Stack.peek throws on an empty stack, so an empty stack returns before any peek.
        if (navigationStack.isEmpty()) return

        if (navigationStack.size > 1) {
            navigationStack.pop()
        }
        if (navigationStack.peek() == organisationDetailPage) {
            mLinearListView.visibility = View.GONE
            mListViewOrganizationData.visibility = View.GONE
            mInstituteLayout.visibility = View.VISIBLE
            mEmailLoginLayout.visibility = View.GONE
        } else if (navigationStack.peek() == organisationListPage) {
            mLinearListView.visibility = View.VISIBLE
            mListViewOrganizationData.visibility = View.VISIBLE
            mInstituteLayout.visibility = View.GONE
            mEmailLoginLayout.visibility = View.GONE
        } else if (navigationStack.peek() == emailPage) {
            mLinearListView.visibility = View.GONE
            mListViewOrganizationData.visibility = View.GONE
            mInstituteLayout.visibility = View.GONE
            mEmailLoginLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Binds every lateinit view. It must run before onBaseReady, readArguments or any other method
     * touches these fields.
     */
    override fun onViewInflated(view: View?) {
        mTextViewSendVerificationCode = view!!.findViewById(R.id.send_verification_code)
        mImgArrow = view.findViewById(R.id.img_arrow)
        mLinearListView = view.findViewById(R.id.linear_list_view)
        mEmailLoginLayout = view.findViewById(R.id.email_login_layout)
        mInstituteLayout = view.findViewById(R.id.institute_layout)
        mListViewOrganizationData = view.findViewById(R.id.list_view)
        mSelectInstituteName = view.findViewById(R.id.select_institute_name)
        mLinearOtp = view.findViewById(R.id.linear_otp)
        mTextViewInstituteName = view.findViewById(R.id.institute_name)
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        mTextViewInstituteCity = view.findViewById(R.id.institute_city)
        mTextLoginButtonForSSO = view.findViewById(R.id.login_button_for_sso)
        mTextAboutTheApp = view.findViewById(R.id.about_the_app)
        layoutRegion = view.findViewById(R.id.layout_region)
        tvRegion = view.findViewById(R.id.tv_region)
        mTextLoginButton = view.findViewById(R.id.login_button)
        mTextRegisterButton = view.findViewById(R.id.register_button)
        mTextViewPrivacyPolicy = view.findViewById(R.id.privacy_policy_text)
        mTextViewTermsOfUse = view.findViewById(R.id.terms_of_use)
        mTextViewByClickNext = view.findViewById(R.id.text_by_click_next)
        mViewVerificationInputRoot = view.findViewById(R.id.view_verification_input_root)
        mEditTextVerificationInput = view.findViewById(R.id.verificationInput)
        ssoGoogleBtn = view.findViewById(R.id.sso_google_btn)
        ssoMicrosoftBtn = view.findViewById(R.id.sso_microsoft_btn)
        imgClose = view.findViewById(R.id.img_close)
        relativeRegionInfo = view.findViewById(R.id.relative_region_info)
        tvAnotherRegion = view.findViewById(R.id.tv_another_region)

        mTextViewByClickNext.visibility = View.GONE
    }

    /**
     * The order matters. The database helper and views come first, because readArguments and
     * updateSelectedRegion use them. The region is resolved before showInitialScreen, because any
     * search it starts reads CURRENT_REGION. currentRegion snapshots DEFAULT_REGION before any
     * sign-in changes it. updateRegionInfo runs last, so a REGION banner overrides the earlier
     * region choice.
     */
    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.region_login_fragment, parent, false)
        databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(requireContext().applicationContext)
        onViewInflated(view)
        onBaseReady()
        readArguments()
        updateSelectedRegion()
        updateActionBar()
        setHasOptionsMenu(true)
        showInitialScreen()
        setUpClickableTexts()
        currentRegion = prefs.getString(context, "DEFAULT_REGION")
        imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        BaseDashboardActivity.isActivityRecreating = false
        isProcessing = false
        updateRegionInfo()
        return view
    }

    /**
     * Every clickable view is routed to onClick, which tells them apart by view id.
     */
    override fun onBaseReady() {
        mTextLoginButton.setOnClickListener(this)
        mTextRegisterButton.setOnClickListener(this)
        mViewVerificationInputRoot.setOnClickListener(this)
        mTextLoginButtonForSSO.setOnClickListener(this)
        layoutRegion.setOnClickListener(this)
        ssoGoogleBtn.setOnClickListener(this)
        ssoMicrosoftBtn.setOnClickListener(this)
        mEditTextVerificationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                setHintContentDescription(activity, mEditTextVerificationInput)
            }
        })
        imgClose.setOnClickListener(this)
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar; both are dereferenced
     * with !!.
     */
    fun updateActionBar() {
        // set actionBar icons
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)

        val s = SpannableString(getString(R.string.login_title))
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = s
    }

    /**
     * Request code 33 covers both launches here, EmailVerifyCodeActivity and RegistrationActivity.
     * A cancelled result with an empty page stack reports failure and closes. With pages left,
     * nothing happens unless the global timestamp-expired flag is set: then one page is popped
     * here and navigateBack pops another, so [email, list, detail] ends at [email]. The flag is
     * then cleared.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                // Popped at once, so the listener's screen is back on show when it is told.
                requireActivity().supportFragmentManager.popBackStackImmediate()
                if (getOrganisationListener() != null) {
                    getOrganisationListener()!!.onSuccess()
                }
            } else {
                if (navigationStack.size == 0) {
                    if (getOrganisationListener() != null) {
                        getOrganisationListener()!!.onFailure()
                    }
                    requireActivity().supportFragmentManager.popBackStack()
                } else {
                    if (Constants.IS_TIME_STAMP_EXPIRED) {
                        if (navigationStack.size > 1) {
                            navigationStack.pop()
                        }
                        navigateBack()

                        Constants.IS_TIME_STAMP_EXPIRED = false
                    }
                }
            }
        }
    }

    /**
     * Kept for onServerEvent, which builds dialog strings from mContext.resources.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }


    /**
     * Only a "success" status continues; any other status is ignored here. It saves the email,
     * marks the login as email-based, and opens the code-entry activity with a timestamp, the
     * region sign-in type and whether this is a registration, using request code 33.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthenticateResponseWrapper) {
        if (authenticateEmailResponseEvent.response.status.equals("success", ignoreCase = true)) {
            prefs.putString(
                activity,
                "EMAIL_ID", emailId ?: mEditTextVerificationInput.text.toString().lowercase().trim()
            )
            prefs.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)


            val bundle = Bundle()
            bundle.putString("OTP_TIME_STAMP", DateFormats().formatToUtcPlus4Iso8601())
            bundle.putString("SIGN_IN_TYPE", SignInType.REGION_LOGIN.getType())
            bundle.putBoolean("IS_NOT_REGISTERED", isRegisterAction)
            Utils.startActivityResult(activity, EmailVerifyCodeActivity::class.java, bundle, "CLASS_TAG", TAG, 33, true)
        }
    }

    /**
     * Shows the mapped error message, then closes this screen 1500 ms later.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: LoginCredentials) {
        Handler().postDelayed({ popBackStackOnAuthError() }, 1500)
        Utils.showSnackBar(
            mCoordinatorLayout,
            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, authenticateEmailErrorEvent.errorCode, authenticateEmailErrorEvent.errorMessage),
            true
        )
    }

    /**
     * On success, CURRENT_REGION moves into DEFAULT_REGION and is cleared, and the tokens are
     * stored under keys suffixed with the region read before the clear. For example,
     * CURRENT_REGION "R1" gives DEFAULT_REGION "R1", an empty CURRENT_REGION and tokens suffixed
     * "R1". If CURRENT_REGION was empty, DEFAULT_REGION is kept and the suffix is empty. The
     * dashboard fetch then uses these tokens, and any exception is only logged.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: AutoRegisterResponseWrapper) {
        try {
            if (autoRegisterDataResponseEvent.response.status.equals("success", ignoreCase = true)) {
                Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
                prefs.putString(activity, "EMAIL_ID", emailId ?: mEditTextVerificationInput.text.toString().lowercase().trim())
                prefs.putString(activity, "SIGN_IN_TYPE", SignInType.REGION_LOGIN.getType())
                val bundle = Bundle()
                bundle.putBoolean("IS_NOT_REGISTERED", isRegisterAction)
                val currentRegionAbbr = prefs.getString(activity, "CURRENT_REGION")
                if (currentRegionAbbr.isNotEmpty()) {
                    prefs.putString(activity, "DEFAULT_REGION", currentRegionAbbr)
                    prefs.putString(activity, "CURRENT_REGION", "")
                }
                prefs.putStringWithSuffix(activity, "USER_TOKEN", autoRegisterDataResponseEvent.response.userToken, currentRegionAbbr)
                prefs.putStringWithSuffix(activity, "DEVICE_TOKEN", autoRegisterDataResponseEvent.response.deviceToken, currentRegionAbbr)
                prefs.putString(activity, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                prefs.putBoolean(activity, SharedPreferenceConstants.KEY_IS_REGISTERED, true)
                fetchDashboardData(requireContext(), "exampleapp", Utils.getVersionCodeName(
                    context, false
                ), resources.getString(R.string.app_type), autoRegisterDataResponseEvent.response.userToken, autoRegisterDataResponseEvent.response.deviceToken
                )
            }
        } catch (e: Exception) {
            Timber.tag(TAG).d(e)
        }
    }

    /**
     * Clears CURRENT_REGION so the failed region is not left current, shows the mapped message,
     * and closes the screen 1500 ms later.
     */
    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {
        Handler().postDelayed({ popBackStackOnAutoRegisterError() }, 1500)
        try {
            prefs.putString(activity, "CURRENT_REGION", "")
            Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
            Utils.showMessage(
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, autoRegisterDataErrorEvent.errorCode, autoRegisterDataErrorEvent.errorMessage),
                activity,
                true
            )
        } catch (e: Exception) {
            Timber.tag(TAG).d(e)
        }
    }

    /**
     * Handles every click by view id. The region row opens the region list only when no fixed
     * region was passed. Login and both SSO buttons first require a region shown and refuse
     * regions that already have a login.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.layout_region) {
            if (region == null) {
                val f2: Fragment = RegionListFragment(this@RegionLoginFragment)
                val tag: String = RegionListFragment.TAG
                val bundle = Bundle()
                val instAS = resources.getString(R.string.region)
                openFragment(f2, tag, bundle, instAS, false)
            }
        } else if (view.id == R.id.contactSales) {
            Utils.callBrowserOrAppByLink(context, "https://company.example/app/contact-sales")
        } else if (view.id == R.id.view_verification_input_root) {
            imm.showSoftInput(mEditTextVerificationInput, InputMethodManager.SHOW_IMPLICIT)
        } else if (view.id == R.id.login_button) {
            isRegisterClicked = false
            Utils.hideKeyboardFrom(activity, view)
            Constants.activeActionEnum = ActionEnum.MULTI_REGION_LOGIN_CLICKED
            if (tvRegion.text.toString().isEmpty()) {
                Utils.showSnackBar(mCoordinatorLayout, requireActivity().resources.getString(R.string.please_select_region), true)
            } else if (databaseHelperDashBoardInfo.getAllLoginRegionAbbr().contains(prefs.getString(activity, "CURRENT_REGION"))) {
                DialogBox(requireContext(), getString(R.string.oops_title), getString(R.string.already_logged_in_region_message), requireActivity().resources.getString(R.string.ok), object : IDialogBoxListener {
                    override fun onDialogOkPressed() {}
                    override fun onDialogCancelPressed() {}
                    override fun getInputData(input: CharSequence) {}
                    override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                })
            } else if (mEditTextVerificationInput.text.toString().isEmpty()) {
                Utils.showSnackBar(mCoordinatorLayout, getString(R.string.please_enter_email), true)
            } else if (mEditTextVerificationInput.text.toString().isNotEmpty() && !Utils.emailValidator(activity, mEditTextVerificationInput.text.toString())) {
                Utils.showSnackBar(mCoordinatorLayout, getString(R.string.please_enter_valid_email), true)
            } else if (mEditTextVerificationInput.text.toString().isNotEmpty()) {
                // The region is stored again from the name shown before searching, so the search
                // is tagged with that region.
                prefs.putString(activity, "CURRENT_REGION", databaseHelperDashBoardInfo.getRegionFromName(tvRegion.text.toString()).abbr)
                val advancedFilters = AdvancedFilters()
                advancedFilters.setSsoEnabled(true)
                val email = mEditTextVerificationInput.text.toString().lowercase().trim()
                // The domain after "@" filters the search; the emailValidator branch above has
                // already accepted the text, so the split yields a domain.
                advancedFilters.setDomain(Regex("@").split(email, 0).toTypedArray()[1])
                fetchOrganisations(
                    activity, getString(R.string.app_type), getString(R.string.app_type), "exampleapp", Utils.getVersionCodeName(
                        activity, false
                    ), Build.MODEL, advancedFilters, "10", "0", Build.MANUFACTURER
                )
            }
        } else if (view.id == R.id.login_button_for_sso) {
            try {
                // Opens the chosen organisation's SSO link outside this screen and then closes the
                // screen; failures are only logged.
                Utils.callBrowserOrAppByLink(activity, ssoLoginUrl)
                requireActivity().supportFragmentManager.popBackStack()
            } catch (e: Exception) {
                Timber.tag(TAG).d(e.toString())
            }
        } else if (view.id == R.id.register_button) {
            // Register skips the region checks and always uses the typed email rather than emailId
            // for the user check.
            isRegisterClicked = true
            Utils.hideKeyboardFrom(activity, view)
            if (mEditTextVerificationInput.text.toString().isEmpty()) {
                Utils.showSnackBar(mCoordinatorLayout, getString(R.string.please_enter_email), true)
            } else if (mEditTextVerificationInput.text.toString().isNotEmpty() && !Utils.emailValidator(activity, mEditTextVerificationInput.text.toString())) {
                Utils.showSnackBar(mCoordinatorLayout, getString(R.string.please_enter_valid_email), true)
            } else if (mEditTextVerificationInput.text.toString().isNotEmpty()) {
                val clientId = "exampleapp"
                val appVersion = Utils.getVersionCodeName(activity, false)
                val appType = getString(R.string.app_type)
                val consentId = mEditTextVerificationInput.text.toString().lowercase().trim()
                val encryptedDeviceId = DeviceID().getDeviceId(activity)
                requestVerificationCode(
                    activity, clientId, appVersion, appType, consentId, encryptedDeviceId
                )
            }
        } else if (view.id == R.id.sso_google_btn) {
            // getGoogleCredential suspends inside lifecycleScope, so the coroutine ends with the
            // view's lifecycle. A non-null pair carries the id token first and the email second; a
            // null result ends the attempt with no message.
            Utils.preventTwoClick(ssoGoogleBtn)
            if (tvRegion.text.toString().isEmpty()) {
                Utils.showSnackBar(mCoordinatorLayout, requireActivity().resources.getString(R.string.please_select_region), true)
            } else if (databaseHelperDashBoardInfo.getAllLoginRegionAbbr().contains(prefs.getString(activity, "CURRENT_REGION"))) {
                DialogBox(requireContext(), getString(R.string.oops_title), getString(R.string.already_logged_in_region_message), requireActivity().resources.getString(R.string.ok), object : IDialogBoxListener {
                    override fun onDialogOkPressed() {}
                    override fun onDialogCancelPressed() {}
                    override fun getInputData(input: CharSequence) {}
                    override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                })
            } else {
                Constants.isGoogleLoginClicked = true
                isSsoInProgress = true

                lifecycleScope.launch {
                    val authCode = OneTapSignInManager.getGoogleCredential(requireActivity())
                    if (authCode != null) {
                        Timber.tag("GoogleSignIn").d("User signed in with ID token")
                        Timber.tag("GoogleSignIn").d("User signed in with ID: ${authCode.second}")
                        isProcessing = true
                        sourceIdp = SsoProvider.GOOGLE.value!!
                        Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
                        UtilsNew.currentSourceIdp = sourceIdp
                        idToken = authCode.first as String?
                        completeSsoLogin(sourceIdp, authCode.second)
                    }
                }
            }
        } else if (view.id == R.id.sso_microsoft_btn) {
            // The Microsoft flow continues asynchronously in the callback built by
            // createAuthenticationCallback.
            Utils.preventTwoClick(ssoMicrosoftBtn)
            if (tvRegion.text.toString().isEmpty()) {
                Utils.showSnackBar(
                    mCoordinatorLayout,
                    requireActivity().resources.getString(R.string.please_select_region),
                    true
                )
            } else if (databaseHelperDashBoardInfo.getAllLoginRegionAbbr().contains(prefs.getString(activity, "CURRENT_REGION"))) {
                DialogBox(
                    requireContext(),
                    getString(R.string.oops_title),
                    getString(R.string.already_logged_in_region_message),
                    requireActivity().resources.getString(R.string.ok),
                    object : IDialogBoxListener {
                        override fun onDialogOkPressed() {}
                        override fun onDialogCancelPressed() {}

                        override fun getInputData(input: CharSequence) {}
                        override fun getListSelectData(
                            position: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization,
                        ) {
                        }
                    })
            } else {

                isSsoInProgress = true

                OneTapSignInManager.startSignIn(requireActivity(), createAuthenticationCallback())
            }
        } else if (view.id == R.id.img_close) {
            // Hides the other-region banner only; the region stays locked.
            relativeRegionInfo.visibility = View.GONE
        }
    }

    /**
     * Clears the host's menu items so this screen shows none of its own.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Unless the theme-change flag is set, it undoes onAutoRegistrationEvent by restoring
     * DEFAULT_REGION from the snapshot and clearing CURRENT_REGION. For a known error code after
     * auto-registration has set SUCCESS_DASHBOARD, it shows a toast and closes the screen;
     * otherwise it shows a snackbar. The theme flag is reset in every case.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        if (!Utils.themeChanged) {
            prefs.putString(context, "DEFAULT_REGION", currentRegion)
            prefs.putString(activity, "CURRENT_REGION", "")
            if (ErrorCodeJson.getErrorsCodeList().contains(dashboardErrorEvent.errorCode)) {
                if (prefs.getString(context, "SUCCESS_DASHBOARD").isNotEmpty()) {
                    Utils.showToastMessage(dashboardErrorEvent.errorMessage, activity, true)
                    activity?.supportFragmentManager?.popBackStack()
                } else {
                    Utils.showSnackBar(
                        mCoordinatorLayout,
                        ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage),
                        true
                    )
                }
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage),
                    true
                )
            }
        }
        Utils.themeChanged = false
    }

    /**
     * Acts only on "success" while an SSO sign-in from this screen is pending. It copies the
     * user's profile into preferences and the database, then pops this screen; for a register
     * action it also opens the card template for the passed organisation's first card.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: DashboardDataResult) {
        if (dashboardResponseEvent.response.status.equals("success", ignoreCase = true)) {
            if (isSsoInProgress) {
                isSsoInProgress = false

                if (dashboardResponseEvent.response.user?.country != null) {
                    prefs.putString(
                        context, "COUNTRY_NAME", Utils.getCountryName(dashboardResponseEvent.response.user?.country)
                    )
                } else prefs.putString(context, "COUNTRY_NAME", "")
                if (dashboardResponseEvent.response.user?.firstName != null) prefs.putString(
                    context, "USER_FIRST_NAME", dashboardResponseEvent.response.user?.firstName
                )
                if (dashboardResponseEvent.response.user?.lastName != null) prefs.putString(
                    context, "USER_LAST_NAME", dashboardResponseEvent.response.user?.lastName
                )

                prefs.putString(context, "PHONE_NUMBER", dashboardResponseEvent.response.user?.phone)
                prefs.putString(context, "EMAIL_ID_DASHBOARD", dashboardResponseEvent.response.user?.email)
                prefs.putString(context, "EMAIL_ID", dashboardResponseEvent.response.user?.email)
                // alternateEmailsList is dereferenced with !!, so this path relies on the user
                // object carrying that list.
                prefs.putList(
                    context, "ALTERNATE_EMAILS", ArrayList(dashboardResponseEvent.response.user?.alternateEmailsList!!)
                )
                // The old row for this userId is deleted on the calling thread before the insert
                // thread starts.
                databaseHelperDashBoardInfo.deleteRecordFromTable("iDeeDashboardUserInfo", dashboardResponseEvent.userId)
                DashboardUserInfoThread(dashboardResponseEvent, this).start()
                if (dashboardResponseEvent.response.user?.photo != null) {
                    prefs.putString(context, "USER_PROFILE_PHOTO", dashboardResponseEvent.response.user?.photo)
                }

                if (SessionState.getInstance()!!.isRegisterAction()) {
                    SessionState.getInstance()!!.setFlipped(false)
                    parentFragmentManager.popBackStack()

                    val bundle = Bundle()

                    UtilsNew.setFragment(
                        CardTemplateFragment(),
                        TAG,
                        requireActivity(),
                        bundle,
                        0,
                        (organisation!!.cards[0] as OrgCard).cardName,
                        (organisation!!.cards[0] as OrgCard).termsConditions,
                        organisation!!,
                    )
                } else parentFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Shows the mapped error and closes the screen after 1500 ms. The listener hears of failure
     * only if no organisation has been listed yet.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        Utils.showSnackBar(
            mCoordinatorLayout,
            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, loginEmailDataErrorEvent.errorCode, loginEmailDataErrorEvent.errorMessage),
            true
        )
        Handler().postDelayed({ this.popBackStackOnLoginError() }, 1500)
        if (organisationAdapterItems.size == 0) {
            if (getOrganisationListener() != null) getOrganisationListener()!!.onFailure()
        }
    }

    /**
     * Restricted-user codes after a login click reset the active action, set OPEN_ACCOUNT_REGIONS
     * for onResume, and close with a toast. Other restricted codes go to the device-unlink
     * utility. Any other error shows its message and closes the screen after 1500 ms.
     */
    @Subscribe
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganisationErrorEvent) {
        if (ErrorCodeJson.getRestrictedUserErrorsCodeList().contains(
                organisationErrorEvent.errorCode
            )
        ) {
            // activeActionEnum is set to MULTI_REGION_LOGIN_CLICKED by the login button and by
            // navigateBack.
            if (Constants.activeActionEnum == ActionEnum.MULTI_REGION_LOGIN_CLICKED) {
                Constants.activeActionEnum = ActionEnum.NONE
                Constants.actionEnum = ActionEnum.OPEN_ACCOUNT_REGIONS
                Utils.showToastMessage(organisationErrorEvent.errorMessage, activity, true)
                activity?.supportFragmentManager?.popBackStack()
            } else {
                Utils.unLinkDeviceFromOtherDevice(
                    activity,
                    prefs,
                    organisationErrorEvent.errorCode,
                    organisationErrorEvent.errorMessage,
                    mCoordinatorLayout
                )
            }
        } else {
            Utils.showMessage(organisationErrorEvent.errorMessage, activity, true)
            Handler().postDelayed({ popBackStackOnOrganisationError() }, 1500)
        }
    }

    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: OrganisationResponseEvent) {
        // Kept before the status check, so even a failed response replaces the stored one used by
        // onOrganizationSelected.
        mOrganisationResponseEvent = organisationResponseEvent
        if (organisationResponseEvent.response.status.equals("success", ignoreCase = true)) {
            handleOrganisations(organisationResponseEvent.response.organizations)
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.tag(TAG).d(LogType.LIFECYCLE_METHODS + " \nonPause")
    }

    /**
     * With OPEN_ACCOUNT_REGIONS pending, the loop empties the page stack: [email, list] goes
     * through navigateBack to [email], then pop to []. Both global action values are then set to
     * NONE, which also undoes navigateBack setting activeActionEnum.
     */
    override fun onResume() {
        super.onResume()
        Timber.tag(TAG).d(LogType.LIFECYCLE_METHODS + " \nonResume")
        BaseDashboardActivity.isActivityRecreating = false
        if (Constants.actionEnum == ActionEnum.OPEN_ACCOUNT_REGIONS) {
            while (!navigationStack.isEmpty()) {
                navigateBack()
                navigationStack.pop()
            }
            Constants.activeActionEnum = ActionEnum.NONE
            Constants.actionEnum = Constants.activeActionEnum
        }
    }

    /**
     * Handles the user-check reply and picks a path. For a register click, a registered user is
     * offered restore and an unregistered one is sent to RegistrationActivity with code 33. For a
     * login click, an unregistered user is offered registration, and a registered one has its data
     * saved and is restored. The confirmation dialog is skipped when isLoginDialogOff is set, and
     * for a registered login when no reply was replayed.
     */
    @Subscribe
    @SuppressLint("StringFormatInvalid")
    fun onServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        val data = loginEmailDataResponseEvent.checkUserDataResponse.data
        prefs.putString(activity, "AUTH_TOKEN", data.authToken)
        // A null, empty or literal "null" name marks the session as missing a name.
        if (data.name == null || data.name.length <= 0 || data.name.equals("null", ignoreCase = true)) {
            SessionState.getInstance()!!.setNameMissing(true)
        }
        // Only a real photo value is kept; a null, empty or literal "null" photo removes any
        // stored one.
        if (data.photo != null && data.photo.isNotEmpty() && !data.photo.equals("null", ignoreCase = true)) {
            prefs.putString(activity, "USER_PROFILE_PHOTO", data.photo)
        } else prefs.remove(activity, "USER_PROFILE_PHOTO")

        if (isRegisterClicked) {
            if (data.registered.equals("true", ignoreCase = true)) {
                if (isLoginDialogOff) {
                    startAuthFlow(
                        "exampleapp",
                        Utils.getVersionCodeName(activity, false),
                        getString(R.string.app_type),
                        data.authToken, "restore", DeviceID().getDeviceId(activity),
                        Utils.getDeviceName()
                    )

                } else {
                    val message = getString(
                        R.string.account_already_registered_message,
                        emailId ?: mEditTextVerificationInput.text.toString().lowercase().trim()
                    )

                    DialogBox(
                        requireContext(),
                        getString(R.string.oops_title),
                        message,
                        getString(R.string.yes),
                        getString(R.string.no),
                        object : IDialogBoxListener {
                            override fun onDialogOkPressed() {
                                startAuthFlow(
                                    "exampleapp",
                                    Utils.getVersionCodeName(
                                        activity, false
                                    ),
                                    activity!!.resources.getString(R.string.app_type),
                                    data.authToken,
                                    "restore",
                                    DeviceID().getDeviceId(activity),
                                    Utils.getDeviceName()
                                )
                            }

                            // Only a replayed reply makes "No" report failure, restore
                            // CURRENT_REGION from DEFAULT_REGION and close; otherwise the dialog
                            // just closes.
                            override fun onDialogCancelPressed() {
                                if (loginEmailDataResponse != null) {
                                    if (getOrganisationListener() != null) {
                                        getOrganisationListener()!!.onFailure()
                                    }
                                    prefs.putString(
                                        activity,
                                        "CURRENT_REGION",
                                        prefs.getString(activity, "DEFAULT_REGION")
                                    )
                                    activity?.supportFragmentManager?.popBackStack()
                                }
                            }

                            override fun getInputData(input: CharSequence) {}
                            override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                        })
                }
            } else {
                Utils.startActivityResult(
                    activity, RegistrationActivity::class.java, Bundle(), "EMAIL_ID_REGISTRATION",
                    emailId ?: mEditTextVerificationInput.text.toString().lowercase().trim(), 33, true
                )
            }
        } else {
            if (data.registered.equals("false", ignoreCase = true)) {
                if (!"exampleapp".equals("exampleapp", ignoreCase = true)) {
                    DialogBox(
                        requireContext(), getString(R.string.account_not_found_title), getString(R.string.login_account_does_not_exist), getString(R.string.ok),
                        object : IDialogBoxListener {
                            override fun onDialogOkPressed() {}
                            override fun onDialogCancelPressed() {}
                            override fun getInputData(input: CharSequence) {}
                            override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                        }
                    )
                } else if (isLoginDialogOff) {
                    startAuthFlow(
                        "exampleapp",
                        Utils.getVersionCodeName(activity, false),
                        getString(R.string.app_type),
                        data.authToken,
                        "register", DeviceID().getDeviceId(activity),
                        Utils.getDeviceName()
                    )
                } else {
                    val message = requireActivity().resources.getString(R.string.login_account_does_not_exist)
                    if (loginEmailDataResponse != null) {
                        // These lookups are made but their results are not used in the dialog
                        mContext.resources.getString(R.string.restore_account_in_region)
                        databaseHelperDashBoardInfo.getRegion(region).name
                        mContext.resources.getString(R.string.register_account_for_email)
                    }
                    DialogBox(
                        requireContext(),
                        "",
                        message,
                        getString(R.string.yes),
                        getString(R.string.no),
                        object : IDialogBoxListener {
                            override fun onDialogOkPressed() {
                                startAuthFlow(
                                    "exampleapp",
                                    Utils.getVersionCodeName(activity, false),
                                    activity!!.resources.getString(R.string.app_type),
                                    data.authToken,
                                    "register",
                                    DeviceID().getDeviceId(activity),
                                    Utils.getDeviceName()
                                )
                            }

                            override fun onDialogCancelPressed() {
                                if (loginEmailDataResponse != null) {
                                    if (getOrganisationListener() != null) {
                                        getOrganisationListener()!!.onFailure()
                                    }
                                    prefs.putString(
                                        activity,
                                        "CURRENT_REGION",
                                        prefs.getString(activity, "DEFAULT_REGION")
                                    )
                                    activity?.supportFragmentManager?.popBackStack()
                                }
                            }

                            override fun getInputData(input: CharSequence) {}
                            override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                        }
                    )
                }
            } else {
                // Credentials, cards, photo, name and auth token are saved before the restore
                // starts or is offered.
                saveLoginData(loginEmailDataResponseEvent, prefs)
                if (loginEmailDataResponse != null) {
                    if (isLoginDialogOff) {
                        startAuthFlow(
                            "exampleapp",
                            Utils.getVersionCodeName(activity, false),
                            getString(R.string.app_type),
                            data.authToken,
                            "restore",
                            DeviceID().getDeviceId(activity),
                            Utils.getDeviceName()
                        )
                    } else {
                        // The prompt joins the restore text, the REGION argument's region name, a
                        // space, the email text, emailId and "?".
                        val message = mContext.resources.getString(R.string.restore_account_in_region) +
                            databaseHelperDashBoardInfo.getRegion(region).name + " " +
                            mContext.resources.getString(R.string.restore_account_for_email) + emailId + "?"
                        DialogBox(
                            requireContext(),
                            "",
                            message,
                            getString(R.string.yes),
                            getString(R.string.no),
                            object : IDialogBoxListener {
                                override fun onDialogOkPressed() {
                                    startAuthFlow(
                                        "exampleapp",
                                        Utils.getVersionCodeName(activity, false),
                                        activity!!.resources.getString(R.string.app_type),
                                        data.authToken,
                                        "restore",
                                        DeviceID().getDeviceId(activity),
                                        Utils.getDeviceName()
                                    )
                                }

                                override fun onDialogCancelPressed() {
                                    if (loginEmailDataResponse != null) {
                                        if (getOrganisationListener() != null) {
                                            getOrganisationListener()!!.onFailure()
                                        }
                                        prefs.putString(
                                            activity,
                                            "CURRENT_REGION",
                                            prefs.getString(activity, "DEFAULT_REGION")
                                        )
                                        activity?.supportFragmentManager?.popBackStack()
                                    }
                                }

                                override fun getInputData(input: CharSequence) {}
                                override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                            }
                        )
                    }
                } else {
                    startAuthFlow(
                        "exampleapp",
                        Utils.getVersionCodeName(activity, false),
                        getString(R.string.app_type),
                        data.authToken,
                        "restore",
                        DeviceID().getDeviceId(activity),
                        Utils.getDeviceName()
                    )
                }
            }
        }
    }

    /**
     * Hides the arrow again for a fixed region and reapplies the action bar title after the view
     * is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideRegionArrow()
        initPlaceholder()
        updateActionBar()
    }

    /**
     * Called by RegionListFragment. It stores the picked region as current and keeps regionAbbr in
     * step, since setRegion does not update it.
     */
    override fun onRegionSelected(region: Region) {
        region.name?.let { setRegion(it, region.abbr) }
        regionAbbr = region.abbr.toString()
    }

    /**
     * Clears the SSO-required flag that the list branch set, then shows the tapped organisation
     * using the stored response.
     */
    override fun onOrganizationSelected(position: Int) {
        SessionState.getInstance()!!.setSsoRequired(false)
        selectOrganisation(position, mOrganisationResponseEvent)
    }

    /**
     * Used when the caller wants onSuccess and onFailure callbacks; the no-argument constructor
     * leaves organisationListener null.
     */
    constructor(listener: OrganisationFlowListener) : this() {
        organisationListener = listener
    }

    /**
     * Adds no overrides, so it behaves as a default AccessibilityDelegateCompat.
     */
    private class ByClickNextAccessibilityDelegate : AccessibilityDelegateCompat()

    // Stores the received dashboard user info off the main thread
    private class DashboardUserInfoThread(
        private val dashboardResponseEvent: DashboardDataResult,
        private val fragment: RegionLoginFragment,
    ) : Thread() {
        /**
         * Runs after the delete made on the calling thread and reads the fragment's database
         * helper directly, storing the user with a null second argument under the event's userId.
         */
        override fun run() {
            fragment.databaseHelperDashBoardInfo.insertUserInfo(
                dashboardResponseEvent.response.user,
                null,
                dashboardResponseEvent.userId
            )
        }
    }
}
