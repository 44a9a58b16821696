/*
 * Screen where the user enters a six-digit code sent to a phone number or email address, submits
 * it for verification, and reacts to the results. Setup reads the phone number and a flow tag
 * (`classTag`) from the intent extras or a deep-link URI, then shows the matching "sent to" text.
 * A code is submitted by reaching six typed characters, pressing Enter, tapping verify, or opening
 * a deep link with an `otp` value. Results arrive as event objects in the `@Subscribe` methods;
 * these update the preference store and start the next request or screen. The "resend" path runs a
 * user check, then either an integrity-token-backed authenticate call or a plain one.
 */
package com.dorbedex.dorbedex

import analytics.AnalyticsTracker
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.telsanor.DashboardDataResult
import com.telsanor.DashboardErrorEvent
import com.telsanor.DashboardInteractor
import com.login.AuthenticateResponseHolder
import com.login.CheckUserResponseWrapper
import com.login.IntegrityTokenFetcher
import com.login.LoginRedirectInfo
import com.login.LoginRepository2
import com.login.TokenPair
import com.zenmedex.model.Organization
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.CustomTypefaceSpan
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.LocaleManager
import com.utilities.OtpEditText
import com.utilities.Utils
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult
import org.greenrobot.eventbus.Subscribe
import app.prefs.PreferenceStore
import app.resources.ColorIds
import app.resources.FontResources
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import timber.log.Timber
import app.verify.VerifyOutcome
import app.verify.VerifySuccess
import app.verify.VerifyUserController

/**
 * The activity registers itself as key listener, text watcher, click listener and integrity-token
 * listener, and passes `this` into each repository call, so every callback and result handler for
 * the screen is a method of this class.
 */
class PhoneVerifyCodeActivity : BaseActivity(), View.OnKeyListener, TextWatcher,
    View.OnClickListener, IntegrityTokenFetcher.TokenListener {

    /**
     * Request values from `mAppVersion` through `mValue` are lateinit and are assigned only in
     * `startLoginFlow`. `onTokenReceived` reads them later, so they hold whatever the most recent
     * `startLoginFlow` call stored.
     */
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mApp: String
    private lateinit var tVerifyButton: TextView
    private lateinit var tResendLink: TextView
    private lateinit var textPhoneVerify: TextView
    private lateinit var eVerificationEditText: OtpEditText
    private lateinit var relativeLayoutParent: RelativeLayout
    private lateinit var mLinearLayoutParent: LinearLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var toolbar: Toolbar
    /**
     * The analytics maps are reused across events and never cleared. Each event overwrites its own
     * keys, and keys set by an earlier event stay in the map. For example, the "action" that the
     * resend dialog puts into `analyticsParams` is still there when `onAddPhoneEventError` logs
     * it.
     */
    private val emailErrorParams: HashMap<String?, String?> = HashMap()
    private val emailSuccessParams: HashMap<String?, String?> = HashMap()
    private val addPhoneParams: HashMap<String?, String?> = HashMap()
    private val editPhoneParams: HashMap<String?, String?> = HashMap()
    private val unlinkParams: HashMap<String?, String?> = HashMap()
    private val analyticsParams: HashMap<String?, String?> = HashMap()
    private lateinit var mAuthToken: String
    private val verifyEmailRepository = VerifyUserController()
    private val preferenceStore = PreferenceStore()
    private lateinit var mAction: String
    private lateinit var mDeviceId: String
    private lateinit var mUserToken: String
    private lateinit var mDeviceToken: String
    private lateinit var mValue: String
    private val loginRepository = LoginRepository2()
    /**
     * Flow tag compared case-insensitively: "AddAPhoneFragment", "EditPhoneFragmentForEditPhone"
     * and "LoginPhoneFragment" are the phone flows. Any other value, including null, is treated as
     * the email flow by `showVerifyMessage` and as the unlink case by the analytics branches.
     */
    private var classTag: String? = ""
    /**
     * Holds the last value read by the `phoneNumberFromIntent` getter. The resend request and
     * `startLoginFlow` read this field directly rather than the getter.
     */
    private var phoneNumber: String? = ""
    /**
     * Set when `onNewIntent` fills in and submits a deep-link code itself. It stops
     * `afterTextChanged` from submitting the same code a second time. It is cleared once the input
     * drops below six characters.
     */
    private var isOtpFromDeepLink = false
    private val integrityRepository= AuthRepository()
    private val dashboardRepository =DashboardInteractor()

    /**
     * Forwards the code to `VerifyUserController` with the activity as listener.
     * `onVerifyEmailResponseEvent` and `onVerifyEmailErrorEvent` handle the `VerifySuccess` and
     * `VerifyOutcome` types from that same package.
     */
    private fun verifyEmailCode(
        context: Context?,
        mApp: String,
        mAppVersion: String,
        mAppType: String,
        mAuthToken: String,
        mVerificationCode: String,
        mDeviceId: String
    ) {
        verifyEmailRepository.startVerifyUser(
            context,
            mApp,
            mAppVersion,
            mAppType,
            mAuthToken,
            mVerificationCode,
            mDeviceId,
            this
        )
    }

    /**
     * Used only for the "restore" label in `onCheckUserServerEvent`. It calls the login
     * repository's authenticate directly, without an integrity token. The LOGIN "attempt" property
     * is logged right after the request is dispatched, not when a result comes back.
     */
    private fun requestAddPhone(
        context: Context,
        mApp: String,
        mAppVersion: String,
        mAppType: String?,
        mAuthToken: String,
        mAction: String,
        mDeviceId: String,
        mDeviceMake: String,
        mDeviceModel: String,
        mDeviceType: String
    ) {
        loginRepository.authenticateUser(
            context, mApp, mAppVersion, mAppType, mAuthToken,
            mAction, mDeviceId, mDeviceMake, mDeviceModel, mDeviceType, this
        )
        AnalyticsTracker.logProperty(AnalyticsTracker.LOGIN, "status", "attempt")
    }

    /**
     * Sends a user check for the given identifier and type. The region is read from the secure
     * `DEFAULT_REGION` preference each time this runs, so a changed region takes effect on the
     * next call.
     */
    private fun requestPhoneLogin(
        context: Context,
        appName: String?,
        mAppVersion: String,
        mAppType: String?,
        identifier: String?,
        identifierType: String?,
        deviceId: String?
    ) {
        loginRepository.checkUser(
            context, appName, mAppVersion, mAppType,
            identifier, identifierType, deviceId, this,preferenceStore.getSecureString(context, "DEFAULT_REGION")
        )
    }

    /**
     * Runs only after a successful verification while the session is queued. Its success result is
     * stored by `onDashboardDataResponseEvent`.
     */
    private fun requestDashboard(
        context: Context,
        mApp: String?,
        mAppVersion: String,
        mAppType: String?,
        mUserToken: String?,
        mDeviceToken: String?
    ) {
        dashboardRepository.fetchDashboard(context, mApp, mAppVersion, mAppType, mUserToken, mDeviceToken, this,preferenceStore.getSecureString(this, "DEFAULT_REGION"))
    }

    /**
     * Builds the resend link text with highlight colour, Roboto typeface and underline, each
     * applied over the whole string from 0 to its length. The result is appended to the view's
     * current text, so it is called only once, from `onIntentReceived`.
     */
    private fun showResendLink() {
        val application = Id123Application.getInstance()!!
        val typeface: Typeface? = ResourcesCompat.getFont(
            application,
            FontResources.roboto_regular
        )
        val ss1 = SpannableString(getString(StringIds.resend_code_link))

        ss1.setSpan(
            ForegroundColorSpan(resources.getColor(ColorIds.highlight)),
            0,
            ss1.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss1.setSpan(typeface?.let { CustomTypefaceSpan("roboto_regular.ttf", it) }, 0, ss1.length, 0)
        ss1.setSpan(UnderlineSpan(), 0, ss1.length, 0)
        tResendLink.append(ss1)
    }

    /**
     * The getter has side effects: every read re-parses the current intent and overwrites both
     * `phoneNumber` and `classTag`. After `onNewIntent` replaces the intent, the next read
     * reflects the new one. If the extras exist but lack these keys, `getString` returns null for
     * both, and a null `classTag` selects the email branches.
     */
    private val phoneNumberFromIntent: String?
        get() {
            try {
                if (intent != null) {
                    phoneNumber =
                        Bundle(intent.getExtras()).getString("PHONE_NUMBER_BUNDLE_KEY")
                    classTag = Bundle(intent.getExtras()).getString("CLASS_TAG")
                }
            } catch (ex: Exception) {
                phoneNumber =
                    Utils.getDeepLinkingDataFromUri(this@PhoneVerifyCodeActivity, "identifier")
                if (Utils.getDeepLinkingDataFromUri(this@PhoneVerifyCodeActivity, "action").equals(
                        "restore",
                        ignoreCase = true
                    )
                ) {
                    // The "restore" action maps to the login flow. "add-credential" or
                    // "unlink-credential" map to the edit flow. Any other action, including a
                    // missing one, maps to the add-phone flow.
                    classTag = "LoginPhoneFragment"
                } else if (Utils.getDeepLinkingDataFromUri(this, "action").equals(
                        "add-credential",
                        ignoreCase = true
                    ) || Utils.getDeepLinkingDataFromUri(this, "action").equals(
                        "unlink-credential",
                        ignoreCase = true
                    )
                ) {
                    classTag = "EditPhoneFragmentForEditPhone"
                } else {
                    classTag = "AddAPhoneFragment"
                }
            }
            return phoneNumber
        }

    /**
     * Shows where the code was sent; for other flows also opens the email client popup
     */
    private fun showVerifyMessage() {
        // All three phone branches show "code sent to" plus the number from a fresh getter read.
        // The colour is passed as a hex string built from the colour int; an opaque colour
        // 0xFF2196F3 becomes "#ff2196f3".
        val isAddPhone = classTag.equals("AddAPhoneFragment", ignoreCase = true)
        if (isAddPhone) {
            Utils.doubleColorText(
                textPhoneVerify, 1,
                arrayOf(
                    resources.getText(StringIds.verify_code_sent_to).toString(),
                    phoneNumberFromIntent
                ),
                "#" + Integer.toHexString(resources.getColor(ColorIds.highlight))
            )
        } else if (classTag.equals("EditPhoneFragmentForEditPhone", ignoreCase = true)) {
            Utils.doubleColorText(
                textPhoneVerify, 1,
                arrayOf(
                    resources.getText(StringIds.verify_code_sent_to).toString(),
                    phoneNumberFromIntent
                ),
                "#" + Integer.toHexString(resources.getColor(ColorIds.highlight))
            )
        } else if (classTag.equals("LoginPhoneFragment", ignoreCase = true)) {
            Utils.doubleColorText(
                textPhoneVerify, 1,
                arrayOf(
                    resources.getText(StringIds.verify_code_sent_to).toString(),
                    phoneNumberFromIntent
                ),
                "#" + Integer.toHexString(resources.getColor(ColorIds.highlight))
            )
        } else {
            // Email flow: shows the sent-to line, the stored `EMAIL_ID` with a trailing period,
            // and the check-email instruction on separate lines. It then opens the email client
            // prompt in the two popup layouts that `onPause` and deep-link handling later hide.
            Utils.doubleColorText(
                textPhoneVerify, 1,
                arrayOf(
                    resources.getText(StringIds.verify_email_sent_to).toString().trim() + "\n",
                    preferenceStore.getSecureString(this, "EMAIL_ID") + ".",
                    "\n" + resources.getText(StringIds.check_email_instruction).toString()
                        .trim()
                ),
                "#" + Integer.toHexString(resources.getColor(ColorIds.highlight))
            )
            val msg: String =
                resources.getString(StringIds.open_email_client)
            val emailId = preferenceStore.getSecureString(
                this,
                "EMAIL_ID"
            )
            DialogBox(this, msg, emailId, relativeLayoutParent, mLinearLayoutParent)
        }
    }

    /**
     * The integrity-token callback carries only the token, so every request value is copied into
     * fields first for `onTokenReceived` to use. A null `mValue` is stored as "". The request hash
     * is set from the auth token before the token is requested. The fields must be assigned before
     * `requestToken`, because the callback reads them.
     */
    private fun startLoginFlow(
        context: Context?,
        mApp: String,
        mAppVersion: String,
        mAppType: String,
        mAuthToken: String,
        mAction: String,
        mDeviceId: String,
        mUserToken: String,
        mDeviceToken: String,
        mValue: String?
    ) {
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
     * Read OTP code when user clicks on a hyperlink/token
     */
    private fun readOtpFromDeepLink() {
        try {
            val otp = Utils.getDeepLinkingDataFromUri(
                this,
                "otp"
            )
            if (intent.data != null && !Utils.isNull(otp)) {
                eVerificationEditText.setText(otp)
            }
        } catch (ex: java.lang.Exception) {
            // Failures while reading the URI are only logged at debug level. The input is left
            // unchanged.
            Timber.d(ex)
        }
    }

    private fun bindClickListeners() {
        tVerifyButton.setOnClickListener(this)
        tResendLink.setOnClickListener(this)
    }

    /**
     * Binds all lateinit views and attaches click listeners. Touching any of these views before
     * this runs throws `UninitializedPropertyAccessException`.
     */
    override fun setupViews() {
        super.setupViews()
        tResendLink = findViewById(ResourceIds.resend_link)
        toolbar = findViewById(ResourceIds.toolbar)
        tVerifyButton = findViewById(ResourceIds.verify_button)
        eVerificationEditText = findViewById(ResourceIds.verificationInput)
        textPhoneVerify = findViewById(ResourceIds.phone_verify_text)
        coordinatorLayout = findViewById(ResourceIds.coordinatorLayout)
        relativeLayoutParent = findViewById(ResourceIds.relative_email_selection_popup)
        mLinearLayoutParent = findViewById(ResourceIds.linear_email_selection_popup)
        bindClickListeners()
    }

    override fun getLayoutResId(): Int {
        return LayoutIds.activity_phone_verify_code
    }

    /**
     * Auto-submit: reaching exactly six characters submits once, unless the text came from a deep
     * link that `onNewIntent` already submitted. For example, a deep-link code "123456" sets the
     * flag, so no second submit happens. Deleting one digit leaves five characters and clears the
     * flag, and retyping the sixth digit submits again.
     */
    override fun afterTextChanged(s: Editable) {
        if (eVerificationEditText.getText().toString().length == 6 && !isOtpFromDeepLink) {
            submitOtp()
        } else if (eVerificationEditText.getText().toString().length < 6) {
            isOtpFromDeepLink = false
        }
    }

    /**
     * Wraps the base context with the user's chosen language, so every `getString` and `getText`
     * in this screen resolves localized strings.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(
            LocaleManager.updateResources(
                newBase,
                LocaleManager.getLanguage(newBase)
            )
        )
    }

    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    /**
     * Order matters here: `setSupportActionBar` must come before `setupActionBar`, which
     * dereferences `supportActionBar` with `!!`. The getter must run before `showVerifyMessage` so
     * that `classTag` is set.
     */
    override fun onIntentReceived(savedInstanceState: Bundle?, intent: Intent?) {
        try {
            super.onIntentReceived(savedInstanceState, intent)
            setSupportActionBar(toolbar)
            // Pads the root layout by the status-bar top and navigation-bar bottom insets so
            // content stays clear of the system bars.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(ResourceIds.root_layout)) { v: View, insets: WindowInsetsCompat ->
                val topInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                val bottomInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                v.setPadding(0, topInsets.top, 0, bottomInsets.bottom)
                insets
            }
            setupActionBar()
            // The value is discarded. The read exists only to fill `phoneNumber` and `classTag`.
            phoneNumberFromIntent
            eVerificationEditText.setOnKeyListener(this)
            eVerificationEditText.addTextChangedListener(this)
            showVerifyMessage()
            toolbar.setNavigationOnClickListener { v: View? ->
                Utils.onBackPressed(
                    this
                )
            }
            showResendLink()
            val appLinkIntent: Intent = getIntent()
            // Runs the launch intent through the same deep-link code handling as later intents, so
            // a link that opens this screen can submit its code immediately.
            onNewIntent(appLinkIntent)
            Constants.SHOW_PASS_LOCK = false
        } catch (ex: Exception) {
        }
    }

    override fun onBaseStart() {}
    override fun onBasePause() {}

    /**
     * Re-checks the current intent for a deep-link code each time the screen returns to the
     * foreground.
     */
    override fun onBaseResume() {
        readOtpFromDeepLink()
    }

    /**
     * Handles the result of an unlink/link request. On success it stores the returned auth token,
     * which the next verification submits. The confirmation names the stored email when the
     * session label is "unlink-credential", otherwise the phone number. The success status is
     * written to `analyticsParams` but not logged here.
     */
    @Subscribe
    fun onAddPhoneEvent(unLinkResponseEvent: UnlinkResult) {
        if (unLinkResponseEvent.unlinkData.status.equals("success", ignoreCase = true)) {
            if (unLinkResponseEvent.unlinkData.status.equals("success", ignoreCase = true)) {
                preferenceStore.putString(
                    this,
                    "AUTH_TOKEN",
                    unLinkResponseEvent.unlinkData.authToken
                )
                if (SessionState.getInstance()!!.getLabel()
                        .equals(
                            "unlink-credential",
                            ignoreCase = true
                        )
                ) {
                    Utils.showMessage(
                        resources.getString(StringIds.code_sent_to) + " " + preferenceStore.getSecureString(
                            this,
                            "EMAIL_ID"
                        ), this, false
                    )
                } else {
                    Utils.showMessage(
                        resources.getString(StringIds.code_sent_to) + " " + phoneNumberFromIntent,
                        this,
                        false
                    )
                }
                analyticsParams["status"] = "success"
            }
        }
    }

    @Subscribe
    fun onAddPhoneEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        // Same pattern as the other error handlers: when the code is in the asset error list and a
        // dashboard session was recorded (`SUCCESS_DASHBOARD` non-empty), the device-unlink
        // handling takes over. Otherwise a snackbar shows the message looked up for the code,
        // falling back to the server message.
        if (ErrorCodeJson.getErrorsCodeList().contains(unlinkErrorEvent.errorCode)) {
            if (preferenceStore.getSecureString(
                    this,
                    "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                Utils.unLinkDeviceFromOtherDevice(
                    this, preferenceStore,
                    unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage, coordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        this, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            if (unlinkErrorEvent.errorCode.equals("GE011", ignoreCase = true)
                || unlinkErrorEvent.errorCode.equals("E203", ignoreCase = true)
            ) {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        this, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                    ), true
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        this, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        }
        // Every unlink error, whatever branch was shown above, is logged as a LINK_CREDENTIAL
        // failure with the resolved message as the cause.
        analyticsParams["status"] = "failure"
        analyticsParams["cause"] =
            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                this,
                unlinkErrorEvent.errorCode,
                unlinkErrorEvent.errorMessage
            )
        AnalyticsTracker.logEvent(AnalyticsTracker.LINK_CREDENTIAL, analyticsParams)
    }

    /**
     * On a successful authenticate it replaces the stored auth token with the returned one and
     * confirms which number the code went to. A non-success status is ignored.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticatePhoneResponseEvent: AuthenticateResponseHolder) {
        if (authenticatePhoneResponseEvent.authenticateResponse.status.equals("success", ignoreCase = true)) {
            preferenceStore.putString(
                this,
                "AUTH_TOKEN",
                authenticatePhoneResponseEvent.authenticateResponse.authToken
            )
            Utils.showMessage(
                resources.getString(StringIds.code_sent_to) + " " + phoneNumberFromIntent,
                this,
                false
            )
            analyticsParams["status"] = "success"
        }
    }

    /**
     * Authenticate failures only show a snackbar with the looked-up message; nothing is logged or
     * stored.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticatePhoneErrorEvent: LoginRedirectInfo) {
        Utils.showSnackBar(
            coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                this, authenticatePhoneErrorEvent.errorCode,
                authenticatePhoneErrorEvent.errorMessage
            ), true
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Utils.onBackPressed(this)
    }

    /**
     * This handler passes the event's `accessToken` where the other handlers pass the error code,
     * and `refreshToken` where they pass the message. It then follows the same device-unlink or
     * snackbar choice.
     */
    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: TokenPair) {
        if (ErrorCodeJson.getErrorsCodeList().contains(loginPhoneDataErrorEvent.accessToken)) {
            if (preferenceStore.getSecureString(
                    this,
                    "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                Utils.unLinkDeviceFromOtherDevice(
                    this, preferenceStore, loginPhoneDataErrorEvent.accessToken,
                    loginPhoneDataErrorEvent.refreshToken, coordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        this, loginPhoneDataErrorEvent.accessToken,
                        loginPhoneDataErrorEvent.refreshToken
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, loginPhoneDataErrorEvent.accessToken,
                    loginPhoneDataErrorEvent.refreshToken
                ), true
            )
        }
    }

    /**
     * Listener: Login phone server data response
     *
     * @param loginPhoneDataResponseEvent loginPhoneDataResponseEvent
     */
    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: CheckUserResponseWrapper) {
        // The returned auth token is stored before branching, so the `startLoginFlow` or
        // `requestAddPhone` call below reads the fresh value back from preferences.
        preferenceStore.putString(
            this,
            "AUTH_TOKEN",
            loginPhoneDataResponseEvent.checkUserResponse.data.authToken
        )
        // Unregistered user: only the add- and unlink-credential labels continue, through the
        // integrity-token flow, with the phone number as the request value. Any other label only
        // stores the token.
        if (loginPhoneDataResponseEvent.checkUserResponse.data.registered.equals(
                "false",
                ignoreCase = true
            )
        ) {
            if (SessionState.getInstance()!!.getLabel()
                    .equals(
                        ActionEnum.ADD_CREDENTIAL.getActionName(),
                        ignoreCase = true
                    ) || SessionState.getInstance()!!.getLabel().equals(
                    ActionEnum.UNLINK_CREDENTIAL.getActionName(),
                    ignoreCase = true
                )
            ) {
                startLoginFlow(
                    this,
                    "demoapp",
                    Utils.getVersionCodeName(
                        this,
                        false
                    ),
                    resources.getString(StringIds.app_type),
                    preferenceStore.getSecureString(
                        this,
                        "AUTH_TOKEN"
                    ),
                    SessionState.getInstance()!!.getLabel(),
                    DeviceID().getDeviceId(this),
                    preferenceStore.getSecureString(this, "USER_TOKEN"),
                    preferenceStore.getSecureString(this, "DEVICE_TOKEN"),
                    phoneNumber
                )
            }
        } else if (loginPhoneDataResponseEvent.checkUserResponse.data.registered.equals(
                "true",
                ignoreCase = true
            )
        ) {
            // Registered user: add and unlink continue through the integrity-token flow, while
            // "restore" uses the plain authenticate request. A `registered` value other than
            // "true" or "false" does nothing further.
            if (SessionState.getInstance()!!.getLabel()
                    .equals(
                        ActionEnum.ADD_CREDENTIAL.getActionName(),
                        ignoreCase = true
                    ) || SessionState.getInstance()!!.getLabel().equals(
                    ActionEnum.UNLINK_CREDENTIAL.getActionName(),
                    ignoreCase = true
                )
            ) {
                startLoginFlow(
                    this,
                    "demoapp",
                    Utils.getVersionCodeName(
                        this,
                        false
                    ),
                    resources.getString(StringIds.app_type),
                    preferenceStore.getSecureString(
                        this,
                        "AUTH_TOKEN"
                    ),
                    SessionState.getInstance()!!.getLabel(),
                    DeviceID().getDeviceId(this),
                    preferenceStore.getSecureString(this, "USER_TOKEN"),
                    preferenceStore.getSecureString(this, "DEVICE_TOKEN"),
                    phoneNumber
                )
            } else if (SessionState.getInstance()!!.getLabel()
                    .equals(
                        "restore",
                        ignoreCase = true
                    )
            ) {
                requestAddPhone(
                    this,
                    "demoapp",
                    Utils.getVersionCodeName(
                        this,
                        false
                    ),
                    resources.getString(StringIds.app_type),
                    preferenceStore.getSecureString(
                        this,
                        "AUTH_TOKEN"
                    ),
                    SessionState.getInstance()!!.getLabel(),
                    DeviceID().getDeviceId(this),
                    "Android",
                    Utils.getDeviceName(),
                    "Android"
                )
            }
        }
    }

    /**
     * Shared by four triggers: six typed characters, the Enter key, the verify button and a deep
     * link. Only emptiness is checked here, so the button submits codes of any non-zero length. A
     * stored auth token is required; without one, only a snackbar appears.
     */
    private fun submitOtp() {
        Utils.hideSoftKeyboard(this)
        if (eVerificationEditText.getText().toString().isEmpty()) {
            Utils.showSnackBar(
                coordinatorLayout,
                resources.getString(StringIds.enter_verification_code), true
            )
        } else {
            if (preferenceStore.getSecureString(this, "AUTH_TOKEN").isNotEmpty()) {
                verifyEmailCode(
                    this,
                    "demoapp",
                    Utils.getVersionCodeName(
                        this,
                        false
                    ),
                    resources.getString(StringIds.app_type),
                    preferenceStore.getSecureString(
                        this,
                        "AUTH_TOKEN"
                    ),
                    eVerificationEditText.getText().toString(),
                    DeviceID().getDeviceId(this)
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout,
                    resources.getString(StringIds.missing_auth_token_message), true
                )
            }
        }
    }

    /**
     * The resend link opens a confirm dialog. Only its OK button does anything: it records the
     * analytics action for the current flow and sends a phone user check, whose result drives
     * `onCheckUserServerEvent`.
     */
    override fun onClick(view: View) {
        val viewID = view.id
        if (viewID == ResourceIds.verify_button) {
            submitOtp()
        } else if (viewID == ResourceIds.resend_link) {
            val textDialogBox1 =
                resources.getString(StringIds.code_not_received)
            val textDialogBox2 =
                resources.getString(StringIds.resend_code_message)
            val useNameString = resources.getString(StringIds.resend_button)
            val cancelString = resources.getString(StringIds.cancel)
            DialogBox(
                this,
                textDialogBox1,
                textDialogBox2,
                useNameString,
                cancelString,
                object : IDialogBoxListener {
                    override fun getInputData(input: CharSequence) {
                        // Not Used
                    }

                    override fun getListSelectData(
                        position: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                        // Not Used
                    }

                    /**
                     * Dialog Cancel Button pressed
                     */
                    override fun onDialogCancelPressed() {
                        // Not Used
                    }

                    /**
                     * Dialog Ok Button pressed
                     */
                    override fun onDialogOkPressed() {
                        try {
                            // Any `classTag` other than the add and edit tags, including the login
                            // tag and null, is recorded as "Unlink Phone".
                            if (classTag.equals("AddAPhoneFragment", ignoreCase = true)) {
                                analyticsParams["action"] = "Add Phone Number"
                            } else if (classTag.equals(
                                    "EditPhoneFragmentForEditPhone",
                                    ignoreCase = true
                                )
                            ) {
                                analyticsParams["action"] = "Change Phone Number"
                            } else {
                                analyticsParams["action"] = "Unlink Phone"
                            }
                        } catch (ex: java.lang.Exception) {
                            Timber.d(ex)
                        }
                        // Uses the cached `phoneNumber` field rather than re-reading the intent,
                        // with "phone" as the identifier type.
                        requestPhoneLogin(
                            this@PhoneVerifyCodeActivity,
                            "demoapp",
                            Utils.getVersionCodeName(
                                this@PhoneVerifyCodeActivity,
                                false
                            ),
                            resources.getString(StringIds.app_type),
                            phoneNumber,
                            "phone",
                            DeviceID().getDeviceId(this@PhoneVerifyCodeActivity)
                        )
                    }
                })
        }
    }

    /**
     * Dashboard failures use the same choice as the other handlers: device-unlink handling for
     * listed codes once a dashboard session exists, otherwise a snackbar.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        if (ErrorCodeJson.getErrorsCodeList().contains(dashboardErrorEvent.errorCode)) {
            if (preferenceStore.getSecureString(this, "SUCCESS_DASHBOARD")
                    .isNotEmpty()
            ) {
                Utils.unLinkDeviceFromOtherDevice(
                    this, preferenceStore,
                    dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage, coordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        this,
                        dashboardErrorEvent.errorCode,
                        dashboardErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this,
                    dashboardErrorEvent.errorCode,
                    dashboardErrorEvent.errorMessage
                ), true
            )
        }
    }

    /**
     * Copies user profile fields into preferences, then ends this screen through
     * `setResultActivity`. Country, names and photo are written only when present. Phone and both
     * email keys are always written, even when the user object or field is null.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: DashboardDataResult) {
        if (dashboardResponseEvent.dashboardData.status.equals("success", ignoreCase = true)) {
            if (dashboardResponseEvent.dashboardData.user?.phoneCountryShortname != null) {
                preferenceStore.putString(
                    this,
                    "COUNTRY_NAME",
                    Utils.getCountryName(
                        dashboardResponseEvent.dashboardData.user?.phoneCountryShortname
                    )
                )
            }
            if (dashboardResponseEvent.dashboardData.user?.firstName != null) {
                preferenceStore.putString(
                    this,
                    "USER_FIRST_NAME",
                    dashboardResponseEvent.dashboardData.user?.firstName
                )
            }
            if (dashboardResponseEvent.dashboardData.user?.lastName != null) {
                preferenceStore.putString(
                    this,
                    "USER_LAST_NAME",
                    dashboardResponseEvent.dashboardData.user?.lastName
                )
            }
            preferenceStore.putString(
                this,
                "PHONE_NUMBER",
                dashboardResponseEvent.dashboardData.user?.phone
            )
            preferenceStore.putString(
                this,
                "EMAIL_ID_DASHBOARD",
                dashboardResponseEvent.dashboardData.user?.email
            )
            preferenceStore.putString(
                this,
                "EMAIL_ID",
                dashboardResponseEvent.dashboardData.user?.email
            )
            if (dashboardResponseEvent.dashboardData.user?.photo != null) {
                preferenceStore.putString(
                    this,
                    "USER_PROFILE_PHOTO",
                    dashboardResponseEvent.dashboardData.user?.photo
                )
            }
            Utils.setResultActivity(this)
        }
    }

    /**
     * Enter on key-down submits the code. Returning false leaves the key event unconsumed, so the
     * field's default handling still runs.
     */
    override fun onKey(
        view: View,
        keyCode: Int,
        keyEvent: KeyEvent
    ): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            submitOtp()
        }
        return false
    }

    /**
     * On new Intent change data for deep linking
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (getIntent().data != null) {
            val inputUri = getIntent().data.toString()
            if (inputUri.contains("otp")) {
                val varifyEmailCode = Utils.getDeepLinkingDataFromUri(
                    this,
                    "otp"
                )
                if (!Utils.isNull(varifyEmailCode) && varifyEmailCode!!.length == 6) {
                    relativeLayoutParent.visibility = View.GONE
                    mLinearLayoutParent.visibility = View.GONE
                    isOtpFromDeepLink = true
                    eVerificationEditText.setText(varifyEmailCode)
                    submitOtp()
                }
            }
        }
    }

    /**
     * Hides the email client popup whenever the screen leaves the foreground, so it is not showing
     * when the user returns.
     */
    override fun onPause() {
        super.onPause()
        // Hide the email selection popup
        relativeLayoutParent.visibility = View.GONE
        mLinearLayoutParent.visibility = View.GONE
    }

    /**
     * Set up the action bar with a bold title
     */
    private fun setupActionBar() {
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(StringIds.title_phone_verification)
        toolbar.setNavigationContentDescription(getString(StringIds.navigate_back))
        val ss1 = SpannableString(getString(StringIds.title_phone_verification))
        ss1.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            ss1.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss1.setSpan(
            RelativeSizeSpan(1.05f),
            0, ss1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        supportActionBar!!.title = ss1
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    /**
     * Verification failure: listed codes with a recorded dashboard session go to device-unlink
     * handling. Codes E302, E303 and E304 show the server's own message. Any other code shows the
     * message looked up for it.
     */
    @Subscribe
    fun onVerifyEmailErrorEvent(verifyErrorEvent: VerifyOutcome) {
        if (ErrorCodeJson.getErrorsCodeList().contains(verifyErrorEvent.errorCode)) {
            if (preferenceStore.getSecureString(
                    this,
                    "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                Utils.unLinkDeviceFromOtherDevice(
                    this, preferenceStore,
                    verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage, coordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        this, verifyErrorEvent.errorCode,
                        verifyErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            if (verifyErrorEvent.errorCode.equals("E302", ignoreCase = true) ||
                verifyErrorEvent.errorCode.equals("E303", ignoreCase = true) ||
                verifyErrorEvent.errorCode.equals("E304", ignoreCase = true)
            ) {
                if (verifyErrorEvent.errorMessage
                        .equals(
                            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                                this, "E302", verifyErrorEvent.errorMessage
                            ),
                            ignoreCase = true
                        )
                ) {
                    Utils.showSnackBar(
                        coordinatorLayout, verifyErrorEvent.errorMessage,
                        true
                    )
                } else {
                    Utils.showSnackBar(
                        coordinatorLayout, verifyErrorEvent.errorMessage,
                        true
                    )
                }
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        this, verifyErrorEvent.errorCode,
                        verifyErrorEvent.errorMessage
                    ), true
                )
            }
        }
        // Analytics depend on `SUCCESS_DASHBOARD`. When it is empty, the failure is logged as
        // LOGIN. Otherwise it is logged by flow: ADD_PHONE, CHANGE_PHONE, or UNLINK_PHONE for
        // every other tag, including login and null.
        if (preferenceStore.getSecureString(this, "SUCCESS_DASHBOARD")
                .isEmpty()
        ) {
            emailErrorParams["status"] = "failure"
            emailErrorParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                this, verifyErrorEvent.errorCode,
                verifyErrorEvent.errorMessage
            )
            AnalyticsTracker.logEvent(AnalyticsTracker.LOGIN, emailErrorParams)
        } else {
            if (classTag.equals("AddAPhoneFragment", ignoreCase = true)) {
                addPhoneParams["status"] = "failure"
                addPhoneParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage
                )
                AnalyticsTracker.logEvent(AnalyticsTracker.ADD_PHONE, addPhoneParams)
            } else if (classTag.equals("EditPhoneFragmentForEditPhone", ignoreCase = true)) {
                editPhoneParams["status"] = "failure"
                editPhoneParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage
                )
                AnalyticsTracker.logEvent(AnalyticsTracker.CHANGE_PHONE, editPhoneParams)
            } else {
                unlinkParams["status"] = "failure"
                unlinkParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this, verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage
                )
                AnalyticsTracker.logEvent(AnalyticsTracker.UNLINK_PHONE, unlinkParams)
            }
        }
    }

    /**
     * Success stores the returned tokens and marks the user registered. A queued session is
     * unqueued, marked with `SUCCESS_DASHBOARD` and refreshed through the dashboard request.
     * Otherwise, the first success (empty marker) sets the marker, opens the dashboard, finishing
     * this screen, and logs a phone LOGIN success. A later success just returns a result.
     * Non-success statuses change nothing.
     */
    @Subscribe
    fun onVerifyEmailResponseEvent(verifyEmailDataResponse: VerifySuccess) {
        if (verifyEmailDataResponse.response.status.equals("success", ignoreCase = true)) {
            Utils.storeTokensInSharedPreference(
                this,
                verifyEmailDataResponse, preferenceStore
            )
            preferenceStore.putBoolean(this, SharedPreferenceConstants.KEY_IS_REGISTERED, true)
            if (SessionState.getInstance()!!.isQueued()) {
                SessionState.getInstance()?.setQueued(false)
                // `SUCCESS_DASHBOARD` is written before the request, so any error during the
                // dashboard fetch already takes the device-unlink path in
                // `onDashboardDataErrorEvent`.
                preferenceStore.putString(
                    this,
                    "SUCCESS_DASHBOARD",
                    "SUCCESS_DASHBOARD"
                )
                requestDashboard(
                    this,
                    "demoapp",
                    Utils.getVersionCodeName(
                        this,
                        false
                    ),
                    resources.getString(StringIds.app_type),
                    preferenceStore.getSecureString(
                        this,
                        "USER_TOKEN"
                    ),
                    preferenceStore.getSecureString(
                        this,
                        "DEVICE_TOKEN"
                    )
                )
            } else {
                if (preferenceStore.getSecureString(
                        this,
                        "SUCCESS_DASHBOARD"
                    ).isEmpty()
                ) {
                    preferenceStore.putString(
                        this,
                        "SUCCESS_DASHBOARD",
                        "SUCCESS_DASHBOARD"
                    )
                    Utils.startActivityFinish(this, DashboardNativeActivity::class.java,null,true)
                    emailSuccessParams["credential"] = "phone"
                    emailSuccessParams["status"] = "success"
                    AnalyticsTracker.logEvent(AnalyticsTracker.LOGIN, emailSuccessParams)
                } else {
                    Utils.setResultActivity(this)
                }
            }
        }
    }

    /**
     * Completes `startLoginFlow`: it sends the stored request values together with the integrity
     * token and the current region. If any lateinit field was never assigned, the resulting
     * exception is caught and logged with the others.
     */
    override fun onTokenReceived(integrityToken: String) {
        try {
            integrityRepository.authenticateUser(
                applicationContext,
                mApp,
                mAppVersion,
                mAppType,
                mAuthToken,
                mAction,
                mDeviceId,
                mUserToken,
                mDeviceToken,
                mValue,
                this,
                integrityToken,preferenceStore.getSecureString(applicationContext, "DEFAULT_REGION")
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
