/*
 * Drives sign-up by email or by Google or Microsoft single sign-on. A typed email is checked
 * locally, and then its domain is searched for SSO-enabled organisations. No match leads to an
 * email check-user request, one match shows that organisation with its SSO link, and several
 * matches show a list to pick from. The check-user reply starts registration, or a restore after a
 * confirm dialog, each through an integrity token and authentication before the code screen opens
 * for request 33. SSO sign-ins auto-register, store tokens under the current region, promote it to
 * DEFAULT_REGION and fetch the dashboard, whose reply saves the user and opens the dashboard.
 */
package com.quarevex

import analytics.AnalyticsTracker
import app.region.login.RegionLoginFragment
import com.dorbedex.dorbedex.R
import app.keyexchange.JwtKeyUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import organisation.search.OrganisationErrorEvent
import organisation.search.OrganisationInteractor
import organisation.search.OrganisationResponseEvent
import com.meldeto.OrganisationResultAdapter
import com.telsanor.DashboardDataResult
import com.telsanor.DashboardErrorEvent
import com.telsanor.DashboardInteractor
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.dorbedex.dorbedex.BaseDashboardActivity
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.DataPrivacyActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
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
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.zenmedex.model.AdvancedFilters
import com.zenmedex.model.Organization
import com.zalvenor.model.Region
import com.utilities.AESEncryptionHelper
import com.utilities.AccessibilityRolesEnum
import com.utilities.CountryInfoJson
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.LocaleEnum
import com.utilities.SignInType
import com.utilities.Utils
import com.utilities.UtilsNew
import region.RegionListFragment
import region.RegionRepository
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import app.prefs.PreferenceStore
import timber.log.Timber
import app.about.AboutFragment
import app.about.InfoWebViewFragment

/**
 * Implements the email field's text and key listeners, click handling, organisation selection,
 * region selection and the integrity-token callback. Its internal fields are shared with the
 * nested helper classes at the end of the class.
 */
class RegisterEmailFragment : BaseFragment(), TextWatcher, View.OnKeyListener, View.OnClickListener,
    OrganisationResultAdapter.OrganisationClickListener, RegionListFragment.RegionSelectListener,
    IntegrityTokenFetcher.TokenListener {

    /**
     * The latest organisation reply. onOrganizationSelected reads the tapped organisation from it
     * and dereferences it with !!, which is safe only after a reply has arrived.
     */
    private var organisationResponse: OrganisationResponseEvent? = null
    private var emailVerifyText: EditText? = null
    private var textViewNextButton: TextView? = null
    private var textViewTermsOfUse: TextView? = null
    private var textViewByClickNext: TextView? = null
    private var linearId123Logo: LinearLayout? = null
    private var linearOtp: LinearLayout? = null
    private var inputMethodManager: InputMethodManager? = null
    private var textAboutTheApp: TextView? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var layoutEmailVerifyTextRoot: LinearLayout? = null
    private var textViewNoPasswordRequiredNote: TextView? = null
    private var listViewOrganizationData: ListView? = null
    private var textViewSendVerificationCode: TextView? = null
    private var instituteLayout: LinearLayout? = null
    private var emailLoginLayout: LinearLayout? = null
    private var textViewInstituteName: TextView? = null
    private var textViewInstituteCity: TextView? = null
    private var linearListView: LinearLayout? = null
    private var textSelectInstituteName: TextView? = null
    /**
     * Set from the organisation reply or from a list selection. The SSO button and
     * updateSsoButtonState read it, so neither may run before one of those assignments.
     */
    private lateinit var ssoUrl: String
    private var textLoginButtonForSso: TextView? = null
    /**
     * True when the shown organisation requires SSO, which hides the OTP section.
     */
    private var ssoLoginRequired = false
    /**
     * Request code of the one-tap sign-in result handled in onActivityResult.
     */
    private val signInRequestCode = 2
    /**
     * Set to false when the one-tap dialog is closed, and never set back to true in this class.
     */
    private var showOneTap = true
    /**
     * List given to the adapter for several organisations. It is refilled with a straight copy of
     * organisations, so adapter positions match the reply's order.
     */
    private val filteredOrganisations = ArrayList<Organization>()
    internal val organisations = ArrayList<Organization>()
    /**
     * The login, organisation, dashboard and preference helpers are created again in createView,
     * replacing these initial instances.
     */
    internal var loginHelper: LoginRepository? = LoginRepository()
    private var organisationHelper: OrganisationInteractor? = OrganisationInteractor()
    private var dashboardHelper: DashboardInteractor? = DashboardInteractor()
    internal var sharedPrefs: PreferenceStore? = PreferenceStore()
    private var tvPrivacyClickHere: TextView? = null
    /**
     * Set by startRegistration. It is passed to the code screen as IS_NOT_REGISTERED, true for
     * register and false for restore.
     */
    private var isRegisterAction = false
    internal var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo? = null
    internal var tvRegion: TextView? = null
    private var layoutRegion: RelativeLayout? = null
    private var toolbar: Toolbar? = null
    private var ssoGoogleBtn: TextView? = null
    private var ssoMicrosoftBtn: TextView? = null
    private var isGoogleSignIn = false
    /**
     * Identity provider, email and region chosen for the SSO path. They feed auto-registration and
     * the SSO detail row.
     */
    internal var sourceIdp = ""
    internal var userEmail = ""
    internal var regionAbbr = ""
    internal val encryptionHelper = AESEncryptionHelper()
    internal val loginSessionHelper = RegionRepository()
    private var tvTermsRegistration: AppCompatTextView? = null
    /**
     * ID token sent to auto-registration. It holds the Google token or, on the Microsoft path, the
     * MSAL account's ID token.
     */
    internal var googleIdToken: String? = null

    /**
     * The accessibility listener is kept in a field so that onDestroyView can unregister exactly
     * this instance.
     */
    private var accessibilityManager: AccessibilityManager? = null
    private var accessibilityStateListener: AccessibilityManager.AccessibilityStateChangeListener? = null

    /**
     * Authentication inputs stored by startRegistration and read by onTokenReceived. Reading one
     * before startRegistration has set it throws.
     */
    internal lateinit var appName: String
    internal lateinit var appVersion: String
    internal lateinit var appType: String
    internal lateinit var authToken: String
    internal lateinit var action: String
    internal lateinit var deviceId: String
    internal lateinit var deviceModel: String

    /**
     * Set-up order matters. Views are bound before onBaseReady attaches listeners, and
     * showSavedRegion runs before setupAccessibility, which reads the region text into the region
     * row's spoken label. The helpers and the preference store are created again here.
     */
    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(R.layout.register_email_fragment, container, false)
        databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(context)
        onViewInflated(view)
        onBaseReady()
        setupActionBarTitle()
        showSavedRegion()
        setupAccessibility()
        loginHelper = LoginRepository()
        organisationHelper = OrganisationInteractor()
        sharedPrefs = PreferenceStore()
        emailVerifyText!!.setOnKeyListener(this)
        emailVerifyText!!.addTextChangedListener(this)
        Utils.setContentDescriptionForHint(activity,
            emailVerifyText,
            requireActivity().getString(R.string.opt_verify_text_hint_hidden_voice_over),
            requireActivity().getString(R.string.opt_verify_text_hint)
        )

        setupTextSpans()

        inputMethodManager =
            requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        return view
    }

    /**
     * Gives the toolbar a heading role. The region row, the sign-in buttons, the links and the
     * Next button get button roles with spoken labels. The region label joins the current region
     * name with region_select. When accessibility is on, a tap on the whole terms note opens the
     * terms screen.
     */
    private fun setupAccessibility() {
        UtilsNew.delegateAccessibility(toolbar!!,
            getString(R.string.register),
            AccessibilityRolesEnum.HEADING.getRole()
        )
        UtilsNew.delegateAccessibility(
            tvRegion!!,
            tvRegion!!.text.toString() + " " + getString(R.string.region_select),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.getName()
        )
        UtilsNew.delegateAccessibility(ssoGoogleBtn!!,
            getString(R.string.google_sign_in),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.getName()
        )
        UtilsNew.delegateAccessibility(ssoMicrosoftBtn!!,
            getString(R.string.microsoft_sign_in),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.getName()
        )
        UtilsNew.delegateAccessibility(ssoMicrosoftBtn!!,
            getString(R.string.microsoft_sign_in),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.getName()
        )
        UtilsNew.delegateAccessibility(textViewTermsOfUse!!,
            getString(R.string.end_user_license),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.getName()
        )
        UtilsNew.delegateAccessibility(textAboutTheApp!!,
            getString(R.string.about_the_app),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.getName()
        )
        UtilsNew.delegateAccessibility(tvPrivacyClickHere!!,
            getString(R.string.data_privacy_commitment),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.getName()
        )

        if (UtilsNew.isAccessibilityEnabled(requireContext())) {
            tvTermsRegistration!!.setOnClickListener { openTermsFragment() }
        } else {
            tvTermsRegistration!!.setOnClickListener(null)
        }

        UtilsNew.delegateAccessibility(textViewNextButton!!,
            getString(R.string.id123_registration_button),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.getName()
        )
    }

    /**
     * Opens the terms web view on the back stack, titled terms_and_conditions.
     */
    private fun openTermsFragment() {
        val instanceFragment = InfoWebViewFragment()
        openFragment(
            instanceFragment,
            InfoWebViewFragment.TAG,
            Bundle(),
            resources.getString(R.string.terms_and_conditions),
            false
        )
    }


    /**
     * Shows the saved CURRENT_REGION name when one is stored and non-empty. Otherwise it derives
     * the default region from the device locale's country, shows its name and saves its
     * abbreviation as CURRENT_REGION. Any exception is swallowed and leaves the label as it was.
     */
    private fun showSavedRegion() {
        try {
            val isRegionAvailable = sharedPrefs!!.containsKey("CURRENT_REGION", context)
            if (isRegionAvailable && sharedPrefs!!.getString(
                    context,
                    "CURRENT_REGION"
                ).length > 0
            ) {
                val region =
                    databaseHelperDashBoardInfo!!.getRegion(sharedPrefs!!.getString(
                        context,
                        "CURRENT_REGION"
                    ))
                tvRegion!!.text = region.name
            } else {
                tvRegion!!.text =
                    databaseHelperDashBoardInfo!!.getRegion(CountryInfoJson().getDefaultRegionShortCode(
                        requireContext(),
                        resources.configuration.locale.country
                    )).name
                sharedPrefs!!.putString(context,
                    "CURRENT_REGION",
                    databaseHelperDashBoardInfo!!.getRegion(CountryInfoJson().getDefaultRegionShortCode(
                        requireContext(),
                        resources.configuration.locale.country
                    )).abbr
                )
            }
        } catch (e: Exception) {
        }
    }

    /** To open fragment and add fragment to backstack */
    private fun openFragment(
        fragment: Fragment, fragmentName: String, bundle: Bundle,
        mInfo: String, isRegionThere: Boolean
    ) {
        val supportFragmentManager =
            requireActivity().supportFragmentManager
        val transaction =
            supportFragmentManager.beginTransaction()
        // INFO_KEY carries the screen title and ARGS_IS_REGION the region flag. Every caller in
        // this class passes false.
        bundle.putString("INFO_KEY", mInfo)
        bundle.putBoolean("ARGS_IS_REGION", isRegionThere)
        fragment.arguments = bundle

        // To store the previous fragments in back stack
        transaction.addToBackStack(fragmentName)
        // To replace the new fragment to the current container
        transaction.replace(R.id.app_main_layout, fragment)
        transaction.commit()
    }


    override fun afterTextChanged(editable: Editable) {
        updateHintDescription(activity, emailVerifyText)
    }

    /**
     * Re-applies the hint description only once the field is empty, so a screen reader announces
     * the hint again after the text is cleared.
     */
    private fun updateHintDescription(activity: Context?, editText: EditText?) {
        val text = editText!!.text
        if (text.length == 0) {
            Utils.setContentDescriptionForHint(activity,
                editText,
                requireContext().getString(R.string.opt_verify_text_hint_hidden_voice_over),
                requireContext().getString(R.string.opt_verify_text_hint)
            )
        }
    }

    override fun beforeTextChanged(
        sequence: CharSequence, start: Int,
        count: Int, after: Int
    ) {

    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Binds the views, hides the no-password note, underlines the privacy link and removes the
     * logo from accessibility. It registers an accessibility state listener that rebuilds the
     * terms span and its tap behaviour whenever accessibility is switched on or off, and applies
     * both once now. onDestroyView removes the listener.
     */
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        textViewNextButton = view!!.findViewById(R.id.next_button)
        textViewTermsOfUse = view.findViewById(R.id.terms_of_use)
        emailVerifyText = view.findViewById(R.id.email_verify_text)
        textViewByClickNext = view.findViewById(R.id.text_by_click_next)
        textAboutTheApp = view.findViewById(R.id.about_the_app)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        layoutEmailVerifyTextRoot =
            view.findViewById(R.id.layout_email_verify_text_root)
        textViewNoPasswordRequiredNote =
            view.findViewById(R.id.no_password_required_note)
        textViewNoPasswordRequiredNote!!.visibility = View.GONE
        tvPrivacyClickHere = view.findViewById(R.id.tv_privacy_click_here)
        tvPrivacyClickHere!!.paintFlags =
            tvPrivacyClickHere!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        textLoginButtonForSso = view.findViewById(R.id.login_button_for_sso)
        listViewOrganizationData =
            view.findViewById(R.id.list_view_organization_data)
        textViewSendVerificationCode =
            view.findViewById(R.id.send_verification_code)
        instituteLayout = view.findViewById(R.id.institute_layout)
        emailLoginLayout = view.findViewById(R.id.email_login_layout)
        textViewInstituteName = view.findViewById(R.id.institute_name)
        textViewInstituteCity = view.findViewById(R.id.institute_city)
        linearListView = view.findViewById(R.id.linear_list_view)
        textSelectInstituteName =
            view.findViewById(R.id.select_institute_name)
        linearOtp = view.findViewById(R.id.linear_otp)
        linearId123Logo = view.findViewById(R.id.layout_id123_logo)
        linearId123Logo!!.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        tvRegion = view.findViewById(R.id.tv_region)
        layoutRegion = view.findViewById(R.id.layout_region)
        ssoGoogleBtn = view.findViewById(R.id.sso_google_btn)
        ssoMicrosoftBtn = view.findViewById(R.id.sso_microsoft_btn)
        tvTermsRegistration = view.findViewById(R.id.register_note)

        accessibilityManager =
            requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        accessibilityStateListener = AccessibilityManager.AccessibilityStateChangeListener { enabled ->
            if (isAdded) {
                setupTermsSpan()
                setTermsClickable(enabled)
            }
        }
        accessibilityManager!!.addAccessibilityStateChangeListener(accessibilityStateListener!!)
        if (isAdded) {
            setupTermsSpan()
            setTermsClickable(UtilsNew.isAccessibilityEnabled(requireContext()))
        }
    }

    /**
     * With accessibility on, a tap anywhere on the note opens the terms. With it off, only the
     * clickable span does.
     */
    private fun setTermsClickable(enabled: Boolean) {
        if (enabled) {
            tvTermsRegistration!!.setOnClickListener {
                openTermsFragment()
            }
        } else {
            tvTermsRegistration!!.setOnClickListener(null)
        }
    }

    /**
     * Makes the terms phrase inside register_note a blue, underlined link that opens the terms
     * screen. The phrase is found case-insensitively; for example, a phrase at index 20 with
     * length 18 gives a span from 20 to 38. For languages outside the listed set, the phrase is
     * empty, start and end stay 0, and the span covers no text.
     */
    private fun setupTermsSpan() {
        val clickSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                openFragment(InfoWebViewFragment(),
                    InfoWebViewFragment.TAG,
                    Bundle(),
                    resources.getString(R.string.terms_and_conditions),
                    false
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(requireContext(), R.color.e_blue_color)
                ds.isUnderlineText = true
            }
        }

        val fullText = getString(R.string.register_note)

        val language = resources.configuration.locale.language
        val locale = LocaleEnum.from(language)

        val clickablePart = when (locale) {
            LocaleEnum.ENGLISH,
            LocaleEnum.ARABIC,
            LocaleEnum.FRENCH,
            LocaleEnum.SPANISH,
            LocaleEnum.GERMAN,
            LocaleEnum.ITALIAN,
            LocaleEnum.PORTUGUESE -> {
                getString(R.string.terms_and_conditions_not_amp)
            }

            else -> ""
        }
        var start = 0
        var end = 0
        if (clickablePart.isNotEmpty()) {
            start = fullText.indexOf(clickablePart, ignoreCase = true)
            end = start + clickablePart.length
        }
        val spannable = SpannableString(fullText)
        spannable.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvTermsRegistration!!.text = spannable
        tvTermsRegistration!!.movementMethod = LinkMovementMethod.getInstance()
        UtilsNew.delegateAccessibility(
            tvTermsRegistration!!,
            spannable.toString(),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.name
        )
    }

    /**
     * Attaches this fragment as the click listener of the seven views handled in onClick.
     * onViewInflated must run first.
     */
    override fun onBaseReady() {
        textViewNextButton!!.setOnClickListener(this)
        layoutEmailVerifyTextRoot!!.setOnClickListener(this)
        tvPrivacyClickHere!!.setOnClickListener(this)
        textLoginButtonForSso!!.setOnClickListener(this)
        layoutRegion!!.setOnClickListener(this)
        ssoGoogleBtn!!.setOnClickListener(this)
        ssoMicrosoftBtn!!.setOnClickListener(this)
    }

    /**
     * Enter on key-down runs the same path as the Next button. Returning false lets the field
     * process the key as well.
     */
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN) when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> onNextClick(view)
        }
        return false
    }

    /**
     * This method is called when the next button is tapped or enter is pressed.
     * The email is validated on the client side and once
     * validation passed we search the organisations of its domain,
     * on error it will show a snackbar with error message */
    private fun onNextClick(view: View) {
        /*Hide keyboard*/
        Utils.hideKeyboardFrom(activity, view)
        /*Email is blank*/
        if (emailVerifyText!!.text.toString().length == 0) {
            /*Show error snack bar*/
            Utils.showSnackBar(coordinatorLayout,
                requireActivity().resources.getString(R.string.doctor_email_not_valid),
                true
            )
            // Focus returns to the empty field and the keyboard opens.
            emailVerifyText!!.requestFocus()
            UtilsNew.showKeyboard(this, emailVerifyText!!)
            /*Email is not valid*/
        } else if (emailVerifyText!!.text.toString().length > 0 &&
            !Utils.emailValidator(
                activity,
                emailVerifyText!!.text.toString().lowercase().trim()
            )
        ) {
            /*Show snack bar error*/
            Utils.showSnackBar(coordinatorLayout,
                requireActivity().resources.getString(R.string.valid_email_address),
                true
            )
            // After 3000 ms, the field sends a focus event for accessibility services.
            Handler().postDelayed({
                emailVerifyText!!.sendAccessibilityEvent(
                    AccessibilityEvent.TYPE_VIEW_FOCUSED
                )
            }, 3000)
            /*Valid email it's not blank*/
        } else if (emailVerifyText!!.text.toString().length > 0) {
            // Only SSO-enabled organisations are requested, filtered by the email's domain.
            val filters = AdvancedFilters()
            filters.setSsoEnabled(true)
            // The lowercased, trimmed email is split on "@" and index 1 is taken, so name@domain
            // gives domain.
            val domain = emailVerifyText!!.text.toString().lowercase().trim().split("@".toRegex())
                .toTypedArray()
            filters.setDomain(domain[1])
            // Requests the first page of 10 results from offset 0. The reply comes back as
            // OrganisationResponseEvent or OrganisationErrorEvent.
            sendOrganisationRequest(
                activity,
                requireActivity().resources.getString(R.string.app_type),
                requireActivity().resources.getString(R.string.app_type),
                "YOUR_APP_ID",
                Utils.getVersionCodeName(activity, false),
                Build.MODEL,
                filters,
                "10",
                "0",
                Build.MANUFACTURER
            )
        }
    }

    /** Organisation list request*/
    internal fun sendOrganisationRequest(
        context: Context?, appType: String, deviceType: String, app: String,
        appVersion: String, deviceModel: String, advancedFilters: AdvancedFilters, limit: String,
        offset: String, deviceMake: String
    ) {
        // Passes this fragment as the reply listener and the stored CURRENT_REGION as the region.
        organisationHelper!!.searchOrganisationsWithFilters(context,
            appType,
            deviceType,
            app,
            appVersion,
            deviceModel,
            advancedFilters,
            limit,
            offset,
            deviceMake,
            this,
            sharedPrefs!!.getString(
                context,
                "CURRENT_REGION"
            )
        )
    }

    /** Once user clicks the on sso button we will open
     * the browser and user will get redirect to sso login screen  */
    override fun onClick(view: View) {

        when (view.id) {
            R.id.tv_privacy_click_here -> requireActivity().startActivity(
                Intent(
                    activity,
                    DataPrivacyActivity::class.java
                )
            )
            R.id.next_button -> onNextClick(view)
            R.id.layout_email_verify_text_root -> inputMethodManager!!.showSoftInput(
                emailVerifyText,
                InputMethodManager.SHOW_IMPLICIT
            )
            // Opens the SSO link outside the app and finishes the host activity. ssoUrl must
            // already be set, which happens once an organisation is shown.
            R.id.login_button_for_sso -> {
                Utils.callBrowserOrAppByLink(activity, ssoUrl)

                activity?.finish()
            }

            // Opens the region picker with this fragment as the listener. The choice comes back
            // through onRegionSelected.
            R.id.layout_region -> {
                openFragment(RegionListFragment(this),
                    RegionListFragment.TAG,
                    Bundle(),
                    resources.getString(R.string.region),
                    false
                )
            }

            // Google sign-in runs in a lifecycle coroutine. getGoogleCredential returns a pair
            // whose first item is kept as the ID token and whose second item is kept as the email,
            // or it returns null when the user cancels. A credential marks the session as a Google
            // login and starts auto-registration.
            R.id.sso_google_btn -> {
                Utils.preventTwoClick(ssoGoogleBtn)
                lifecycleScope.launch {
                    val credential = OneTapSignInManager.getGoogleCredential(requireActivity())
                    if (credential != null) {
                        Timber.tag("GoogleSignIn")
                            .d("User signed in with ID token")
                        Timber.tag("GoogleSignIn")
                            .d("User signed in with ID: " + credential.second)
                        BaseDashboardActivity.setGoogleLogin(true)

                        sourceIdp = SsoProvider.GOOGLE.getValue()!!
                        UtilsNew.setCurrentSourceIdp(sourceIdp)
                        googleIdToken = credential.first as String?
                        userEmail = credential.second
                        loginWithSsoFromEmail(sourceIdp, userEmail)
                    } else {
                        Timber.tag("GoogleSignIn").d("GoogleSignIn: User cancelled sign-in")
                    }
                }
            }

            // Microsoft sign-in reports back through the callback built by
            // createMicrosoftAuthCallback.
            R.id.sso_microsoft_btn -> {
                Utils.preventTwoClick(ssoMicrosoftBtn)
                OneTapSignInManager.startSignIn(
                    requireActivity(),
                    createMicrosoftAuthCallback()
                )
            }
        }
    }

    /**
     * Handles the one-tap result for request code 2. A closed dialog turns off showOneTap so it is
     * not offered again. A queued session passes the code screen's OK (request 33) on to the caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only this activity is passed to Utils.setResultActivity. Any other result code, or a
            // session that is not queued, leaves the screen as it is.
            33 -> if (resultCode == Activity.RESULT_OK && SessionState.getInstance()?.isQueued() == true) {
                Utils.setResultActivity(activity)
            }
            signInRequestCode -> when (resultCode) {
                Activity.RESULT_OK -> {
                    try {
                        // Reads the one-tap credential from the result intent. Its Google ID token
                        // and its id, used as the email, feed the same auto-registration as the
                        // button path.
                        val credential = (OneTapSignInManager.oneTapClient
                            .getSignInCredentialFromIntent(data))
                        isGoogleSignIn = true
                        sourceIdp = SsoProvider.GOOGLE.getValue()!!
                        UtilsNew.setCurrentSourceIdp(sourceIdp)
                        googleIdToken = credential.googleIdToken
                        userEmail = credential.id
                        loginWithSsoFromEmail(sourceIdp, userEmail)

                    } catch (e: ApiException) {
                        when (e.statusCode) {
                            CommonStatusCodes.CANCELED -> {
                                Timber.tag(logTag).d("One-tap dialog was closed.")
                                showOneTap = false
                            }

                            CommonStatusCodes.NETWORK_ERROR -> Timber.tag(logTag)
                                .d("One-tap encountered a network error.")

                            else -> Timber.tag(logTag)
                                .d("Couldn't get credential from result. (${e.localizedMessage})")
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the MSAL callback. Cancel and error are only logged. Success copies the account into
     * this fragment and starts auto-registration.
     */
    private fun createMicrosoftAuthCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onCancel() {
                Timber.tag(logTag).d("Microsoft Auth: Cancelled")
            }

            override fun onError(exception: MsalException) {
                // Errors are logged through a new main-thread coroutine scope, and nothing is
                // shown to the user.
                CoroutineScope(Dispatchers.Main).launch {
                    Timber.tag(logTag).d("Microsoft Auth: Error " + exception.message)
                }
            }

            /**
             * MsalSuccessCoroutine.invoke is called directly on the callback's thread, not
             * launched in a coroutine.
             */
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                MsalSuccessCoroutine(this@RegisterEmailFragment, authenticationResult).invoke()
            }
        }
    }

    /**
     * Saves the SSO email as EMAIL_ID and marks the login as from email and not yet registered. It
     * then calls autoRegisterIdp with the stored ID token, the current region, type "sso" and the
     * identity provider. googleIdToken must be set first, which both sign-in paths do. The reply
     * arrives in onAutoRegistrationEvent or onAutoRegistrationEventError.
     */
    internal fun loginWithSsoFromEmail(sourceIdp: String, emailId: String) {
        try {
            // Reset here, so the flag is false whenever auto-registration starts, even after the
            // one-tap result and Microsoft paths set it to true.
            isGoogleSignIn = false
            sharedPrefs!!.putString(activity, "EMAIL_ID", emailId)

            sharedPrefs!!.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)

            sharedPrefs!!.putBoolean(context, "IS_NOT_REGISTERED", true)
            loginHelper!!.autoRegisterIdp(requireContext(),
                "YOUR_APP_ID",
                Utils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                googleIdToken,
                DeviceID().getDeviceId(activity),
                "Android",
                Utils.getDeviceName(),
                "Android",
                this,
                sharedPrefs!!.getString(
                    context,
                    "CURRENT_REGION"
                ),
                "sso",
                sourceIdp
            )

        } catch (e: Exception) {
            Timber.tag(logTag).d(e)
        }
    }

    /**
     * Email login request
     */

    private fun sendLoginRequest(
        context: Context?,
        appName: String,
        mAppVersion: String,
        mAppType: String,
        identifier: String,
        deviceId: String
    ) {
        // Sends the check-user request for the email with identifier type "email" and the stored
        // region. The reply arrives in onServerEvent or onErrorEvent. It is used when the domain
        // has no SSO organisation and by the send-code link.
        loginHelper!!.checkUser(requireContext(),
            appName,
            mAppVersion,
            mAppType,
            identifier,
            "email",
            deviceId,
            this,
            sharedPrefs!!
                .getString(context, "CURRENT_REGION")
        )
    }

    /**
     * Saves the auth token, then starts the registration of a new user
     * or offers to restore an already registered account */
    @SuppressLint("StringFormatInvalid")
    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        // The token is stored before the branch, so both the register path and the restore path
        // find it under AUTH_TOKEN.
        sharedPrefs!!.putString(activity,
            "AUTH_TOKEN",
            loginEmailDataResponseEvent.getCheckUserDataResponse().getData().authToken
        )
        /*Not registered*/if (loginEmailDataResponseEvent.getCheckUserDataResponse().getData().registered
                .equals("false", ignoreCase = true)
        ) {
            // An unregistered user (registered equal to "false" in any case) is registered at
            // once. Every other value goes to the restore dialog.
            saveLoginData(loginEmailDataResponseEvent, sharedPrefs)
            /*Register user*/
            startRegistration(
                "YOUR_APP_ID",
                Utils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.getCheckUserDataResponse().getData().authToken,
                "register",
                DeviceID().getDeviceId(activity),
                Utils.getDeviceName()
            )

            /*Restore register with existing mobile*/
        } else {
            // A registered email asks first. Only OK saves the login data and starts the restore;
            // Cancel leaves the user on this screen.
            DialogBox(requireContext(), requireActivity().resources.getString(
                R.string.oops_title),
                requireActivity().resources.getString(
                    R.string.os_version_older_try_other_id,
                    emailVerifyText!!.text.toString()
                ),
                requireActivity().resources.getString(R.string.restore_account_button_text),
                requireActivity().resources.getString(R.string.text_ok_cancel),
                object : IDialogBoxListener {
                    override fun onDialogOkPressed() {
                        saveLoginData(loginEmailDataResponseEvent, sharedPrefs)
                        startRegistration(
                            "YOUR_APP_ID",
                            Utils.getVersionCodeName(activity, false),
                            requireActivity().resources.getString(R.string.app_type),
                            loginEmailDataResponseEvent.getCheckUserDataResponse().getData().authToken,
                            "restore",
                            DeviceID().getDeviceId(activity),
                            Utils.getDeviceName()
                        )
                    }

                    override fun onDialogCancelPressed() {
                    }

                    override fun getInputData(input: CharSequence) {
                    }

                    override fun getListSelectData(
                        selectedPosition: Int,
                        selectData: String,
                        selectDataUrl: String, organization: Organization
                    ) {
                    }
                })
        }
    }

    /**
     * Records the action for the code screen's IS_NOT_REGISTERED extra, logs an attempt event and
     * clears SUCCESS_DASHBOARD. It then stores all inputs in the lateinit fields and requests an
     * integrity token bound to the auth token. The fields must be set before requestToken, because
     * onTokenReceived reads them when the token arrives.
     */
    private fun startRegistration(
        appName: String,
        appVersion: String,
        appType: String,
        authToken: String,
        action: String,
        deviceId: String,
        deviceModel: String
    ) {
        if (action.equals("register", ignoreCase = true)) {
            isRegisterAction = true
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_REGISTER, "status", "attempt")
        } else {
            isRegisterAction = false
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_RESTORE, "status", "attempt")
        }

        // The SUCCESS_DASHBOARD reset runs on a background coroutine and is not awaited before the
        // token request.
        lifecycleScope.launch(Dispatchers.Default) {
            sharedPrefs!!.putString(activity, "SUCCESS_DASHBOARD", "")
        }
        IntegrityTokenFetcher.setRequestHash(authToken)
        this.appName = appName
        this.appVersion = appVersion
        this.appType = appType
        this.authToken = authToken
        this.action = action
        this.deviceId = deviceId
        this.deviceModel = deviceModel
        IntegrityTokenFetcher.requestToken(requireContext(), this)
    }

    /**
     * Sends the authentication request with the stored inputs, the new integrity token and the
     * current region. The reply arrives in onAuthenticationEvent or onAuthenticationEventError. An
     * unset lateinit field throws here and is logged.
     */
    override fun onTokenReceived(integrityToken: String) {
        try {
            loginHelper!!.authenticateUser(
                requireContext(),
                appName,
                appVersion,
                appType,
                authToken,
                action,
                deviceId,
                "Android",
                deviceModel,
                "Android",
                this,
                integrityToken,
                sharedPrefs!!.getString(
                    requireContext(),
                    "CURRENT_REGION"
                )
            )
        } catch (e: Exception) {
            Timber.tag(logTag).d(e)
        }
    }

    /**
     * On a successful dashboard reply, copies the user's country name, names, phone, email,
     * alternate emails and photo URL into preferences, replaces the user's database row, and opens
     * DashboardNativeActivity while finishing this one. A non-success status does nothing.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: DashboardDataResult) {
        if (dashboardResponseEvent.dashboardData.status.equals("success", ignoreCase = true)) {
            // When SessionState reports isWatermarked and a current region is set, that region
            // becomes DEFAULT_REGION and CURRENT_REGION is emptied. On the auto-registration path,
            // CURRENT_REGION is already empty by the time this runs.
            if (SessionState.getInstance()!!.isWatermarked() &&
                sharedPrefs!!.getString(context, "CURRENT_REGION").length > 0
            ) {
                sharedPrefs!!.putString(context,
                    "DEFAULT_REGION",
                    sharedPrefs!!.getString(context, "CURRENT_REGION")
                )
                sharedPrefs!!.putString(context, "CURRENT_REGION", "")
            }
            if (dashboardResponseEvent.dashboardData.user?.country != null) {
                sharedPrefs!!.putString(context, "COUNTRY_NAME",
                    Utils.getCountryName(dashboardResponseEvent.dashboardData.user?.country)
                )

            } else {
                sharedPrefs!!.putString(context, "COUNTRY_NAME", "")
            }
            if (dashboardResponseEvent.dashboardData.user?.firstName != null) {
                sharedPrefs!!.putString(context, "USER_FIRST_NAME",
                    dashboardResponseEvent.dashboardData.user?.firstName
                )
            }
            if (dashboardResponseEvent.dashboardData.user?.lastName != null) {
                sharedPrefs!!.putString(context, "USER_LAST_NAME",
                    dashboardResponseEvent.dashboardData.user?.lastName
                )
            }
            sharedPrefs!!.putString(context, "PHONE_NUMBER", dashboardResponseEvent.dashboardData.user?.phone)
            sharedPrefs!!.putString(context, "EMAIL_ID_DASHBOARD",
                dashboardResponseEvent.dashboardData.user?.email
            )

            sharedPrefs!!.putString(context, "EMAIL_ID", dashboardResponseEvent.dashboardData.user?.email)
            // Alternate emails are stored as a list copy. The results screen's email chooser reads
            // the same key as its fallback.
            sharedPrefs!!.putList(context,
                "ALTERNATE_EMAILS",
                ArrayList(dashboardResponseEvent.dashboardData.user?.alternateEmailsList!!)
            )

            // The old row for this request id is deleted before UserPhotoSaveThread inserts the
            // new one on its own thread.
            databaseHelperDashBoardInfo!!.deleteRecordFromTable("iDeeDashboardUserInfo",
                dashboardResponseEvent.requestId
            )
            val dashboardSyncThread =
                UserPhotoSaveThread(dashboardResponseEvent, this)
            dashboardSyncThread.start()
            if (dashboardResponseEvent.dashboardData.user?.photo != null) {
                sharedPrefs!!.putString(context,
                    "USER_PROFILE_PHOTO",
                    dashboardResponseEvent.dashboardData.user?.photo
                )
            }
            val bundle = Bundle()
            // The dashboard starts without waiting for the photo thread, which keeps running on
            // its own.
            Utils.startActivityFinish(requireActivity(),
                DashboardNativeActivity::class.java,
                bundle,
                true
            )
        }
    }

    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        Utils.showSnackBar(coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            activity, loginEmailDataErrorEvent.errorCode, loginEmailDataErrorEvent.errorMessage
        ), true)
    }

    /**
     * Listed error codes unlink the device only after a dashboard has loaded once
     * (SUCCESS_DASHBOARD non-empty). Before that, and for unlisted codes, the mapped error is
     * shown in a snackbar.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        when (ErrorCodeJson.getErrorsCodeList().contains(dashboardErrorEvent.errorCode)) {
            true -> {
                if (sharedPrefs!!.getString(context, "SUCCESS_DASHBOARD").length > 0) {
                    Utils.unLinkDeviceFromOtherDevice(context,
                        sharedPrefs!!,
                        dashboardErrorEvent.errorCode,
                        dashboardErrorEvent.errorMessage,
                        coordinatorLayout
                    )
                } else {
                    Utils.showSnackBar(coordinatorLayout,
                        ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                            context, dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage
                        ),
                        true
                    )
                }
            }

            false -> {
                Utils.showSnackBar(coordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        context, dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage
                    ),
                    true
                )
            }
        }
    }

    /**
     * Once the auto registration succeeds the SSO details and the
     * user and device tokens are stored and the dashboard is fetched
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: AutoRegisterResponseWrapper) {
        try {
            if (autoRegisterDataResponseEvent.response.status
                    .equals("success", ignoreCase = true)
            ) {

                // The expiry is read from the exp claim of the stored ID token.
                val googleJwtTokenExpiration =
                    JwtKeyUtils.getJwtClaim(googleIdToken, "exp")

                // The SSO detail row uses the region chosen on this screen (regionAbbr) when it is
                // set, and CURRENT_REGION otherwise.
                databaseHelperDashBoardInfo!!.insertIntoSOSDetailTable(
                    "",
                    googleIdToken,
                    "",
                    userEmail.lowercase(),
                    "OK",
                    googleJwtTokenExpiration,
                    regionAbbr.ifEmpty { sharedPrefs!!.getString(context, "CURRENT_REGION") },
                    UtilsNew.getCurrentSourceIdp()

                )

                // The tokens are stored with the current region as the key suffix. They must be
                // written before CURRENT_REGION is moved to DEFAULT_REGION and emptied below.
                sharedPrefs!!.putStringWithSuffix(
                    activity,
                    "USER_TOKEN",
                    autoRegisterDataResponseEvent.response.userToken,
                    sharedPrefs!!.getString(context, "CURRENT_REGION")
                )
                sharedPrefs!!.putStringWithSuffix(
                    activity,
                    "DEVICE_TOKEN",
                    autoRegisterDataResponseEvent.response.deviceToken,
                    sharedPrefs!!.getString(context, "CURRENT_REGION")
                )
                // SUCCESS_DASHBOARD marks a completed registration. The error handlers check it to
                // choose between unlinking the device and showing a message.
                sharedPrefs!!.putString(
                    activity,
                    "SUCCESS_DASHBOARD",
                    "SUCCESS_DASHBOARD"
                )
                sharedPrefs!!.putBoolean(activity, SharedPreferenceConstants.KEY_IS_REGISTERED, true)
                // The current region becomes the default and is then cleared, so fetchDashboard
                // below, which reads DEFAULT_REGION, uses it.
                if (sharedPrefs!!.getString(
                        context,
                        "CURRENT_REGION"
                    ).length > 0
                ) {
                    sharedPrefs!!.putString(
                        context,
                        "DEFAULT_REGION",
                        sharedPrefs!!.getString(context, "CURRENT_REGION")
                    )
                    sharedPrefs!!.putString(
                        context,
                        "CURRENT_REGION",
                        ""
                    )
                }
                // Fetches the dashboard with the new user and device tokens. The reply arrives in
                // onDashboardDataResponseEvent.
                registerDevice(
                    requireContext(),
                    "YOUR_APP_ID",
                    Utils.getVersionCodeName(
                        context,
                        false
                    ),
                    resources.getString(R.string.app_type),
                    autoRegisterDataResponseEvent.response.userToken,
                    autoRegisterDataResponseEvent.response.deviceToken
                )


            }
        } catch (e: Exception) {
            Timber.tag(RegionLoginFragment.TAG).d(e)
        }
    }


    /**
     * Shows the auto-registration error text mapped from its code. Exceptions are logged.
     */
    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {
        try {
            Utils.showMessage(
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity, autoRegisterDataErrorEvent.errorCode,
                    autoRegisterDataErrorEvent.errorMessage
                ), activity, true
            )
        } catch (e: Exception) {
            Timber.tag(RegionLoginFragment.TAG).d(e)
        }
    }

    /**
     * On success, saves the typed email, trimmed and lowercased, and opens EmailVerifyCodeActivity
     * for request 33 with IS_NOT_REGISTERED taken from isRegisterAction and IS_FROM_DEEP_LINKING
     * set to false. onActivityResult forwards the OK result.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthenticateResponseWrapper) {
        if (authenticateEmailResponseEvent.response.status.equals("success", ignoreCase = true)) {
            sharedPrefs!!.putString(activity,
                "EMAIL_ID",
                emailVerifyText!!.text.toString().lowercase().trim())
            val bundle = Bundle()
            bundle.putString("OTP_TIME_STAMP",
                DateFormats().formatToUtcPlus4Iso8601()
            )
            bundle.putString("SIGN_IN_TYPE", SignInType.REGISTER.getType())
            Utils.startActivityResultBoolean(activity,
                EmailVerifyCodeActivity::class.java,
                bundle,
                "IS_NOT_REGISTERED",
                isRegisterAction,
                "IS_FROM_DEEP_LINKING",
                false,
                33,
                true
            )
        }
    }

    /**
     * Shows the authentication error text mapped from its code.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: LoginCredentials) {
        Utils.showSnackBar(coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            activity, authenticateEmailErrorEvent.errorCode, authenticateEmailErrorEvent.errorMessage
        ), true)
    }

    /**
     * Stores the reply for later list taps, then branches on how many SSO-enabled organisations
     * the domain has. With 0, the email check-user request starts. With more than 1, the list is
     * shown. With exactly 1, that organisation is shown with its SSO link. A non-success status
     * changes nothing on screen.
     */
    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: OrganisationResponseEvent) {
        organisationResponse = organisationResponseEvent
        if (organisationResponseEvent.response.status.equals("success", ignoreCase = true)) {
            if (organisationResponseEvent.response.organizations.size == 0) {
                sendLoginRequest(
                    activity,
                    "YOUR_APP_ID",
                    Utils.getVersionCodeName(activity, false),
                    requireActivity().resources.getString(R.string.app_type),
                    emailVerifyText!!.text.toString().lowercase().trim(),
                    DeviceID().getDeviceId(activity)
                )
            } else if (organisationResponseEvent.response.organizations.size > 1) {
                // Several organisations: the list replaces the institute and email panels.
                // filteredOrganisations gets a copy of the reply for the adapter, which uses this
                // fragment as its click listener.
                organisations.clear()
                filteredOrganisations.clear()
                SessionState.getInstance()!!.setExported(true)
                linearListView!!.visibility = View.VISIBLE
                listViewOrganizationData!!.visibility = View.VISIBLE
                instituteLayout!!.visibility = View.GONE
                emailLoginLayout!!.visibility = View.GONE
                organisations.addAll(organisationResponseEvent.response.organizations)
                filteredOrganisations.clear()
                filteredOrganisations.addAll(organisations)
                val organisationListCount =
                    requireActivity().resources.getString(R.string.organisation) + " " + requireActivity().resources.getString(
                        R.string.records
                    )
                textSelectInstituteName!!.text = organisationListCount
                val organisationResultAdapter = OrganisationResultAdapter(
                    requireContext(),
                    filteredOrganisations, "",
                    this
                )
                listViewOrganizationData!!.adapter = organisationResultAdapter
            } else {
                // One organisation: the SSO URL for index 0 enables the SSO button, or dims it
                // when the URL is empty. The OTP section is hidden when SSO login is required
                // ("true" in any case) and shown otherwise.
                ssoUrl =
                    Utils.loginSSOWithSSOUrl(activity, 0, organisationResponseEvent,
                        sharedPrefs!!
                    )
                updateSsoButtonState()
                ssoLoginRequired =
                    organisationResponseEvent.response.organizations[0].ssoLoginRequired.toBoolean()
                if (ssoLoginRequired) {
                    linearOtp!!.visibility = View.GONE
                } else {
                    linearOtp!!.visibility = View.VISIBLE
                }
                instituteLayout!!.visibility = View.VISIBLE
                linearListView!!.visibility = View.GONE
                listViewOrganizationData!!.visibility = View.GONE
                emailLoginLayout!!.visibility = View.GONE
                textViewInstituteName!!.text =
                    organisationResponseEvent.response.organizations[0].name
                // The location line joins city, state and country with ", ".
                textViewInstituteCity!!.text =
                    organisationResponseEvent.response.organizations[0].city + ", " +
                            organisationResponseEvent.response.organizations[0].state + ", " +
                            organisationResponseEvent.response.organizations[0].country
            }
        }
    }

    /**
     * The adapter reports the tapped position, which indexes the stored reply. This works because
     * filteredOrganisations is a straight copy in the same order.
     */
    override fun onOrganizationSelected(position: Int) {
        applySelectedOrganisation(position, organisationResponse!!)
    }

    /**
     * Runs the same display steps as the single-organisation case, for the organisation at
     * position.
     */
    private fun applySelectedOrganisation(
        position: Int,
        organisationResponseEvent: OrganisationResponseEvent
    ) {
        ssoUrl =
            Utils.loginSSOWithSSOUrl(activity, position, organisationResponseEvent, sharedPrefs!!)
        updateSsoButtonState()
        ssoLoginRequired =
            organisationResponseEvent.response.organizations[position].ssoLoginRequired.toBoolean()
        if (ssoLoginRequired) {
            linearOtp!!.visibility = View.GONE
        } else {
            linearOtp!!.visibility = View.VISIBLE
        }
        instituteLayout!!.visibility = View.VISIBLE
        linearListView!!.visibility = View.GONE
        listViewOrganizationData!!.visibility = View.GONE
        emailLoginLayout!!.visibility = View.GONE
        textViewInstituteName!!.text =
            organisationResponseEvent.response.organizations[position].name
        textViewInstituteCity!!.text =
            organisationResponseEvent.response.organizations[position].city + ", " +
                    organisationResponseEvent.response.organizations[position].state + ", " +
                    organisationResponseEvent.response.organizations[position].country
    }

    /**
     * Restricted-user codes unlink the device once a dashboard has loaded (SUCCESS_DASHBOARD
     * non-empty). Every other case shows the server's message.
     */
    @Subscribe
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganisationErrorEvent) {
        if (ErrorCodeJson.getRestrictedUserErrorsCodeList()
                .contains(organisationErrorEvent.errorCode)
        ) {
            if (sharedPrefs!!.getString(activity, "SUCCESS_DASHBOARD").length > 0) {
                Utils.unLinkDeviceFromOtherDevice(activity,
                    sharedPrefs!!,
                    organisationErrorEvent.errorCode,
                    organisationErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                Utils.showMessage(organisationErrorEvent.errorMessage, activity, true)
            }
        } else {
            Utils.showMessage(organisationErrorEvent.errorMessage, activity, true)
        }
    }

    /**
     * Copies the credentials, cards, photo, name and auth token from the check-user reply into
     * preferences. Both the register path and the restore path call it before startRegistration.
     */
    private fun saveLoginData(
        mLoginEmailDataResponseEvent: LoginEmailDataResponseEvent,
        mSharedPreferenceData: PreferenceStore?
    ) {
        mLoginEmailDataResponseEvent.getCheckUserDataResponse().getData().let {
            mSharedPreferenceData!!.putString(activity, "CREDENTIALS", it.credentials)
            mSharedPreferenceData.putString(activity, "CARDS", it.cards)
            mSharedPreferenceData.putString(activity, "PHOTO", it.photo)
            mSharedPreferenceData.putString(activity, "NAME", it.name)
            mSharedPreferenceData.putString(activity, "AUTH_TOKEN", it.authToken)
        }
    }

    /**
     * ssoUrl must already be assigned, and both callers assign it just before this call. An empty
     * URL disables the SSO button and dims it to half opacity.
     */
    private fun updateSsoButtonState() {
        val hasUrl = ssoUrl.isNotEmpty()
        textLoginButtonForSso!!.isEnabled = hasUrl
        textLoginButtonForSso!!.alpha = if (hasUrl) 1.0f else 0.5f
    }

    /**
     * Requests the dashboard with the new tokens and the stored DEFAULT_REGION, passing this
     * fragment as the listener.
     */
    private fun registerDevice(
        context: Context,
        appId: String,
        appVersionCode: String,
        appType: String,
        userToken: String?,
        deviceToken: String?
    ) {
        dashboardHelper!!.fetchDashboard(context,
            appId,
            appVersionCode,
            appType,
            userToken,
            deviceToken,
            this,
            sharedPrefs!!.getString(
                context,
                "DEFAULT_REGION"
            )
        )
    }

    private fun setupActionBarTitle() {
        val actionBarTitle = requireActivity().resources.getString(R.string.register)
        setupToolbarTitle(actionBarTitle)
    }

    /**
     * Shows the title in bold with Up enabled and marks the toolbar as an accessibility heading.
     * It needs an AppCompatActivity with a support action bar and a bound toolbar.
     */
    private fun setupToolbarTitle(mTitle: String) {
        val supportActionBar = (activity as AppCompatActivity?)!!
            .supportActionBar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!
            .supportActionBar!!.setDisplayShowHomeEnabled(true)

        val spannable = SpannableString(mTitle)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = spannable
        ViewCompat.setAccessibilityHeading(toolbar!!, true)
    }

    /**
     * Builds the static texts once per view: the note, the 'by clicking next' text, and the terms,
     * about and send-code links. Each of the three links disables itself for 1000 ms after a tap,
     * which blocks repeated taps during that time. The send-code link starts the email check-user
     * request directly, without the domain search.
     */
    private fun setupTextSpans() {
        val spannableStringNoPassword = SpannableString(getString(R.string.no_password_required))
        val spannableStringNoteSelect = SpannableString(getString(R.string.note))

        textViewNoPasswordRequiredNote!!.append(spannableStringNoteSelect)
        textViewNoPasswordRequiredNote!!.append("\n")
        textViewNoPasswordRequiredNote!!.append(spannableStringNoPassword)
        textViewNoPasswordRequiredNote!!.movementMethod = LinkMovementMethod.getInstance()
        ViewCompat.setAccessibilityDelegate(textViewNoPasswordRequiredNote!!, noPasswordNoteAccessibility())

        val spannableStringRegistration = SpannableString(getString(R.string.by_clicking_next))
        val spannableStringNext = SpannableString(getString(R.string.next_text))

        textViewByClickNext!!.append(spannableStringNext)
        textViewByClickNext!!.append(" ")
        textViewByClickNext!!.append(spannableStringRegistration)
        textViewByClickNext!!.append("\n")
        textViewByClickNext!!.append(getString(R.string.for_existing_user))
        textViewByClickNext!!.movementMethod = LinkMovementMethod.getInstance()

        ViewCompat.setAccessibilityDelegate(textViewByClickNext!!, byClickNextAccessibility())

        val fullPrivacyText = getString(R.string.your_data_is_safe_with_us)
        val spannableStringPrivacy = SpannableString(fullPrivacyText)

        spannableStringPrivacy.setSpan(ForegroundColorSpan(resources.getColor(R.color.e_blue_color)),  0, spannableStringPrivacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val termsText = getString(R.string.end_user_license)
        val spannableStringTermsText = SpannableString(termsText)
        spannableStringTermsText.setSpan(ForegroundColorSpan(resources.getColor(R.color.e_blue_color)),  0, spannableStringTermsText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringTermsText.setSpan(UnderlineSpan(), 0, spannableStringTermsText.length, 0)
        textViewTermsOfUse!!.append(spannableStringTermsText)
        textViewTermsOfUse!!.movementMethod = LinkMovementMethod.getInstance()
        textViewTermsOfUse!!.setOnClickListener {
            textViewTermsOfUse!!.isEnabled = false
            Handler().postDelayed({ textViewTermsOfUse!!.isEnabled = true }, 1000)
            openFragment(InfoWebViewFragment(),
                        InfoWebViewFragment.TAG,
                        Bundle(),
                        resources.getString(R.string.end_user_license),
                        false)
        }

        val aboutAppText = getString(R.string.about_the_app)
        val spannableStringAboutAppText = SpannableString(aboutAppText)
        spannableStringAboutAppText.setSpan(ForegroundColorSpan(resources.getColor(R.color.f_blue_color)),  0, spannableStringAboutAppText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringAboutAppText.setSpan(UnderlineSpan(), 0, spannableStringAboutAppText.length, 0)
        textAboutTheApp!!.append(spannableStringAboutAppText)
        textAboutTheApp!!.movementMethod = LinkMovementMethod.getInstance()
        textAboutTheApp!!.setOnClickListener {
            textAboutTheApp!!.isEnabled = false
            Handler().postDelayed({ textAboutTheApp!!.isEnabled = true }, 1000)
            openFragment(AboutFragment(),
            "App Info",
            Bundle(),
            resources.getString(R.string.about_the_app),
            false)
        }

        val sendOtpTextStyle = getString(R.string.registration_new_send_otp_style)
        val spannableStringSendOtpTextStyle = SpannableString(sendOtpTextStyle)
        spannableStringSendOtpTextStyle.setSpan(ForegroundColorSpan(resources.getColor(R.color.f_blue_color)),  0, spannableStringSendOtpTextStyle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringSendOtpTextStyle.setSpan(UnderlineSpan(), 0, spannableStringSendOtpTextStyle.length, 0)
        spannableStringSendOtpTextStyle.setSpan(StyleSpan(Typeface.BOLD),  0, spannableStringSendOtpTextStyle.length, 0)
        spannableStringSendOtpTextStyle.setSpan(StyleSpan(Typeface.BOLD),  0, spannableStringSendOtpTextStyle.length, 0)
        textViewSendVerificationCode!!.append(spannableStringSendOtpTextStyle)
        textViewSendVerificationCode!!.movementMethod = LinkMovementMethod.getInstance()
        textViewSendVerificationCode!!.setOnClickListener {
            textViewSendVerificationCode!!.isEnabled = false
            Handler().postDelayed({ textViewSendVerificationCode!!.isEnabled = true }, 1000)
            sendLoginRequest(activity,
                "YOUR_APP_ID",
                Utils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                emailVerifyText!!.text.toString().lowercase().trim(),
                DeviceID().getDeviceId(activity))
        }

    }

    /**
     * Both helpers return a delegate with no overrides, which keeps the default accessibility
     * behaviour.
     */
    private fun noPasswordNoteAccessibility(): AccessibilityDelegateCompat {
        return object : AccessibilityDelegateCompat() {}
    }

    private fun byClickNextAccessibility(): AccessibilityDelegateCompat {
        return object : AccessibilityDelegateCompat() {}
    }

    /**
     * logTag is the Timber tag used throughout the class, and tag exposes it to the nested
     * classes.
     */
    companion object {
        private var logTag = "RegisterEmailAddress"
        val tag: String
            get() = logTag
    }

    /**
     * Stores the region picked in RegionListFragment as both CURRENT_REGION and DEFAULT_REGION,
     * and keeps its abbreviation for the SSO detail row. It then moves accessibility focus back to
     * the region row, and focus on the row is requested again after 1000 ms from two separate
     * posts.
     */
    override fun onRegionSelected(region: Region) {
        tvRegion!!.text = region.name
        sharedPrefs!!.putString(context, "CURRENT_REGION", region.abbr)
        sharedPrefs!!.putString(context, "DEFAULT_REGION", region.abbr)
        regionAbbr = region.abbr.toString()
        layoutRegion!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        tvRegion!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)

        layoutRegion!!.postDelayed({
            layoutRegion!!.requestFocus()
        }, 1000)

        tvRegion!!.postDelayed({
            layoutRegion!!.requestFocus()
        }, 1000)
    }

    /**
     * Removing CURRENT_REGION means the next instance falls back to the locale's default region in
     * showSavedRegion.
     */
    override fun onDestroy() {
        sharedPrefs!!.remove(context, "CURRENT_REGION")
        super.onDestroy()
    }

    /**
     * The accessibility listener updates this view, so it is removed together with the view.
     */
    override fun onDestroyView() {
        accessibilityStateListener?.let { accessibilityManager?.removeAccessibilityStateChangeListener(it) }
        accessibilityStateListener = null
        super.onDestroyView()
    }

    /**
     * Sets the host to neither clickable nor long-clickable whenever an accessibility event is
     * populated for it.
     */
    class NonClickableAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            host.setClickable(false)
            host.setLongClickable(false)
        }
    }

    class NonClickableLongPressAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            host.setClickable(false)
            host.setLongClickable(false)
        }
    }


    /**
     * Copies a successful Microsoft sign-in into the fragment: the provider value, the account,
     * its ID token and its username as the email. It then starts auto-registration. Any exception
     * is logged.
     */
    private class MsalSuccessCoroutine(
        private val activity: RegisterEmailFragment,
        private val authenticationResult: IAuthenticationResult
    ) {
        fun invoke() {
            try {
                Timber.tag(tag).d("Microsoft Auth: Success")

                activity.sourceIdp = SsoProvider.MICROSOFT.getValue()!!
                UtilsNew.setCurrentSourceIdp(activity.sourceIdp)
                activity.isGoogleSignIn = true
                val account = authenticationResult.account
                OneTapSignInManager.currentAccount = account
                activity.googleIdToken = account.idToken  // Microsoft uses idToken
                activity.userEmail = account.username  // Microsoft uses username as email

                activity.loginWithSsoFromEmail(activity.sourceIdp, activity.userEmail)
            } catch (e: Exception) {
                Timber.tag(tag).e(e,"Microsoft Auth: Error in success callback")
            }
        }

    }

    /**
     * Logs an MSAL error. A client exception whose message contains "already signed in" (any case)
     * stops after the first log line. A service exception gets an extra log line with its
     * localized message.
     */
    private class MsalErrorLoggingCoroutine(private val msalException: MsalException) {
        fun invoke() {
            try {
                Timber.tag(tag).e(msalException, "Microsoft Auth: Error")
                if (msalException is MsalClientException) {
                    val errorMessage = msalException.message!!
                    if (errorMessage.contains("already signed in", ignoreCase = true)) {
                        return
                    }
                }

                if (msalException is MsalServiceException) {
                    Timber.tag(tag).e("Microsoft Auth: Service Exception - " + msalException.localizedMessage)
                }
            } catch (e: Exception) {
                Timber.tag(tag).e(e,"Microsoft Auth: Error handling exception")
            }
        }
    }

    /**
     * Saves the dashboard user into the database on its own thread. With a photo URL, it converts
     * the image to a bitmap and then to bytes, so that download stays off the main thread; without
     * one, it stores a null photo. Both inserts carry the request id used by the delete in
     * onDashboardDataResponseEvent.
     */
    class UserPhotoSaveThread(private val dashboardData: DashboardDataResult, private val activity: RegisterEmailFragment) : Thread() {
        override fun run() {
            val requestId = dashboardData.requestId

            if (dashboardData.dashboardData.user?.photo != null) {
                activity.databaseHelperDashBoardInfo?.insertUserInfo(dashboardData.dashboardData.user, Utils.getBytes(Utils.convertImageUrlToBitmap(dashboardData.dashboardData.user?.photo)), requestId)
            } else {
                activity.databaseHelperDashBoardInfo?.insertUserInfo(dashboardData.dashboardData.user, null, requestId)
            }
        }
    }
}
