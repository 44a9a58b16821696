package app.about

import analytics.AnalyticsTracker
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import app.verify.VerifySuccess
import app.verify.VerifyOutcome
import app.verify.VerifyUserController
import com.quarevex.BaseFragment
import com.quarevex.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity
import com.dorbedex.dorbedex.SessionState
import com.login.CheckUserResponseWrapper
import com.login.IntegrityTokenFetcher
import com.login.LoginRepository2
import com.login.TokenPair
import com.zenmedex.model.Organization
import com.utilities.ActionEnum
import com.utilities.CountryInfoJson
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult
import org.greenrobot.eventbus.Subscribe
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import java.io.IOException
import timber.log.Timber

/**
 * Screen for adding a phone credential. Flow: submit runs checkUser; an unregistered number either
 * goes through the integrity-token path (authenticateUser) or straight to addCredential; success
 * opens PhoneVerifyCodeActivity (request 32), and its OK result stores the phone data and pops
 * this fragment.
 */
open class AddPhoneFragment : BaseFragment(), TextWatcher, View.OnClickListener, IntegrityTokenFetcher.TokenListener {


    private lateinit var mApp: String

    /**
     * Stores version data of application
     */
    private lateinit var mAppVersion: String

    /**
     * Store application type
     */
    private lateinit var mAppType: String

    /**
     * Store authToken information
     */
    private lateinit var mAuthToken: String

    /**
     * Stores the action data
     */
    private lateinit var mAction: ActionEnum

    /**
     * Stores the deviceID data
     */
    private lateinit var mDeviceId: String

    /**
     * Stores the userToken information
     */
    private lateinit var mUserToken: String

    /**
     * Stores the device token information via shared preference
     */
    private lateinit var mDeviceToken: String

    /**
     * Stores the data
     */
    private lateinit var mValue: String

    /**
     * Boolean variable, true if Number entered are minimum constrained of phone number
     */
    private var mDigitsValid = false

    /**
     * TextView of Notes text
     */
    private lateinit var mTextNoteStandard: TextView

    /**
     * Textview of Add Phone Submit Button
     */
    private lateinit var mTextSubmitButton: TextView

    /**
     * TextView of Country Code
     */
    private lateinit var mTextCountryCode: TextView

    /**
     * TextView of the required field marker
     */
    private lateinit var mTextRequired: TextView

    /**
     * ImageView of flag icon
     */
    private lateinit var mImageFlag: ImageView

    /**
     * EditText of Phone number
     */
    private lateinit var mEditTextVerifyInput: EditText

    /**
     * Parent RelativeLayout of the screen
     */
    private lateinit var mRelativeLayoutParentLayout: RelativeLayout

    /**
     * CoordinatorLayout instance is used to show snack bars.
     */
    private lateinit var mCoordinatorLayout: CoordinatorLayout


    /**
     * Toolbar of the hosting activity
     */
    private lateinit var mToolbar: Toolbar

    /**
     * Linear Layout Country Section
     */
    private lateinit var mLayoutCountyCode: LinearLayout

    /**
     * Analytics to track verify
     */
    private val mVerifyAnalytics = HashMap<String, String>()

    /**
     * Login phone instance is used for login decision on the Phone
     */
    private var mLoginPhoneApi = LoginRepository2()

    private var mPreferences = PreferenceStore()

    /**
     * Repository used to add the credential once the integrity token is received
     */
    private var mCredentialRepository = AuthRepository()

    /**
     * Add Credential instance is used to verify the user
     */
    private var mAddCredentialApi = VerifyUserController()

    /**
     * Stores the minimum number of digits of a phone number of the selected country
     */
    private var mMinimumDigit = ""


    private val mAddPhoneAnalytics = HashMap<String, String>()

    /**
     * Alphabetic code of the selected country
     */
    private var mCountryAlphabeticCode = ""

    /**
     * Stores the data required to add the credential and requests an integrity token
     *
     * @param mContext    - Activity context is passed
     * @param app         - String value of application name
     * @param version     - String value of application version code name
     * @param appType     - String value of application type
     * @param authToken   - String value of auth token string
     * @param deviceId    - String value of device ID for device unique identification
     * @param userToken   - String value of userToken
     * @param deviceToken - String value of deviceToken for device level authentication
     * @param value       - Phone number: String data with country code format
     *
     */
    private fun startCredentialFlow(
        mContext: Context?,
        app: String,
        version: String,
        appType: String,
        authToken: String,
        deviceId: String,
        userToken: String,
        deviceToken: String,
        value: String
    ) {

        // These fields are held because onTokenReceived arrives later through the listener and
        // needs the same values; they are lateinit, so onTokenReceived must only run after this
        // method has set them.
        this@AddPhoneFragment.mApp = app
        this@AddPhoneFragment.mAppVersion = version
        this@AddPhoneFragment.mAppType = appType
        this@AddPhoneFragment.mAuthToken = authToken

        this@AddPhoneFragment.mAction = ActionEnum.ADD_CREDENTIAL

        this@AddPhoneFragment.mDeviceId = deviceId
        this@AddPhoneFragment.mUserToken = userToken

        this@AddPhoneFragment.mDeviceToken = deviceToken

        this@AddPhoneFragment.mValue = value

        // The request hash is set from the auth token before the token is requested, so the
        // returned integrity token is bound to this auth token.
        IntegrityTokenFetcher.setRequestHash(this@AddPhoneFragment.mAuthToken)

        // Replies come back to this fragment through onTokenReceived.
        IntegrityTokenFetcher.requestToken(requireContext(), this@AddPhoneFragment)

    }


    /**
     * function to submit phone number
     *
     * @param mContext - Activity context is passed
     * @param mApp - String value of application name
     * @param version - String value of application version code name
     * @param appType - String value of application type
     * @param userName - Phone number with country code
     * @param deviceId - String value of device ID
     */
    private fun submitPhoneNumber(
        mContext: Context?,
        mApp: String,
        version: String,
        appType: String,
        userName: String,
        deviceId: String
    ) {
        // "phone" is the credential type sent with the user name; the reply arrives as a
        // CheckUserResponseWrapper or a TokenPair event handled by the @Subscribe methods below.
        mLoginPhoneApi.checkUser(
            requireContext(),
            mApp,
            version,
            appType,
            userName,
            "phone",
            deviceId,
            this,
            mPreferences.getSecureString(mContext, "DEFAULT_REGION")
        )
    }


    /**
     * Setting NOTE TEXT STANDARD content formatting
     */
    private fun showNoteText() {
        // The note is built as a bold, title-coloured prefix, a space, then the plain body text,
        // all appended to whatever the view already holds.
        val initialText = requireActivity().getString(R.string.note)
        val coloredText = Html.fromHtml(wrapInColorHtml(initialText))
        val span = SpannableString(coloredText)
        span.setSpan(StyleSpan(Typeface.BOLD), 0, span.length, 0)
        mTextNoteStandard.append(span)
        mTextNoteStandard.append(" ")
        mTextNoteStandard.append(requireActivity().getString(R.string.note_text_standard_1))
    }

    /**
     * toHexString of a colour int includes the alpha byte, so an opaque colour gives eight hex
     * digits, e.g. 0xFF112233 becomes "ff112233".
     */
    private fun wrapInColorHtml(s: String): String {
        return "<font color=#" + Integer.toHexString(requireContext().resources.getColor(R.color.titleColor)) + "><b>" + s + "</b></font>"
    }


    /**
     * returns the drawable resource from asset bundle
     *
     * @param context - context of current activity
     * @param fileName - File location
     * @return the flag drawable, or null if it cannot be loaded
     */
    private fun loadFlagDrawable(context: Context?, fileName: String): Drawable? {
        // A null context throws here rather than returning null; only a missing or unreadable
        // asset gives the null result.
        val assets = context!!.assets
        try {
            // Flags are looked up by the country's alphabetic code as "flags/<code>.png" in the
            // assets.
            val ims = assets.open("flags/" + fileName + ".png")
            // Load image as Drawable
            return ims.use { Drawable.createFromStream(it, null) }
        } catch (ex: IOException) {

            Timber.d(ex)
        }

        return null
    }


    /**
     * Stores the entered phone data and closes the screen
     */
    private fun finishWithResult(){
        // These four values are written together so a later reader sees a matching country,
        // number, minimum length and dial code.
        mPreferences.putString(
            activity,
            "COUNTRY_ALPHABETIC_CODE",
            mCountryAlphabeticCode
        )
        mPreferences.putString(
            activity,
            "PHONE_NUMBER",
            mEditTextVerifyInput.text.toString()
        )

        mPreferences.putString(
            activity,
            "COUNTRY_PHONE_MINIMUM_DIGITS",
            mMinimumDigit
        )

        mPreferences.putString(
            activity,
            "COUNTRY_PHONE_CODE",
            mTextCountryCode.text.toString()
        )
        // The screen is closed only after the preferences are written, and the success event is
        // logged after the pop.
        requireFragmentManager().popBackStack()
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_PHONE, "status", "success")

    }

    /**
     * Dynamic accessibility label for  the Country Code Section
     */
    private fun setCountryAccessibilityLabel(countyName: String) {
        // The label joins the prompt and "<country label> <name>" with a newline so a screen
        // reader reads the two parts separately.
        mLayoutCountyCode.contentDescription =
            requireActivity().resources.getString(R.string.AlAskEnterCountry) + "\n" +
                    requireActivity().resources.getString(R.string.country_label) + " " + countyName
    }

    /**
     * Mutator method for digit valid
     *
     * @param isValid - status variable to validate minimum digits
     */
    private fun setDigitsValid(isValid: Boolean) {
        mDigitsValid = isValid
    }


    /**
     * function to set toolbar
     */
    private fun setupActionBar() {
        // Requires a hosting AppCompatActivity with a support action bar; either missing throws.
        val activity = activity as AppCompatActivity?
        val actionBar = activity!!.supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        val text = SpannableString(getString(R.string.verify_add_phone_title))
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        actionBar.title = text
        // The toolbar gets the plain title as its description, since the bold span adds nothing
        // for screen readers.
        mToolbar.contentDescription = getString(R.string.verify_add_phone_title)
        ViewCompat.setAccessibilityHeading(mToolbar, true)
    }


    companion object {

    }

    /**
     * Called when the integrity token is received
     */
    override fun onTokenReceived(integrityToken: String) {
        // Any exception from starting the request is only logged, so the user sees no error for a
        // failure here.
        try {

            mCredentialRepository.authenticateUser(
                requireContext(),
                mApp,
                mAppVersion,
                mAppType,
                mAuthToken,
                mAction.getActionName(),
                mDeviceId,
                mUserToken,
                mDeviceToken,
                mValue,
                this,
                integrityToken,
                mPreferences.getSecureString(requireContext(), "DEFAULT_REGION")
            )
        } catch (e: Exception) {

            Timber.e(e)
        }
    }

    override fun onViewInflated(view: View?) {

        // The toolbar belongs to the hosting activity, not to the inflated view, so it is found
        // through requireActivity().
        mToolbar = requireActivity().findViewById(R.id.toolbar)
        mTextNoteStandard = view!!.findViewById(R.id.not_receive_code)
        mTextSubmitButton = view.findViewById(R.id.submit_button)
        // The button's spoken label is its text plus " Button", taken from the text at inflate
        // time.
        Utils.delegateAccessibility(
            mTextSubmitButton,
            mTextSubmitButton.text.toString() + " Button"
        )
        mImageFlag = view.findViewById(R.id.flag_image)
        mTextCountryCode = view.findViewById(R.id.country_code)
        mTextRequired = view.findViewById(R.id.textview_name_mandatory_star)
        mEditTextVerifyInput = view.findViewById(R.id.verificationInput)
        mRelativeLayoutParentLayout = view.findViewById(R.id.relative_parent)
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout) as CoordinatorLayout
        mLayoutCountyCode = view.findViewById(R.id.layout_county_code)

    }

    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Order matters: views must be bound before onBaseReady sets listeners and before the
        // action bar and note text use them.
        val rootView = inflater!!.inflate(R.layout.activity_add_a_phone, parent, false)

        onViewInflated(rootView)

        onBaseReady()
        setupActionBar()
        showNoteText()
        mEditTextVerifyInput.addTextChangedListener(this)
        // Ten digits is the starting minimum until a country is picked; the matching initial
        // country label is the one set below.
        mMinimumDigit = "10"

        // The alphabetic code is derived from the dial code shown in the layout and saved at once,
        // so a stored value exists even if no country is picked.
        mCountryAlphabeticCode =
            CountryInfoJson.getCountryNameMinimumDigitFromJson(
                requireActivity(),
                mTextCountryCode.text.toString(),
                false
            )
        mPreferences.putString(
            activity,
            "COUNTRY_ALPHABETIC_CODE",
            mCountryAlphabeticCode
        )

        // Together with onCreateOptionsMenu this leaves the options menu empty on this screen.
        setHasOptionsMenu(true)

        val currentCountry =
            requireActivity().resources.getString(R.string.united_states)

        setCountryAccessibilityLabel(currentCountry)

        return rootView
    }

    override fun onBaseReady() {
        mTextSubmitButton.setOnClickListener(this)
        mLayoutCountyCode.setOnClickListener(this)
        mRelativeLayoutParentLayout.setOnClickListener(this)
    }

    /**
     * The minimum is compared with the raw text length, so any characters count, e.g. "555123456"
     * (9) fails a minimum of 10.
     */
    override fun afterTextChanged(s: Editable) {
        // Integer.valueOf throws if mMinimumDigit is not a number; unlike onActivityResult, this
        // path does not catch it.
        if (mEditTextVerifyInput.text.toString()
                .length >= Integer.valueOf(mMinimumDigit)
        ) {
            setDigitsValid(true)
        } else {
            setDigitsValid(false)
        }
        // Visibility 0 is View.VISIBLE and 8 is View.GONE: the required marker shows only while
        // the field is empty.
        if (s.toString() == "") {
            mTextRequired.visibility = 0
        } else mTextRequired.visibility = 8

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Result of the country picker; KEY_ARRAY_DATA holds [alphabetic code, dial code,
            // minimum digits, country name] at indexes 0 to 3.
            18 ->
                if (resultCode == Activity.RESULT_OK) {
                    mImageFlag.background = null
                    mTextCountryCode.text = data!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![1]
                    mImageFlag.setImageDrawable(
                        loadFlagDrawable(
                            activity,
                            data.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
                        )
                    )
                    mCountryAlphabeticCode =
                        data.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
                    mMinimumDigit = data.getStringArrayListExtra("KEY_ARRAY_DATA")!![2]
                    // The number already typed is checked again against the new country's minimum,
                    // since afterTextChanged only runs on edits.
                    try {
                        if (mEditTextVerifyInput.text.toString()
                                .length >= Integer.valueOf(mMinimumDigit)
                        ) {
                            setDigitsValid(true)
                        } else {
                            setDigitsValid(false)
                        }
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                    val arrayData: ArrayList<String>? = data.getStringArrayListExtra("KEY_ARRAY_DATA")
                    setCountryAccessibilityLabel(arrayData!![3])
                }

            // Result of the verify-code screen: on OK the phone data is stored and this screen
            // closes.
            32 ->
                if (resultCode == Activity.RESULT_OK) {
                    finishWithResult()
                }
        }
    }

    /**
     * Receiving the response of the add phone request
     *
     * @param unLinkResponseEvent - Event type containing information related to UnLink and Link to other Device
     *  Event update us after link the account success and takes us to verify phone page
     */
    @Subscribe
    fun onAddPhoneEvent(unLinkResponseEvent: UnlinkResult) {
        // Only a "success" status, in any letter case, moves on; other statuses do nothing here.
        if (unLinkResponseEvent.unlinkData.status.equals(
                "success",
                true
            )
        ) {
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_PHONE, "status", "attempt")
            val bundle = Bundle()
            Utils.startActivityResult(
                activity,
                PhoneVerifyCodeActivity::class.java,
                bundle, "PHONE_NUMBER_BUNDLE_KEY",
                mTextCountryCode.text.toString() + mEditTextVerifyInput.text.toString(),
                "CLASS_TAG",
                "AddAPhoneFragment",
                32,
                true
            )
        }
    }

    /**
     * Receiving the error response of UnLink and Link API
     *
     * @param unlinkErrorEvent - error code of API
     */
    @Subscribe
    fun onAddPhoneEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        // Listed error codes go to the unlink flow only when SUCCESS_DASHBOARD is set; otherwise,
        // and for unlisted codes, a snackbar shows the mapped message.
        if (ErrorCodeJson.getErrorsCodeList().contains(
                unlinkErrorEvent.errorCode
            )
        ) {
            if (mPreferences.getSecureString(
                    activity,
                    "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                Utils.unLinkDeviceFromOtherDevice(
                    activity,
                    mPreferences,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage,
                    mCoordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        unlinkErrorEvent.errorCode,
                        unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                mCoordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                ), true
            )
        }

        // Failure is logged for every error, whichever branch ran above.
        mAddPhoneAnalytics["status"] = "failure"
        mAddPhoneAnalytics["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            activity,
            unlinkErrorEvent.errorCode,
            unlinkErrorEvent.errorMessage
        )
        AnalyticsTracker.logEventProperties(AnalyticsTracker.EVENT_ADD_PHONE, mAddPhoneAnalytics)
    }

    /**
     * Receiving the error response of CheckUser API
     *
     * @param loginPhoneDataErrorEvent - API error code
     */
    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: TokenPair) {
        // This event carries the error code in accessToken and the message in refreshToken.
        if (loginPhoneDataErrorEvent.accessToken != null) {
            if (ErrorCodeJson.getErrorsCodeList().contains(loginPhoneDataErrorEvent.accessToken)) {
                if (mPreferences.getSecureString(
                        activity,
                        "SUCCESS_DASHBOARD"
                    ).isNotEmpty()
                ) {
                    Utils.unLinkDeviceFromOtherDevice(
                        activity, mPreferences, loginPhoneDataErrorEvent.accessToken,
                        loginPhoneDataErrorEvent.refreshToken, mCoordinatorLayout
                    )
                } else {
                    Utils.showSnackBar(
                        mCoordinatorLayout,
                        ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                            activity,
                            loginPhoneDataErrorEvent.accessToken,
                            loginPhoneDataErrorEvent.refreshToken
                        ), true
                    )
                }
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        loginPhoneDataErrorEvent.accessToken,
                        loginPhoneDataErrorEvent.refreshToken
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                mCoordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    loginPhoneDataErrorEvent.accessToken,
                    loginPhoneDataErrorEvent.refreshToken
                ), true
            )
        }
    }


    /**
     * Receive the response from the CheckUser API
     *
     * @param loginPhoneDataResponseEvent - Event type containing information related to CheckUser
     *  Event update us after Check User Api call success
     */

    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: CheckUserResponseWrapper) {
        // registered is compared with "false" ignoring case; any other value, even an empty one,
        // is treated as already registered.
        val isRegistered =
            loginPhoneDataResponseEvent.checkUserResponse.data.registered
        if (isRegistered.equals(
                "false",
                true
            )
        ) {

            // The auth token is stored first because the integrity path below reads it back from
            // the preferences.
            mPreferences.putString(
                activity,
                "AUTH_TOKEN",
                loginPhoneDataResponseEvent.checkUserResponse.data.authToken
            )
            // When authentication is required the credential is added through the integrity-token
            // path; otherwise addCredential is called directly.
            if (loginPhoneDataResponseEvent.checkUserResponse.authenticationRequired) {
                startCredentialFlow(
                    activity,
                    "id123",
                    Utils.getVersionCodeName(activity, false),
                    requireActivity().resources.getString(R.string.app_type),
                    mPreferences.getSecureString(activity, "AUTH_TOKEN"),
                    DeviceID().getDeviceId(activity),
                    mPreferences.getSecureString(activity, "USER_TOKEN"),
                    mPreferences.getSecureString(activity, "DEVICE_TOKEN"),
                    mTextCountryCode.text.toString() + mEditTextVerifyInput.text.toString()

                )
            } else {

                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_PHONE, "status", "attempt")
                mAddCredentialApi.startVerifyUserWithAction(
                    activity,
                    "id123",
                    loginPhoneDataResponseEvent.checkUserResponse.data.authToken,
                    "add-credential",
                    DeviceID().getDeviceId(activity),
                    mPreferences.getSecureString(activity, "USER_TOKEN"),
                    mPreferences.getSecureString(activity, "DEVICE_TOKEN"),
                    Utils.getVersionCodeName(activity, false),
                    resources.getString(R.string.app_type),
                    this
                )
            }
            // The current action is set on both paths, after the request has been started.
            val sessionState = SessionState.getInstance()
            sessionState!!.setLabel("add-credential")

        } else {
            DialogBox(
                requireContext(),
                requireActivity().resources.getString(R.string.user_alreadyregistered_title),
                requireActivity().resources.getString(R.string.user_alreadyregistered_message),
                requireActivity().resources.getString(android.R.string.ok),
                AddPhoneDialogListener()
            )

        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.submit_button -> {

                Utils.hideSoftKeyboard(activity)
                // Empty input gets its own message before the minimum-digit check.
                if (mEditTextVerifyInput.text.toString().isEmpty()) {
                    Utils.showSnackBar(
                        mCoordinatorLayout,
 getString(R.string.phone_required),
                        true
                    )
                    return
                }
                // mDigitsValid comes from the last text change or country pick, not from a new
                // check here.
                if (mDigitsValid) {
                    submitPhoneNumber(
                        activity,
 "id123",
                        Utils.getVersionCodeName(activity, false),
                        requireActivity().resources.getString(R.string.app_type),
                        mTextCountryCode.text.toString() + mEditTextVerifyInput.text.toString(),
                        DeviceID().getDeviceId(activity)
                    )

                } else {
                    Utils.showSnackBar(
                        mCoordinatorLayout,
                        requireActivity().resources.getString(R.string.phone_invalid),
                        true
                    )
                }
            }
            R.id.layout_county_code -> {

                Utils.hideKeyboardFrom(
                    activity,
                    view
                )
                Utils.startActivityResult(
                    activity,
                    CountrySelectionList::class.java,
                    18,
                    true
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared before the super call so no inherited items show on this screen.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }


    /**
     * @param verifyErrorEvent - error code in from server
     *  Event update when an API error occured
     *  Event update show snackBar and error message are to user
     */
    @Subscribe
    fun onVerifyErrorEvent(verifyErrorEvent: VerifyOutcome) {
        // A listed error code on a signed-in device unlinks it; any other error, as in the other
        // error handlers, shows a snackbar with the mapped message. The analytics below run in
        // every case.
        if (ErrorCodeJson.getErrorsCodeList()
                .contains(verifyErrorEvent.errorCode) && mPreferences.getSecureString(
                    activity,
                    "SUCCESS_DASHBOARD"
                ).isNotEmpty()
        ) {
            Utils.unLinkDeviceFromOtherDevice(
                activity,
                mPreferences,
                verifyErrorEvent.errorCode,
                verifyErrorEvent.errorMessage,
                mCoordinatorLayout
            )
        } else {
            Utils.showSnackBar(
                mCoordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage
                ), true
            )
        }
        mVerifyAnalytics["status"] = "failure"
        mVerifyAnalytics["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            activity,
            verifyErrorEvent.errorCode,
            verifyErrorEvent.errorMessage
        )
        AnalyticsTracker.logEventProperties(AnalyticsTracker.EVENT_ADD_PHONE, mVerifyAnalytics)
    }

    /**
     * @param verifyEmailDataResponse - event response
     * Event update when API response occured
     * Event update when onboarding reach to verify the user
     */
    @Subscribe
    fun onVerifyResponseEvent(verifyEmailDataResponse: VerifySuccess) {

        // On success the tokens are stored before finishWithResult closes the screen.
        if (verifyEmailDataResponse.response.status.equals(
                "success",
                true
            )
        ) {
            Utils.storeTokensInSharedPreference(
                activity,
                verifyEmailDataResponse,
                mPreferences
            )
            finishWithResult()
        }
    }


    /**
     * The already-registered dialog only needs an OK button; every callback is left empty on
     * purpose, so closing it leaves the user on this screen.
     */
    class AddPhoneDialogListener : IDialogBoxListener {
        override fun getInputData(input: CharSequence) {
            // Do nothing
        }

        override fun getListSelectData(
            i: Int,
            selectData: String,
            selectDataUrl: String,
            organization: Organization
        ) {
            // Do nothing
        }

        override fun onDialogCancelPressed() {
            // Do nothing
        }

        override fun onDialogOkPressed() {
            // Do nothing
        }

    }
}
