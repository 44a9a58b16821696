/*
 * Drives the screen where a user types the six-character code sent by email, for login,
 * registration, region login and account actions such as unlinking a card or device or changing an
 * alternate email. A code reaches submitOtp from typing, the Enter key, the verify button or an
 * otp query parameter in the intent's data URI. startVerifyRequest then calls VerifyUserController
 * off the main thread, and the answer returns through EventBus as a VerifySuccess or VerifyOutcome
 * event. Resending runs a chain: checkUser, onServerEvent picking an action, an integrity token
 * request, then onTokenReceived authenticating through AuthRepository or LoginRepository, whose
 * result events store a new AUTH_TOKEN. A Handler runnable timed from the OTP timestamp extra
 * navigates away when that time comes, while PreferenceStore keys such as AUTH_TOKEN,
 * CURRENT_REGION, DEFAULT_REGION and SUCCESS_DASHBOARD carry state between these handlers.
 */
package com.dorbedex.dorbedex

import analytics.FirebaseEventRegister
import analytics.UserAnalytics
import app.prefs.PreferenceStore
import app.verify.VerifyOutcome
import app.verify.VerifySuccess
import app.verify.VerifyUserController
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.telsanor.DashboardDataResult
import com.telsanor.DashboardErrorEvent
import com.telsanor.DashboardInteractor
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.AddCardFieldsFragment
import com.quarevex.CardIssuanceFragment
import com.quarevex.CreateCardAddSignatureFragment
import com.login.IntegrityTokenFetcher
import com.login.AuthenticateResponseWrapper
import com.login.LoginCredentials
import com.login.LoginEmailDataErrorEvent
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.login.SsoProvider
import com.zenmedex.model.Organization
import com.utilities.AccessibilityRolesEnum
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.CustomTypefaceSpan
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.DialogTwoButton
import com.utilities.DialogTwoButtonClickListener
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.LocaleManager
import com.utilities.OtpEditText
import com.utilities.SignInType
import com.utilities.Utils
import com.utilities.UtilsNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import profile.ui.AddAlternateEmailFragment
import profile.ui.ProfileFragment
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap

class EmailVerifyCodeActivity : BaseActivity(),
    View.OnKeyListener, TextWatcher, View.OnClickListener,
    IntegrityTokenFetcher.TokenListener {
    private lateinit var tNotReceivedCode: TextView
    private lateinit var tvResendTimer: TextView
    private lateinit var tVerifyButton: TextView
    private lateinit var textEmailVerify: TextView
    private lateinit var relativeLayoutParent: RelativeLayout
    private lateinit var mLinearLayoutParent: LinearLayout
    private lateinit var eVerifyEdit: OtpEditText
    /**
     * Assigned in setupViews and used by onIntentReceived for setSupportActionBar, so setupViews
     * has to have run before onIntentReceived.
     */
    lateinit var toolbar: Toolbar
    lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var mLayoutVerificationInputRoot: LinearLayout

    /**
     * Read from the IS_NOT_REGISTERED extra; it picks the analytics event for verify failures, the
     * dashboard and security-tip path after a verify success, and the Register/Login action label
     * for a resend.
     */
    private var mIsNotRegistered = false
    /**
     * The one navigation runnable waiting on mainHandler; it is kept so it can be removed before a
     * new one is scheduled, after a successful resend and in onDestroy.
     */
    private var pendingNavigation: Runnable? = null
    /**
     * Set by startVerifyRequest and cleared only by onVerifyEmailErrorEvent and
     * onVerifyEmailResponseEvent, so a second submit, such as the one from onResume replaying the
     * deep link, is dropped while a verify call is pending.
     */
    private var isVerifyInFlight = false

    private var isNewUser: Boolean = false
    /**
     * True only while onNewIntent writes a deep-link OTP into the field, so afterTextChanged does
     * not submit it as well; onNewIntent then calls submitOtp itself.
     */
    private var isOtpPrefilled: Boolean = false
    /**
     * When the IS_FROM_DEEP_LINKING extra is true, onIntentReceived skips the open-email-client
     * popup.
     */
    private var isFromDeepLinking: Boolean = false
    private lateinit var imm: InputMethodManager
    /**
     * Set from the TEMP_ALTERNATE_EMAIL_ADDRESS extra; when present, it replaces the stored
     * EMAIL_ID in the description text and in the resend success message.
     */
    private var mAlternateEmail: String? = null

    /**
     * Arguments saved by startAlternateEmailFlow or startRegisterFlow and read back in
     * onTokenReceived, which runs later when the integrity token arrives. These are lateinit, so
     * each one must be assigned before the branch that reads it.
     */
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mAction: ActionEnum
    private lateinit var mDeviceId: String
    private lateinit var mDeviceModel: String
    private lateinit var mUserToken: String
    private lateinit var mDeviceToken: String
    private lateinit var mValue: String

    /**
     * Chooses the repository in onTokenReceived: true means AuthRepository with DEFAULT_REGION,
     * false means LoginRepository with CURRENT_REGION.
     */
    private var isRegionLogin: Boolean = false
    /**
     * The CLASS_TAG extra naming the screen that opened this one; onServerEvent, the resend dialog
     * and the failure analytics compare it case-insensitively against fragment tags and
     * "MyDevices".
     */
    private var classTag: String = ""
    private var classTag1: String = ""
    private var app: String = ""
    private var appType: String = ""
    private var secondaryTag: String = ""
    /**
     * Raw OTP_TIME_STAMP extra; initiateTwoFactorProcess converts it to epoch millis to know when
     * the navigation runnable fires.
     */
    private var mOTPTimeStamp: String = ""
    private var time_stamp: String = ""
    /**
     * The SIGN_IN_TYPE extra, matched against SignInType values when the scheduled navigation runs
     * to choose the screen to return to.
     */
    private var signInType: String = ""

    /**
     * Bound to the main looper, so the navigation runnable always runs on the UI thread even when
     * it is scheduled from an event handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    internal lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo

    /**
     * Analytics parameter maps, one per Firebase event type; each is filled with status and cause
     * just before FirebaseEventRegister.registerEvent is called.
     */
    private val credentialEvents = HashMap<String, String>()
    private val deepLinkEvents = HashMap<String, String>()
    private val myDevicesEvents = HashMap<String, String>()
    private val pendingEvents = HashMap<String, String>()
    /**
     * Shared by the resend path: the dialog's OK handler sets action here, and the success and
     * failure handlers add status or cause and send EVENT_RESEND_CODE, so one resend's event
     * carries the action chosen when it began.
     */
    private val params = HashMap<String, String>()

    private var verifyUserController = VerifyUserController()
    internal var sharedPref = PreferenceStore()

    private var loginRepository = LoginRepository()
    private var authRepository = AuthRepository()
    private var dashboardInteractor = DashboardInteractor()

    companion object {
        private var isPaused: Boolean = false
    }

    /**
     * Wraps the base context with the stored language before anything else reads resources, so
     * every string this screen loads comes from that locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.updateResources(base, LocaleManager.getLanguage(base)))
    }

    override fun getLayoutResId(): Int = R.layout.fragment_verify

    /**
     * Runs after each edit of the OTP field. It updates the hint and padding and submits as soon
     * as exactly 6 characters are present, unless onNewIntent is filling the field, since that
     * path submits by itself.
     */
    override fun afterTextChanged(s: Editable) {
        val context = Id123Application.getInstance()!!.baseContext
        updateOtpHint(context, eVerifyEdit)
        if (eVerifyEdit.text.toString().length == 6) {
            if (!isOtpPrefilled) submitOtp()
        }
    }

    /**
     * Prepares the AuthRepository authentication used for card unlink, device unlink and
     * alternate-email actions. It stores every argument onTokenReceived needs, with a null mValue
     * becoming an empty string, then binds the request hash to mAuthToken and asks for an
     * integrity token; the answer comes back in onTokenReceived.
     */
    private fun startAlternateEmailFlow(
        mApp: String, mAppVersion: String, mAppType: String, mAuthToken: String,
        mAction: ActionEnum, mDeviceId: String, mUserToken: String, mDeviceToken: String, mValue: String?
    ) {
        // Set before the token request so onTokenReceived takes the AuthRepository branch; that
        // branch reads mUserToken, mDeviceToken and mValue, which only this method assigns.
        isRegionLogin = true
        this.mApp = mApp
        this.mAppVersion = mAppVersion
        this.mAppType = mAppType
        this.mAuthToken = mAuthToken
        this.mAction = mAction
        this.mDeviceId = mDeviceId
        this.mUserToken = mUserToken
        this.mDeviceToken = mDeviceToken
        this.mValue = mValue ?: ""
        IntegrityTokenFetcher.setRequestHash(mAuthToken)
        IntegrityTokenFetcher.requestToken(applicationContext, this)
    }

    /**
     * Prepares the LoginRepository authentication used for REGISTER and RESTORE. It sets
     * isRegionLogin to false and stores the fields that branch reads, including mDeviceModel,
     * which only this method assigns, before requesting the integrity token.
     */
    private fun startRegisterFlow(
        mApp: String, mAppVersion: String, mAppType: String, mAuthToken: String,
        mAction: ActionEnum, mDeviceId: String, mDeviceModel: String
    ) {
        isRegionLogin = false
        // The request hash is bound to the token from the check-user response, the same token
        // that the authentication call below sends.
        IntegrityTokenFetcher.setRequestHash(mAuthToken)
        this.mApp = mApp
        this.mAppVersion = mAppVersion
        this.mAppType = mAppType
        this.mAuthToken = mAuthToken
        this.mAction = mAction
        this.mDeviceId = mDeviceId
        this.mDeviceModel = mDeviceModel
        IntegrityTokenFetcher.requestToken(applicationContext, this)
    }

    /**
     * IntegrityTokenFetcher callback. It launches the authentication on the IO dispatcher within
     * lifecycleScope, so the call is cancelled if the activity is destroyed. The result returns as
     * an AuthenticateResponseWrapper or LoginCredentials event (LoginRepository) or as an
     * UnlinkResult or UnlinkErrorEvent (AuthRepository).
     */
    override fun onTokenReceived(integrityToken: String) {
        try {
            lifecycleScope.launch(Dispatchers.IO) {
                val context = this@EmailVerifyCodeActivity
                // The AuthRepository call sends the saved user and device tokens and mValue, which
                // is the card ID, device ID or alternate email chosen in onServerEvent. The
                // LoginRepository call sends the fixed "Android" values and the device model
                // instead.
                if (isRegionLogin) {
                    authRepository.authenticateUser(
                        context, mApp, mAppVersion, mAppType, mAuthToken,
                        mAction.actionName, mDeviceId, mUserToken, mDeviceToken,
                        mValue, context, integrityToken,
                        sharedPref.getSecureString(context, "DEFAULT_REGION")
                    )
                } else {
                    loginRepository.authenticateUser(
                        context, mApp, mAppVersion, mAppType, mAuthToken,
                        mAction.actionName, mDeviceId, "Android", mDeviceModel,
                        "Android", context, integrityToken,
                        sharedPref.getSecureString(context, "CURRENT_REGION")
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Copies intent extras into fields. onIntentReceived passes a new empty Bundle, so the
     * non-null branch always runs and reads from intent.extras rather than from the argument.
     */
    private fun readBundleData(bundle: Bundle?) {
        if (bundle != null) {
            try {
                // Bundle(intent.extras) throws when extras are null; the catch then sets classTag
                // from the deep-link URI instead of the extras.
                val extrasTemp = Bundle(intent.extras)
                mIsNotRegistered = extrasTemp.getBoolean("IS_NOT_REGISTERED")
                isFromDeepLinking = extrasTemp.getBoolean("IS_FROM_DEEP_LINKING")
                if (extrasTemp.getString("CLASS_TAG") != null) {
                    classTag = extrasTemp.getString("CLASS_TAG")!!
                }
                if (extrasTemp.getString("TEMP_ALTERNATE_EMAIL_ADDRESS") != null) {
                    mAlternateEmail = extrasTemp.getString("TEMP_ALTERNATE_EMAIL_ADDRESS").toString()
                }
                if (extrasTemp.getString("OTP_TIME_STAMP") != null) {
                    mOTPTimeStamp = extrasTemp.getString("OTP_TIME_STAMP")!!
                }
                // getString(...).toString() on a missing key yields the text "null", which matches
                // no SignInType, so the navigation runnable falls through to its else branch.
                signInType = extrasTemp.getString("SIGN_IN_TYPE").toString()
                Timber.tag("EmailVerifyCodeActivity").d("getBundleData: motpTimeStamp = $mOTPTimeStamp")
            } catch (e: Exception) {
                // classTag becomes "MyDevices" only when the URI's action parameter equals "Unlink
                // Device" ignoring case, since the first test is then also true; any other action
                // gives an empty tag.
                classTag = if (!Utils.getDeepLinkingDataFromUri(this, "action").equals("Unlink Card", true) &&
                    Utils.getDeepLinkingDataFromUri(this, "action").equals("Unlink Device", true)) {
                    "MyDevices"
                } else {
                    ""
                }
            }
        }
        // Kept apart from the block above so AUTH_TOKEN is still read when that block failed; if
        // extras are null, the !! throws and the empty catch leaves intentAuthToken null.
        try {
            if (intent.extras!!.containsKey("AUTH_TOKEN")) {
                intentAuthToken = intent.extras!!.getString("AUTH_TOKEN").toString()
            }
        } catch (_: Exception) { }
    }

    /**
     * Turns the OTP timestamp string into epoch millis and schedules the navigation for that
     * moment. If the conversion throws, for example on a timestamp that cannot be parsed, only a
     * debug log is written and nothing is scheduled.
     */
    private fun initiateTwoFactorProcess(timeStamp: String?) {
        try {
            val epochTime = Utils.convertStringToTimestampMillis(timeStamp)
            Timber.tag("EmailVerifyCodeActivity").d("initiateTwoFactorProcess called with timestamp: $epochTime")
            scheduleNotificationAndNavigation(epochTime)
        } catch (e: Exception) {
            Timber.tag("EmailVerifyCodeActivity").d("Exception in initiateTwoFactorProcess: $e")
        }
    }

    /**
     * Replaces any pending navigation runnable with a new one that fires at timestampMillis.
     */
    private fun scheduleNotificationAndNavigation(timestampMillis: Long) {
        try {
            val fragmentManager = supportFragmentManager
            // Only one navigation may be pending at a time
            pendingNavigation?.let { mainHandler.removeCallbacks(it) }
            // The runnable reopens LoginEmailPhoneActivity or RegistrationActivity with CLEAR_TASK
            // and CLEAR_TOP and finishes this activity. For REGION_LOGIN it sets
            // Constants.IS_TIME_STAMP_EXPIRED and goes back; any other sign-in type just goes
            // back. isStateSaved is checked first because popBackStack and back handling throw
            // IllegalStateException once state is saved.
            pendingNavigation = Runnable {
                Timber.tag("EmailVerifyCodeActivity").d("$signInType Scheduled notification and navigation")
                when (signInType) {
                    SignInType.LOGIN.type -> {
                        val intent = Intent(this, LoginEmailPhoneActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                        if (!fragmentManager.isStateSaved) fragmentManager.popBackStack()
                    }
                    SignInType.REGISTER.type -> {
                        val intent = Intent(this, RegistrationActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                        if (!fragmentManager.isStateSaved) fragmentManager.popBackStack()
                    }
                    SignInType.REGION_LOGIN.type -> {
                        Constants.IS_TIME_STAMP_EXPIRED = true
                        if (!fragmentManager.isStateSaved) onBackPressed()
                    }
                    else -> if (!fragmentManager.isStateSaved) onBackPressed()
                }
            }
            // The delay is the target minus the current UTC millis; for a target 300000 ms ahead
            // it fires in five minutes. Handler treats a negative delay as zero, so a past
            // timestamp, or the 0L passed after an E302 error, runs the runnable at once.
            mainHandler.postDelayed(pendingNavigation!!, timestampMillis - Utils.getCurrentTimeInMillisUTC())
        } catch (e: IllegalStateException) {
            Timber.tag("EmailVerifyCodeActivity").e("IllegalStateException in scheduleNotificationAndNavigation: $e")
        } catch (e: Exception) {
            Timber.tag("EmailVerifyCodeActivity").e("Exception in scheduleNotificationAndNavigation: $e")
        }
    }

    /**
     * Resends the code by repeating the check-user call off the main thread. CURRENT_REGION is
     * used when it is non-empty and DEFAULT_REGION otherwise, and the answer arrives as a
     * LoginEmailDataResponseEvent or LoginEmailDataErrorEvent.
     */
    private fun requestVerifyCode(
        context: Context, date: String?, appVersion: String?,
        appType: String?, mEmailAddress1: String?, deviceId1: String?
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            val context1 = this@EmailVerifyCodeActivity
            if (sharedPref.getSecureString(context1, "CURRENT_REGION").isNotEmpty()) {
                loginRepository.checkUser(context, date, appVersion, appType, mEmailAddress1, "email", deviceId1, context1,
                    sharedPref.getSecureString(context, "CURRENT_REGION"))
            } else {
                loginRepository.checkUser(context, date, appVersion, appType, mEmailAddress1, "email", deviceId1, context1,
                    sharedPref.getSecureString(context, "DEFAULT_REGION"))
            }
        }
    }

    /**
     * Loads dashboard data on the IO dispatcher with DEFAULT_REGION. Callers pass values by
     * position, so USER_TOKEN arrives as iPlatForm and DEVICE_TOKEN as authToken. The result comes
     * back as DashboardDataResult or DashboardErrorEvent.
     */
    private fun navigateToDashboard(
        context: Context, date: String?, signature: String?,
        iTokenType: String?, iPlatForm: String?, authToken: String?
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            val context1 = this@EmailVerifyCodeActivity
            dashboardInteractor.fetchDashboard(context, date, signature, iTokenType, iPlatForm,
                authToken, context1, sharedPref.getSecureString(context1, "DEFAULT_REGION"))
        }
    }

    /**
     * Builds a three-part message and passes index 1, the email address, for highlighting in
     * colorPrimary. The colour string comes from Integer.toHexString of the ARGB int, so
     * 0xFF1565C0 becomes "#ff1565c0". The alternate email is shown when one was passed, otherwise
     * the stored EMAIL_ID.
     */
    private fun setEmailDescription() {
        if (Utils.isNull(mAlternateEmail)) {
            Utils.doubleColorText(
                textEmailVerify, 1,
                arrayOf(
                    resources.getText(R.string.verification_code_sent_to).toString().trim() + "\n",
                    sharedPref.getSecureString(this, "EMAIL_ID"),
                    ".\n" + resources.getText(R.string.verification_code_check_email).toString().trim()
                ), "#${Integer.toHexString(resources.getColor(R.color.colorPrimary))}"
            )
        } else {
            Utils.doubleColorText(
                textEmailVerify, 1,
                arrayOf(
                    resources.getText(R.string.verification_code_sent_to).toString().trim() + "\n",
                    mAlternateEmail,
                    ".\n" + resources.getText(R.string.verification_code_check_email).toString().trim()
                ), "#${Integer.toHexString(resources.getColor(R.color.colorPrimary))}"
            )
        }
    }

    /**
     * Binds views and sets accessibility descriptions that join each label with its role, such as
     * the verify text followed by the button word, so screen readers announce the role; click
     * listeners are attached last, once every view is found.
     */
    override fun setupViews() {
        super.setupViews()
        tNotReceivedCode = findViewById(R.id.not_receive_code)
        tvResendTimer = findViewById(R.id.resend_code_timer)
        Utils.delegateAccessibility(tNotReceivedCode, "${getString(R.string.did_not_get_otp)}${getString(R.string.resend)}")

        toolbar = findViewById(R.id.toolbar)

        tVerifyButton = findViewById(R.id.verify_button)
        Utils.delegateAccessibility(tVerifyButton, "${getString(R.string.verify)}${getString(R.string.button)}")

        eVerifyEdit = findViewById(R.id.verificationInput)
        UtilsNew.delegateAccessibility(eVerifyEdit, getString(R.string.verification_code), AccessibilityRolesEnum.EDIT_BOX.role, OtpEditText::class.java.simpleName)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        textEmailVerify = findViewById(R.id.email_verify_text)
        relativeLayoutParent = findViewById(R.id.relative_email_selection_popup)
        mLinearLayoutParent = findViewById(R.id.linear_email_selection_popup)
        mLayoutVerificationInputRoot = findViewById(R.id.layout_verification_input_root)

        setClickListeners()
    }

    /**
     * Relies on setSupportActionBar having been called; otherwise supportActionBar is null and the
     * !! throws. It also marks the toolbar as an accessibility heading.
     */
    private fun setupToolbar() {
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(R.string.verification)

        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    private fun setClickListeners() {
        tVerifyButton.setOnClickListener(this)
        mLayoutVerificationInputRoot.setOnClickListener(this)
        tNotReceivedCode.setOnClickListener(this)
        eVerifyEdit.setOnClickListener(this)
    }

    /**
     * Runs the screen's setup in a fixed order: action bar, insets, intent extras, resend link,
     * listeners, description, optional email-client popup, then deep-link handling through
     * onNewIntent. Any exception stops the remaining steps and is only logged.
     */
    override fun onIntentReceived(savedInstanceState: Bundle?, fromIntent: Intent?) {
        try {
            super.onIntentReceived(savedInstanceState, fromIntent)
            setSupportActionBar(toolbar)

            // Pads the toolbar parent by the status bar height at the top and the navigation bar
            // height at the bottom, so 24 px and 48 px insets give padding (0, 24, 0, 48). The
            // insets are returned unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.toolbar_parent)) { v, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                v.setPadding(0, top, 0, bottom)
                insets
            }
            setupToolbar()

            // An empty Bundle passed only so readBundleData takes its non-null branch; the values
            // come from intent.extras.
            val bundle = Bundle()
            readBundleData(bundle)
            showNotReceivedCodeLink()

            Constants.SHOW_PASS_LOCK = false
            databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(applicationContext)
            // Listeners are attached before setEmailDescription and onNewIntent, so an OTP written
            // into the field from here on reaches afterTextChanged.
            eVerifyEdit.setOnKeyListener(this)
            eVerifyEdit.addTextChangedListener(this)

            setEmailDescription()

            // The email-client popup is skipped for deep links because the code already arrives in
            // the link; onNewIntent and onPause hide its two layouts again.
            if (!isFromDeepLinking) {
                val msg = resources.getString(R.string.open_email_client)
                val emailId = sharedPref.getSecureString(this, "EMAIL_ID")
                DialogBox(this, msg, emailId, relativeLayoutParent, mLinearLayoutParent)
            }

            toolbar.setNavigationOnClickListener { onBackPressed() }

            imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            val intent = intent
            // Handles an OTP deep link present at creation, the same way a later intent would be
            // handled.
            onNewIntent(intent)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Auth token from the AUTH_TOKEN extra. submitOtp prefers it over the stored AUTH_TOKEN, and
     * the resend success handlers set it to null after storing a fresh token.
     */
    private var intentAuthToken: String? = null

    /**
     * Left empty so the base class does nothing extra on pause and resume; this activity does its
     * own work in onPause and onResume.
     */
    override fun onBasePause() {}
    override fun onBaseResume() {}

    /**
     * Each resume replays the current intent, so an OTP link is submitted again; isVerifyInFlight
     * drops that submit while a verify call is pending. It then reschedules the timeout navigation
     * from mOTPTimeStamp.
     */
    override fun onResume() {
        super.onResume()
        val intent = intent
        onNewIntent(intent)
        Timber.tag("EmailVerifyCodeActivity").d("initiateTwoFactorProcess: mOTPTimeStamp = $mOTPTimeStamp")
        initiateTwoFactorProcess(this.mOTPTimeStamp)
    }

    override fun onBaseStart() {
        fillOtpFromDeepLink()
    }

    /**
     * Writes the otp parameter of the data URI into the field when the activity starts.
     * isOtpPrefilled is not set here, so a 6-character value is submitted through
     * afterTextChanged.
     */
    private fun fillOtpFromDeepLink() {
        try {
            val intent = intent
            intent.data
            if (intent.data != null) {
                val otp = Utils.getDeepLinkingDataFromUri(this, "otp")
                eVerifyEdit.setText(otp)
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Shows the hint only while the field is empty. Once text appears, the hint is cleared and the
     * padding is set to 8, 15, 8 and 14 converted by Utils.getDpFromPixel; the padding stays as
     * set when the field is emptied again.
     */
    private fun updateOtpHint(context: Context, editText: EditText) {
        if (editText.text.isEmpty()) {
            editText.hint = context.getString(R.string.verification_code)
        } else {
            editText.hint = ""
            editText.setPadding(
                Utils.getDpFromPixel(this, 8), Utils.getDpFromPixel(this, 15),
                Utils.getDpFromPixel(this, 8), Utils.getDpFromPixel(this, 14)
            )
        }
    }

    /**
     * Styles the whole "did not get OTP" string with colorPrimary, the loaded font when there is
     * one, and an underline, then appends it to the view's existing text instead of replacing it.
     */
    private fun showNotReceivedCodeLink() {
        val context = Id123Application.getInstance()!!
        val font: Typeface? = ResourcesCompat.getFont(context, R.font.roboto_bold)
        val spannable = SpannableString(getString(R.string.did_not_get_otp))
        spannable.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.colorPrimary)),
            0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // CustomTypefaceSpan is only built when ResourcesCompat returned a font; otherwise a null
        // span object is passed.
        spannable.setSpan(
            if (font != null) CustomTypefaceSpan("roboto_regular.ttf", font) else null,
            0, spannable.length, 0
        )
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        tNotReceivedCode.append(spannable)
    }

    /**
     * Check-user result from a resend; it picks the authentication action from the registration
     * flag, stored preferences and classTag. Branch order matters: registered=false gives
     * REGISTER; registered=true with both SUCCESS_DASHBOARD and CURRENT_REGION set gives RESTORE;
     * only after that are the classTag cases tried; anything left also gives RESTORE.
     */
    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        if (loginEmailDataResponseEvent.checkUserDataResponse.data.registered.equals("false", true)) {
            isNewUser = true
            startRegisterFlow(
                "id123", Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken,
                ActionEnum.REGISTER, DeviceID().getDeviceId(this), Utils.getDeviceName()
            )
        } else if (loginEmailDataResponseEvent.checkUserDataResponse.data.registered.equals("true", true) &&
            sharedPref.getSecureString(this, "SUCCESS_DASHBOARD").isNotEmpty() &&
            sharedPref.getSecureString(this, "CURRENT_REGION").isNotEmpty()) {
            startRegisterFlow(
                "id123", Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken,
                ActionEnum.RESTORE, DeviceID().getDeviceId(this), Utils.getDeviceName()
            )
        } else if (classTag.equals(CardIssuanceFragment.TAG, true) ||
            classTag.equals(CreateCardAddSignatureFragment.TAG, true) ||
            classTag.equals(AddCardFieldsFragment.logTag, true)) {
            startAlternateEmailFlow(
                "id123", Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken,
                ActionEnum.UNLINK_CARD, DeviceID().getDeviceId(this),
                sharedPref.getSecureString(this, "USER_TOKEN"),
                sharedPref.getSecureString(this, "DEVICE_TOKEN"),
                sharedPref.getSecureString(this, "CARD_ID")
            )
        } else if (classTag.equals(AddAlternateEmailFragment.screenName, true)) {
            startAlternateEmailFlow(
                "id123", Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken,
                ActionEnum.ADD_ALTERNATE_EMAIL, DeviceID().getDeviceId(this),
                sharedPref.getSecureString(this, "USER_TOKEN"),
                sharedPref.getSecureString(this, "DEVICE_TOKEN"),
                mAlternateEmail
            )
        } else if (classTag.equals(ProfileFragment.LOG_TAG, true)) {
            startAlternateEmailFlow(
                "id123", Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken,
                ActionEnum.UNLINK_ALTERNATE_EMAIL, DeviceID().getDeviceId(this),
                sharedPref.getSecureString(this, "USER_TOKEN"),
                sharedPref.getSecureString(this, "DEVICE_TOKEN"),
                mAlternateEmail
            )
        } else if (classTag.equals("MyDevices", true)) {
            startAlternateEmailFlow(
                "id123", Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken,
                ActionEnum.UNLINK_DEVICE, DeviceID().getDeviceId(this),
                sharedPref.getSecureString(this, "USER_TOKEN"),
                sharedPref.getSecureString(this, "DEVICE_TOKEN"),
                sharedPref.getSecureString(this, "DEVICE_ID")
            )
        } else {
            startRegisterFlow(
                "id123", Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken,
                ActionEnum.RESTORE, DeviceID().getDeviceId(this), Utils.getDeviceName()
            )
        }
    }

    /**
     * Check-user failure during a resend. For codes in ErrorCodeJson's list, a user who has
     * already reached the dashboard sees the server message and leaves the screen after 1500 ms,
     * while anyone else goes through Utils.unLinkDeviceFromOtherDevice. Other codes show a message
     * looked up from the assets error file.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        if (ErrorCodeJson.getErrorsCodeList().contains(loginEmailDataErrorEvent.errorCode)) {
            val msg = loginEmailDataErrorEvent.errorMessage
            if (sharedPref.getSecureString(this, "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.showSnackBar(coordinatorLayout, msg, true)
                Handler().postDelayed({ onBackPressed() }, 1500)
            } else {
                Utils.unLinkDeviceFromOtherDevice(
                    this, sharedPref, loginEmailDataErrorEvent.errorCode, msg, coordinatorLayout
                )
            }
        } else {
            val errorMsg = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                this, loginEmailDataErrorEvent.errorCode, loginEmailDataErrorEvent.errorMessage
            )
            Utils.showSnackBar(coordinatorLayout, errorMsg, true)
        }
    }

    /**
     * Verify failure. It clears isVerifyInFlight first so the user can submit again, then shows or
     * acts on the error and finally logs a failure event whose cause is the assets-file message.
     */
    @Subscribe
    fun onVerifyEmailErrorEvent(verifyErrorEvent: VerifyOutcome) {
        isVerifyInFlight = false
        if (ErrorCodeJson.getErrorsCodeList().contains(verifyErrorEvent.errorCode)) {
            val msg = verifyErrorEvent.errorMessage
            // In a multi-region login where the dashboard table holds exactly one row, the region
            // action is reset, the regions screen is requested through Constants.actionEnum, and
            // the screen closes with a toast; with more rows, the shared unlink handler runs
            // instead.
            if (Constants.activeActionEnum == ActionEnum.MULTI_REGION_LOGIN_CLICKED) {
                if (databaseHelperDashBoardInfo.getRowCount("iDeeDashboardUserInfo") == 1) {
                    Constants.activeActionEnum = ActionEnum.NONE
                    Constants.actionEnum = ActionEnum.OPEN_ACCOUNT_REGIONS
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    onBackPressed()
                } else {
                    Utils.unLinkDeviceFromOtherDevice(
                        this, sharedPref, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage, coordinatorLayout
                    )
                }
            } else {
                Utils.unLinkDeviceFromOtherDevice(
                    this, sharedPref, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage, coordinatorLayout
                )
            }
        } else {
            val errorCode = verifyErrorEvent.errorCode
            // Codes other than E302, E303 and E304 get the assets-file message. These three show
            // the server's own message, and E302 also runs the timeout navigation 1200 ms later;
            // with a target of 0 the runnable fires as soon as it is posted.
            if (!errorCode.equals("E302", true) && !errorCode.equals("E303", true) &&
                !errorCode.equals("E304", true)) {
                val errorMsg = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
                )
                Utils.showSnackBar(coordinatorLayout, errorMsg, true)
            } else if (errorCode.equals("E302", true)) {
                Utils.showSnackBar(coordinatorLayout, verifyErrorEvent.errorMessage, true)
                Handler().postDelayed({ scheduleNotificationAndNavigation(0L) }, 1200)
            } else {
                Utils.showSnackBar(coordinatorLayout, verifyErrorEvent.errorMessage, true)
            }
        }

        // Picks the analytics event: register when the user is not registered, unlink-device for
        // the MyDevices tag, and login otherwise.
        if (mIsNotRegistered) {
            deepLinkEvents["status"] = "failure"
            deepLinkEvents["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                this, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
            )
            FirebaseEventRegister.registerEvent(FirebaseEventRegister.EVENT_REGISTER, deepLinkEvents)
        } else if (classTag.equals("MyDevices", true)) {
            myDevicesEvents["status"] = "failure"
            myDevicesEvents["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                this, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
            )
            FirebaseEventRegister.registerEvent(FirebaseEventRegister.EVENT_UNLINK_DEVICE, myDevicesEvents)
        } else {
            credentialEvents["status"] = "failure"
            credentialEvents["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                this, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
            )
            FirebaseEventRegister.registerEvent(FirebaseEventRegister.EVENT_LOGIN, credentialEvents)
        }
    }

    /**
     * Dashboard load failure. For listed codes with a single dashboard row, the user is logged out
     * of the region, every activity in the task is finished and DashboardNativeActivity is
     * started; with more rows the unlink handler runs. Other codes show the assets-file message.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        if (ErrorCodeJson.getErrorsCodeList().contains(dashboardErrorEvent.errorCode)) {
            if (databaseHelperDashBoardInfo.getRowCount("iDeeDashboardUserInfo") == 1) {
                Utils.regionLogOutSuccess(
                    this, dashboardErrorEvent.errorMessage, sharedPref,
                    sharedPref.getSecureString(this, "DEFAULT_REGION")
                )
                finishAffinity()
                startActivity(Intent(this, DashboardNativeActivity::class.java))
            } else {
                Utils.unLinkDeviceFromOtherDevice(
                    this, sharedPref, dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage
                )
            }
        } else {
            Utils.showSnackBar(coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage
                ), true)
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Verify success. It clears Constants.isLocked and isVerifyInFlight, then, when the status is
     * success, stores tokens, moves CURRENT_REGION into DEFAULT_REGION if set, and follows the
     * SessionState mode: compressed and queued sessions load the dashboard, while the default path
     * either finishes a first login or returns a result to the calling screen.
     */
    @Subscribe
    fun onVerifyEmailResponseEvent(verifyEmailDataResponse: VerifySuccess) {
        Constants.isLocked = false
        isVerifyInFlight = false
        if (verifyEmailDataResponse.response.getStatus().equals("success", true)) {
            UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)
            val intent = Intent()
            // Unlink-alternate-email, unlink-device and update-credential results carry the server
            // message back to the caller under VERYFY_OTP_SUCCESS_MSG.
            if (verifyEmailDataResponse.response.getAction().equals("unlink-alternate-email", true) ||
                verifyEmailDataResponse.response.getAction()!!.equals(ActionEnum.UNLINK_DEVICE.actionName, true)) {
                intent.putExtra("VERYFY_OTP_SUCCESS_MSG", verifyEmailDataResponse.response.getMessage())
                Utils.setResultActivity(this, intent)
            } else if (verifyEmailDataResponse.response.getAction()!!.equals(ActionEnum.UPDATE_CREDENTIAL.actionName, true)) {
                intent.putExtra("VERYFY_OTP_SUCCESS_MSG", verifyEmailDataResponse.response.getMessage())
                Utils.setResultActivity(this, intent)
            }

            val context = this@EmailVerifyCodeActivity
            val apiRegionName = sharedPref.getSecureString(context, "CURRENT_REGION")
            // A pending region switch is made permanent here: CURRENT_REGION becomes
            // DEFAULT_REGION and is then emptied, so later calls that read CURRENT_REGION fall
            // back to the default.
            if (apiRegionName.isNotEmpty()) {
                sharedPref.putString(context, "DEFAULT_REGION", apiRegionName)
                saveVerifiedTokens(verifyEmailDataResponse, sharedPref)
                sharedPref.putString(context, "CURRENT_REGION", "")
            }

            SessionState.getInstance()!!.let { state ->
                when {
                    // Compressed session: tokens and the dashboard flag are saved and the
                    // dashboard is loaded, except for a registered user whose action was
                    // unlink-device, which loads nothing here.
                    state.isCompressed() -> {
                        saveVerifiedTokens(verifyEmailDataResponse, sharedPref)
                        sharedPref.putString(context, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                        Constants.IS_LOCK_OPENED = true
                        if (mIsNotRegistered) {
                            sharedPref.putBoolean(context, "IS_NOT_REGISTERED", true)
                            navigateToDashboard(
                                context,
                                "id123",
                                Utils.getVersionCodeName(context, false),
                                resources.getString(R.string.app_type),
                                sharedPref.getSecureString(context, "USER_TOKEN"),
                                sharedPref.getSecureString(context, "DEVICE_TOKEN")
                            )
                        } else {
                            if (!verifyEmailDataResponse.response.getAction()!!.equals(ActionEnum.UNLINK_DEVICE.actionName, true)) {
                                navigateToDashboard(
                                    context,
                                    "id123",
                                    Utils.getVersionCodeName(context, false),
                                    resources.getString(R.string.app_type),
                                    sharedPref.getSecureString(context, "USER_TOKEN"),
                                    sharedPref.getSecureString(context, "DEVICE_TOKEN")
                                )
                            }
                        }
                    }
                    // Queued session: always saves tokens and loads the dashboard, whatever the
                    // action.
                    state.isQueued() -> {
                        saveVerifiedTokens(verifyEmailDataResponse, sharedPref)
                        sharedPref.putString(context, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                        Constants.IS_LOCK_OPENED = true
                        navigateToDashboard(
                            context,
                            "id123",
                            Utils.getVersionCodeName(context, false),
                            resources.getString(R.string.app_type),
                            sharedPref.getSecureString(context, "USER_TOKEN"),
                            sharedPref.getSecureString(context, "DEVICE_TOKEN")
                        )
                    }
                    else -> {
                        saveVerifiedTokens(verifyEmailDataResponse, sharedPref)
                        // An empty SUCCESS_DASHBOARD means this is the first successful login on
                        // the device. It is tracked once, the flag is set, and a pending verified
                        // registration is reported and cleared before the next step.
                        if (sharedPref.getSecureString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                            UserAnalytics.trackFirstLogin(context)
                            sharedPref.putString(context, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                            if (SessionState.getInstance()!!.isVerified()) {
                                SessionState.getInstance()?.setVerified(false)
                                deepLinkEvents["status"] = "success"
                                FirebaseEventRegister.registerEvent(
                                    FirebaseEventRegister.EVENT_REGISTER, deepLinkEvents
                                )
                                Utils.setResultActivity(this)
                            }
                            // Newly registered users get a security-tip dialog, and both buttons
                            // open the dashboard. Enable-now also starts OpenSecuritySettingsTask
                            // on the Default dispatcher and sets OPEN_SECURITY_SETTINGS so the
                            // dashboard can act on it.
                            if (mIsNotRegistered) {
                                DialogTwoButton(
                                    context,
                                    getString(R.string.security_tip),
                                    getString(R.string.security_tip_desc),
                                    resources.getString(R.string.enable_now),
                                    resources.getString(R.string.maybe_later),
                                    true,
                                    0,
                                    listener = object : DialogTwoButtonClickListener {
                                        override fun onPositiveClicked() {
                                            val intent = Intent(
                                                applicationContext,
                                                DashboardNativeActivity::class.java
                                            ).addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                            )
                                            lifecycleScope.launch(Dispatchers.Default) {
                                                OpenSecuritySettingsTask(context)
                                            }
                                            Constants.actionEnum = ActionEnum.OPEN_SECURITY_SETTINGS
                                            startActivity(intent)
                                        }

                                        override fun onNegativeClicked() {
                                            val intent = Intent(
                                                applicationContext,
                                                DashboardNativeActivity::class.java
                                            ).addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                            )
                                            startActivity(intent)
                                        }
                                    }
                                ).show(supportFragmentManager, null)
                            } else {
                                // Returning users are logged as an email login, the
                                // IS_NOT_REGISTERED preference is reset to false, and the
                                // dashboard opens with that flag in its extras.
                                credentialEvents["status"] = "success"
                                credentialEvents["credential"] = "email"
                                FirebaseEventRegister.registerEvent(FirebaseEventRegister.EVENT_LOGIN, credentialEvents)
                                sharedPref.putBoolean(context, "IS_NOT_REGISTERED", false)
                                sharedPref.putString(context, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                                UtilsNew.startActivityPassBoolean(
                                    context,
                                    DashboardNativeActivity::class.java,
                                    Bundle(),
                                    "IS_NOT_REGISTERED"
                                )
                            }
                        } else {
                            // Already past the dashboard, so this screen just returns to its
                            // caller, adding the server message for alternate-email and
                            // update-credential actions.
                            if (verifyEmailDataResponse.response.getAction().equals("unlink-alternate-email", true) ||
                                verifyEmailDataResponse.response.getAction().equals("add-alternate-email", true) ||
                                verifyEmailDataResponse.response.getAction().equals(ActionEnum.UPDATE_CREDENTIAL.actionName, true)) {
                                intent.putExtra("VERYFY_OTP_SUCCESS_MSG", verifyEmailDataResponse.response.getMessage())
                            }
                            Utils.setResultActivity(this, intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Success of the AuthRepository resend. The pending timeout is cancelled and rescheduled from
     * mOTPTimeStamp, the same timestamp read from the intent. The new AUTH_TOKEN is stored and
     * intentAuthToken cleared so the next submit uses the new token, and a confirmation naming the
     * email is shown.
     */
    @Subscribe
    fun onAddPhoneEvent(unLinkResponseEvent: UnlinkResult) {
        if (unLinkResponseEvent.unlinkData.status.equals("success", true)) {
            val r = pendingNavigation
            if (r != null) mainHandler.removeCallbacks(r)
            Timber.tag("EmailVerifyCodeActivity").d(" initiateTwoFactorProcess onAddPhoneEvent called")
            initiateTwoFactorProcess(this.mOTPTimeStamp)
            sharedPref.putString(this, "AUTH_TOKEN", unLinkResponseEvent.unlinkData.authToken)
            intentAuthToken = null
            if (Utils.isNull(mAlternateEmail)) {
                Utils.showMessage(resources.getString(R.string.successfully_verified_msg) + " " +
                        sharedPref.getSecureString(this, "EMAIL_ID") + ".", this, false)
                params["status"] = "success"
            } else {
                Utils.showMessage(resources.getString(R.string.successfully_verified_msg) + " " +
                        mAlternateEmail + ".", this, false)
                params["status"] = "success"
            }
            FirebaseEventRegister.registerEvent(FirebaseEventRegister.EVENT_RESEND_CODE, params)
        }
    }

    /**
     * Failure of the AuthRepository resend. Listed codes go to the unlink handler; GE011 and E203
     * show the assets-file message and go back after 2000 ms; others only show the message. A
     * failure event is always logged with the action label set when the resend began.
     */
    @Subscribe
    fun onAddPhoneEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        if (ErrorCodeJson.getErrorsCodeList().contains(unlinkErrorEvent.errorCode)) {
            Utils.unLinkDeviceFromOtherDevice(this, sharedPref, unlinkErrorEvent.errorCode,
                unlinkErrorEvent.errorMessage, coordinatorLayout)
        } else if (unlinkErrorEvent.errorCode.equals("GE011", true) ||
            unlinkErrorEvent.errorCode.equals("E203", true)) {
            Utils.showSnackBar(coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                ), true)
            Handler().postDelayed({ Utils.onBackPressed(this) }, 2000)
        } else {
            Utils.showSnackBar(coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                ), true)
        }
        params["status"] = "failure"
        params["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            this, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
        )
        FirebaseEventRegister.registerEvent(FirebaseEventRegister.EVENT_RESEND_CODE, params)
    }

    /**
     * Success of the LoginRepository resend. It acts only when the status is success and a token
     * is present: the token is stored, intentAuthToken is cleared, the user is told, and the
     * timeout is restarted from mOTPTimeStamp.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthenticateResponseWrapper) {
        try {
            val authData = authenticateEmailResponseEvent.response
            if (authData.status.equals("success", true)) {
                authData.authToken?.let { token ->
                    val email = sharedPref.getSecureString(this, "EMAIL_ID")
                    sharedPref.putString(this, "AUTH_TOKEN", token)
                    intentAuthToken = null
                    Utils.showMessage(resources.getString(R.string.successfully_verified_msg) + " " + email + ".", this, false)
                    params["status"] = "success"
                    FirebaseEventRegister.registerEvent(FirebaseEventRegister.EVENT_RESEND_CODE, params)
                    pendingNavigation?.let { mainHandler.removeCallbacks(it) }
                    Timber.tag("EmailVerifyCodeActivity").d("initiateTwoFactorProcess called")
                    initiateTwoFactorProcess(mOTPTimeStamp)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error handling authentication event: $e")
        }
    }

    /**
     * Failure of the LoginRepository resend, handled like onAddPhoneEventError, except that listed
     * codes for a user who has reached the dashboard show the server message and go back after
     * 1500 ms.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: LoginCredentials) {
        if (ErrorCodeJson.getErrorsCodeList().contains(authenticateEmailErrorEvent.errorCode)) {
            if (sharedPref.getSecureString(this, "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.showSnackBar(coordinatorLayout, authenticateEmailErrorEvent.errorMessage, true)
                Handler().postDelayed({ onBackPressed() }, 1500)
            } else {
                Utils.unLinkDeviceFromOtherDevice(this, sharedPref,
                    authenticateEmailErrorEvent.errorCode, authenticateEmailErrorEvent.errorMessage, coordinatorLayout)
            }
        } else if (authenticateEmailErrorEvent.errorCode.equals("GE011", true) ||
            authenticateEmailErrorEvent.errorCode.equals("E203", true)) {
            Utils.showSnackBar(coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, authenticateEmailErrorEvent.errorCode, authenticateEmailErrorEvent.errorMessage
                ), true)
            Handler().postDelayed({ Utils.onBackPressed(this) }, 2000)
        } else {
            Utils.showSnackBar(coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, authenticateEmailErrorEvent.errorCode, authenticateEmailErrorEvent.errorMessage
                ), true)
        }
        params["status"] = "failure"
        params["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            this, authenticateEmailErrorEvent.errorCode, authenticateEmailErrorEvent.errorMessage
        )
        FirebaseEventRegister.registerEvent(FirebaseEventRegister.EVENT_RESEND_CODE, params)
    }

    /**
     * Dashboard load success. It finishes any region switch, copies the user's country, names,
     * phone, email and alternate emails into preferences, and replaces the table row for this
     * record key. The delete runs on this thread before SaveUserInfoThread starts, and the caller
     * gets a result.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: DashboardDataResult) {
        if (dashboardResponseEvent.response.getStatus().equals("success", true)) {
            SessionState.getInstance()!!.let {
                if (it.isCompressed() && sharedPref.getSecureString(this, "CURRENT_REGION").isNotEmpty()) {
                    sharedPref.putString(this, "DEFAULT_REGION", sharedPref.getSecureString(this, "CURRENT_REGION"))
                    sharedPref.putString(this, "CURRENT_REGION", "")
                }
            }
            // A missing country stores an empty COUNTRY_NAME, while missing first or last names
            // leave the stored values unchanged.
            if (dashboardResponseEvent.response.getUser()?.getCountry() != null) {
                sharedPref.putString(this, "COUNTRY_NAME", Utils.getCountryName(dashboardResponseEvent.response.getUser()?.getCountry()))
            } else {
                sharedPref.putString(this, "COUNTRY_NAME", "")
            }

            if (dashboardResponseEvent.response.getUser()?.getFirstName() != null) {
                sharedPref.putString(this, "USER_FIRST_NAME", dashboardResponseEvent.response.getUser()?.getFirstName())
            }
            if (dashboardResponseEvent.response.getUser()?.getLastName() != null) {
                sharedPref.putString(this, "USER_LAST_NAME", dashboardResponseEvent.response.getUser()?.getLastName())
            }
            sharedPref.putString(this, "PHONE_NUMBER", dashboardResponseEvent.response.getUser()?.getPhone())
            sharedPref.putString(this, "EMAIL_ID_DASHBOARD", dashboardResponseEvent.response.getUser()?.getEmail())
            // The dashboard email overwrites EMAIL_ID too, so later messages and resends use the
            // address the server returned.
            sharedPref.putString(this, "EMAIL_ID", dashboardResponseEvent.response.getUser()?.getEmail())
            sharedPref.putList(this, "ALTERNATE_EMAILS", ArrayList(dashboardResponseEvent.response.getUser()?.getAlternateEmailsList()!!))
            databaseHelperDashBoardInfo.deleteRecordFromTable("iDeeDashboardUserInfo", dashboardResponseEvent.recordKey)
            SaveUserInfoThread(dashboardResponseEvent, this).start()
            Utils.setResultActivity(this)
        }
        SessionState.getInstance()!!.let {
            if (it.isCompressed()) Timber.e("isRegionChange")
        }
    }

    /**
     * Hides the keyboard before the default back handling, then sets RESULT_CANCELED and finishes;
     * the delayed back calls from the error handlers come through here too.
     */
    override fun onBackPressed() {
        Utils.hideSoftKeyboard(this)
        super.onBackPressed()
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Removes the pending navigation runnable so it cannot start an activity or call back handling
     * after this activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        pendingNavigation?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Both the input root and the field itself only raise the keyboard. The verify button submits,
     * and the "not received" link hides the keyboard and opens a confirm dialog whose OK button
     * starts the resend chain.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.layout_verification_input_root) {
            imm.showSoftInput(eVerifyEdit, InputMethodManager.SHOW_IMPLICIT)
            return
        }
        if (id == R.id.verificationInput) {
            imm.showSoftInput(eVerifyEdit, InputMethodManager.SHOW_IMPLICIT)
            return
        }
        if (id == R.id.verify_button) {
            submitOtp()
            return
        }
        if (id == R.id.not_receive_code) {
            Utils.hideSoftKeyboard(this)
            (object : IDialogBoxListener {
                override fun onDialogOkPressed() {
                    try {
                        // The action label defaults to Register or Login and is then replaced by
                        // "Unlink Card" for card screens or "Unlink Device" for MyDevices; it
                        // stays in params for the resend result event.
                        params["action"] = if (mIsNotRegistered) "Register" else "Login"
                        if (classTag.equals(CardIssuanceFragment.TAG, true) ||
                            classTag.equals(AddCardFieldsFragment.logTag, true) ||
                            classTag.equals(AddCardFieldsFragment.logTag, true) ||
                            classTag.equals(AddCardFieldsFragment.logTag, true) ||
                            classTag.equals(CreateCardAddSignatureFragment.TAG, true)) {
                            params["action"] = "Unlink Card"
                        }
                        if (classTag.equals("MyDevices", true)) params["action"] = "Unlink Device"
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                    // The stored EMAIL_ID is used even when an alternate email is on screen; the
                    // check-user answer goes to onServerEvent.
                    requestVerifyCode(
                        this@EmailVerifyCodeActivity,
                        "id123",
                        Utils.getVersionCodeName(this@EmailVerifyCodeActivity, false),
                        resources.getString(R.string.app_type),
                        sharedPref.getSecureString(this@EmailVerifyCodeActivity, "EMAIL_ID"),
                        DeviceID().getDeviceId(this@EmailVerifyCodeActivity)
                    )
                }

                override fun onDialogCancelPressed() {}
                override fun getInputData(input: CharSequence) {}
                override fun getListSelectData(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
            }).also { callback ->
                DialogBox(
                    this, getString(R.string.havent_received_the_code_yet),
                    getString(R.string.cant_reach_server),
                    getString(R.string.OK_button_text),
                    getString(R.string.cancel), callback
                )
            }
        }
    }

    /**
     * Enter on key-down submits the code. Returning false leaves the event unconsumed, so the
     * field still handles the key itself.
     */
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            submitOtp()
        }
        return false
    }

    /**
     * Common entry for every submit path. It hides the keyboard, rejects an empty field with a
     * message, and otherwise starts verification with the best token available.
     */
    private fun submitOtp() {
        Utils.hideSoftKeyboard(this)

        if (eVerifyEdit.text.toString().isEmpty()) {
            Utils.showSnackBar(coordinatorLayout,
                resources.getString(R.string.please_enter_otp_validation_msg), true)
            return
        }

        // The token passed in the intent takes priority over the stored AUTH_TOKEN. Resend success
        // handlers overwrite the stored token and clear intentAuthToken, so after a resend the
        // stored token is the one used.
        if (intentAuthToken != null) {
            // Arguments map by position, so the auth token fills iPlatForm and the typed code
            // fills the authToken parameter of startVerifyRequest.
            startVerifyRequest(this, "id123",
                Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                intentAuthToken!!,
                eVerifyEdit.text.toString(),
                DeviceID().getDeviceId(this))
        } else if (sharedPref.getSecureString(this, "AUTH_TOKEN").isNotEmpty()) {
            startVerifyRequest(this, "id123",
                Utils.getVersionCodeName(this, false),
                resources.getString(R.string.app_type),
                sharedPref.getSecureString(this, "AUTH_TOKEN"),
                eVerifyEdit.text.toString(),
                DeviceID().getDeviceId(this))
        } else {
            Utils.showSnackBar(coordinatorLayout,
                resources.getString(R.string.please_update_v_code), true)
        }
    }

    /**
     * Stores the user and device tokens from a verify success and marks the device as registered;
     * the dashboard load reads both tokens back from preferences.
     */
    private fun saveVerifiedTokens(
        verifyEmailDataResponse: VerifySuccess,
        sharedPreference: PreferenceStore
    ) {
        sharedPreference.putString(this, "USER_TOKEN",
            verifyEmailDataResponse.response.getUserToken())
        sharedPreference.putString(this, "DEVICE_TOKEN",
            verifyEmailDataResponse.response.getDeviceToken())
        sharedPreference.putBoolean(this, SharedPreferenceConstants.KEY_IS_REGISTERED, true)
    }

    /**
     * Makes the new intent current, then submits an otp parameter from its data URI. The URI text
     * must contain "otp" and the extracted value must be exactly 6 characters, so "otp=12345" is
     * ignored. The email popup is hidden first.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        if (getIntent().data != null) {
            val uri = getIntent().data.toString()
            if (uri.contains("otp")) {
                val otp = Utils.getDeepLinkingDataFromUri(this, "otp")
                if (!Utils.isNull(otp) && otp.length == 6) {
                    relativeLayoutParent.visibility = View.GONE
                    mLinearLayoutParent.visibility = View.GONE
                    // The flag stops afterTextChanged from submitting while setText runs; it is
                    // reset before the single explicit submitOtp call.
                    isOtpPrefilled = true
                    eVerifyEdit.setText(otp)
                    isOtpPrefilled = false
                    submitOtp()
                }
            }
        }
    }

    /**
     * Hides the email-client popup whenever the screen pauses so it is not shown again on return,
     * and records the pause in the companion flag shared by all instances.
     */
    override fun onPause() {
        super.onPause()
        try {
            relativeLayoutParent.visibility = View.GONE
            mLinearLayoutParent.visibility = View.GONE
            isPaused = true
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Starts the verify call on the IO dispatcher unless one is already pending; the flag stays
     * set until a VerifySuccess or VerifyOutcome event clears it, so a repeated tap or replayed
     * deep link sends nothing.
     */
    private fun startVerifyRequest(
        context: Context,
        iDate: String?,
        iSignature: String?,
        iTokenType: String?,
        iPlatForm: String?,
        authToken: String?,
        deviceId: String?
    ) {
        if (isVerifyInFlight) return
        isVerifyInFlight = true
        lifecycleScope.launch(Dispatchers.IO) {
            val activity = this@EmailVerifyCodeActivity
            verifyUserController.startVerifyUser(
                context, iDate, iSignature, iTokenType, iPlatForm,
                authToken, deviceId, activity
            )
        }
    }
}
