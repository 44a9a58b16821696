/*
 * Collects an alternate email address, sends it through a server check, an authenticate call
 * backed by an integrity token and an email code verification, and then adds it to the stored
 * alternate email list. A submit tap or the Enter key validates the field and calls checkUser. The
 * CheckUserResponseWrapper handler stores the returned auth token, copies the device and user
 * tokens into fields and requests an integrity token; the token callback then sends
 * authenticateUser. A successful UnlinkResult opens EmailVerifyCodeActivity for request code 33.
 * An OK result from that screen saves the email to preferences and the local user record, then
 * closes this screen. Error events become snackbar messages or start a device unlink flow.
 */
package profile.ui

import analytics.AnalyticsTracker
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult
import app.prefs.PreferenceStore
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.login.CheckUserResponseWrapper
import com.login.IntegrityTokenFetcher
import com.login.LoginRepository2
import com.login.TokenPair
import com.utilities.ActionEnum
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.ErrorCodeJson
import com.utilities.SignInType
import com.utilities.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * this fragment is used for adding alternate email
 */
class AddAlternateEmailFragment : BaseFragment(), View.OnKeyListener, TextWatcher, View.OnClickListener, IntegrityTokenFetcher.TokenListener {

    /**
     * This field and the string fields below hold the authenticate parameters.
     * storeParamsAndAuthenticate writes all of them before it requests the integrity token, and
     * onTokenReceived reads them. If the callback ran before they were set, the lateinit read
     * would throw, and onTokenReceived's catch would log it.
     */
    private lateinit var mAction: ActionEnum
    private lateinit var mDeviceId: String
    private lateinit var mUserToken: String
    private lateinit var mDeviceToken: String
    private lateinit var mValue: String
    /**
     * Recomputed after every edit by updateEmailValidity. It is false while the field is empty.
     */
    private var isEmailValid: Boolean = false
    private lateinit var imm: InputMethodManager

    private lateinit var mTextSubmitButton: TextView
    private lateinit var mTextNote: TextView
    private lateinit var mEditEmailInput: EditText
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mLayoutEditEmailInput: LinearLayout
    private lateinit var mDatabaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo
    private lateinit var toolbar: Toolbar
    private lateinit var mTextAsterics: TextView
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String

    /**
     * Holds every key this screen reads or writes, among them DEFAULT_REGION, ALTERNATE_EMAILS,
     * AUTH_TOKEN, USER_TOKEN, DEVICE_TOKEN, SUCCESS_DASHBOARD and EMAIL_NEW_ID.
     */
    private val preferences = PreferenceStore()

    /**
     * checkUser and authenticateUser are given this fragment as the listener argument.
     */
    private val loginService = LoginRepository2()
    private val unLinkService = AuthRepository()

    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflater is force-unwrapped, so a null inflater throws here. The view is not
        // attached to the parent because the caller adds the returned view.
        val view = inflater!!.inflate(
            LayoutIds.fragment_add_alternate_email,
            parent, false
        )
        // Fetched here and used later by verifyOtpResult to read and rewrite the user record and
        // photo.
        mDatabaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(activity)
        // Binding must come first, because onBaseReady and the listener calls below use the
        // lateinit views it assigns.
        onViewInflated(view)
        onBaseReady()
        val title = requireActivity().resources.getString(StringIds.add_email_address)
        setupToolbar(title)
        mEditEmailInput.setOnKeyListener(this)
        mEditEmailInput.addTextChangedListener(this)
        // Gives the empty field its initial accessibility description. afterTextChanged applies it
        // again whenever the field becomes empty.
        Utils.setContentDescriptionForHint(
            activity,
            mEditEmailInput,
            requireActivity().getString(StringIds.hint_email_address),
            requireActivity().getString(StringIds.hint_edit_box_description)
        )
        updateSubmitButtonDescription()
        // Enables onCreateOptionsMenu, which clears every menu item while this screen is shown.
        setHasOptionsMenu(true)
        // Assigned before the view is returned, so it is ready before the layout click handler can
        // use it.
        imm = requireActivity().getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        return view
    }

    companion object {
        /**
         * Passed to Utils.startActivityResult together with the CLASS_TAG key when the
         * verification screen is opened.
         */
        var screenName: String = "AddAlternateEmail"
    }

    override fun onViewInflated(view: View?) {
        // The toolbar belongs to the host activity's layout, not this fragment's view, so it is
        // looked up on the activity.
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        mTextSubmitButton = view!!.findViewById(ResourceIds.submit_button)
        // The spoken label is the button's visible text followed by the button suffix string.
        Utils.delegateAccessibility(mTextSubmitButton, mTextSubmitButton.text.toString() + getString(StringIds.accessibility_button_suffix))
        mEditEmailInput = view.findViewById(ResourceIds.edit_email_input)
        mCoordinatorLayout = view.findViewById(ResourceIds.coordinatorLayout)
        mTextNote = view.findViewById(ResourceIds.text_view_note)
        mLayoutEditEmailInput = view.findViewById(ResourceIds.layout_edit_email_input)
        mTextAsterics = view.findViewById(ResourceIds.text_view_name_mandatory_star)
    }

    override fun onBaseReady() {
        mTextSubmitButton.setOnClickListener(this)
        mLayoutEditEmailInput.setOnClickListener(this)
    }

    override fun onClick(view: View) {

        // Only two views are registered. Tapping the wrapper layout around the input opens the
        // soft keyboard for the field.
        when (view.id) {
            ResourceIds.submit_button -> {
                onSubmitClicked(view, isEmailValid)
            }
            ResourceIds.layout_edit_email_input -> {
                imm.showSoftInput(mEditEmailInput, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    override fun onResume() {
        // The activity title is set again on every resume, including the return from the
        // verification screen.
        super.onResume()
        (activity as AppCompatActivity?)!!.title = requireActivity().resources.getString(StringIds.add_email_address)
    }

    /* Sets the content description of the submit button */
    private fun updateSubmitButtonDescription() {
        mTextSubmitButton.contentDescription = resources.getString(StringIds.submit_button_content_description)
    }

    /**
     * updateEmailValidity() is performed on changes of email
     */
    private fun updateEmailValidity() {
        // An empty field is always invalid. Any other text is judged by Utils.emailValidator.
        if (mEditEmailInput.text.toString().isEmpty()) {
            isEmailValid = false
        } else {
            if (mEditEmailInput.text.toString().isNotEmpty()) {
                isEmailValid = Utils.emailValidator(activity, mEditEmailInput.text.toString())
            }
        }
    }

    // text watcher for checking the email text
    override fun afterTextChanged(editable: Editable) {
        // The hint description is refreshed first, then validity is recomputed. The mandatory
        // asterisk shows only while the field is empty.
        setHintContentDescription(activity, mEditEmailInput)
        updateEmailValidity()
        if (editable.toString() != "") {
            mTextAsterics.visibility = View.GONE
        } else {
            mTextAsterics.visibility = View.VISIBLE
        }
    }


    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    /*When edit text is empty then we need to use setContentDescriptionForHint() to utilize the accessibility mode*/
    private fun setHintContentDescription(context: Context?, editText: EditText?) {
        // Applied only when the field is empty. Once text is present, the hint-based description
        // is left unchanged.
        if (editText!!.text.isEmpty()) {
            Utils.setContentDescriptionForHint(
                context, editText,
                requireContext().getString(StringIds.hint_email_address),
                requireContext().getString(StringIds.hint_edit_box_description)
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /*This call of verify OTP screen after submit OTP successfully*/
        if (requestCode == 33) {
            // Only an OK result for request code 33 is handled, which is the code
            // onChangeEmailEvent uses to start the verify screen. A cancel leaves this screen open
            // and changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                verifyOtpResult(data)
            }
        }
    }

    /* Sends the entered email to the check-user API */
    private suspend fun sendOtpRequest(context: Context?, appName: String, mAppVersion: String, mAppType: String, identifier: String, deviceId: String) {
        // Send email data to server
        val region = preferences.getSecureString(context, "DEFAULT_REGION")
        // Uses the fixed identifier type "email", the region stored under DEFAULT_REGION and this
        // fragment as the listener.
        loginService.checkUser(
            requireContext(), appName, mAppVersion,
            mAppType, identifier, "email", deviceId, this, region
        )
    }

    /*This is called after OTP Verification*/
    private fun verifyOtpResult(data: Intent?) {
        // The scope is not tied to the fragment lifecycle. If the fragment is detached,
        // requireContext throws and the catch only logs it. The back stack is popped after the try
        // block, so the screen closes even when saving fails.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val context = requireContext()
                val region = withContext(Dispatchers.IO) {
                    preferences.getSecureString(context, "DEFAULT_REGION")
                }
                val mAlternateEmailArrayList = withContext(Dispatchers.IO) {
                    preferences.getStringList(context, "ALTERNATE_EMAILS")
                }

                val mEmailExisted = mEditEmailInput.text.toString()
                if (!mAlternateEmailArrayList.contains(mEmailExisted)) {
                    mAlternateEmailArrayList.add(mEmailExisted)
                }

                withContext(Dispatchers.IO) {
                    // The list is written back to preferences as a new ArrayList copy.
                    preferences.putList(context.applicationContext, "ALTERNATE_EMAILS", ArrayList(mAlternateEmailArrayList))
                }

                val userInfo = withContext(Dispatchers.IO) {
                    // Reads the current user record and replaces its alternate email list with the
                    // updated one. The record is then stored again with the existing photo bytes
                    // and region.
                    val userInfo = mDatabaseHelperDashBoardInfo.getUserInfo(preferences)
                    userInfo.setAlternateEmailsList(mAlternateEmailArrayList)
                    userInfo // return it
                }

                // Getting Image from Local Db
                val mUserImageByteArray = withContext(Dispatchers.IO) {
                    mDatabaseHelperDashBoardInfo.getUserImageByteArray("user_photo_byte_array")
                }
                
                withContext(Dispatchers.IO) {
                    mDatabaseHelperDashBoardInfo.insertUserInfo(userInfo, mUserImageByteArray, region)
                }
                // Logged only after the preference and database writes above finish without
                // throwing.
                AnalyticsTracker.logEvent(AnalyticsTracker.ADD_ALTERNATE_EMAIL, "status", "success");

                // Get message from OTP verification screen
                val mSuccessMessage = data?.getStringExtra("VERYFY_OTP_SUCCESS_MSG")
                // Show success message
                if (mSuccessMessage != null) {
                    // A toast appears only if the verification screen returned a message under
                    // VERYFY_OTP_SUCCESS_MSG.
                    Utils.showToastMessage(mSuccessMessage, activity, false)
                }
            }
            catch (e: Exception) {
                Timber.e(e, "Failed to handle OTP verification result")
            }

            // Close Back Screen
            activity?.supportFragmentManager?.popBackStack()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clear the menu
        menu.clear()
        // The menu is cleared before the superclass runs, so items added by the superclass remain.
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    /* On press of enter key, call the next button on click code*/
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Reacts only to the key-down of Enter, so one key press submits once. Returning false
        // lets the event continue to other handlers.
        if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            onSubmitClicked(view, isEmailValid)
        }
        return false
    }

    private fun onSubmitClicked(view: View, isNextButton: Boolean) {
        Utils.hideKeyboardFrom(activity, view)
        // An empty field and an invalid address each show a snackbar. Only a valid address reaches
        // the network call.
        if (mEditEmailInput.text.toString().isEmpty()) {
            Utils.showSnackBar(mCoordinatorLayout, requireActivity().resources.getString(StringIds.error_empty_email), true)
        } else if (mEditEmailInput.text.toString().isNotEmpty()) {
            // Send Email
            if (!Utils.emailValidator(activity, mEditEmailInput.text.toString())) {
                Utils.showSnackBar(mCoordinatorLayout, requireActivity().resources.getString(StringIds.error_invalid_email), true)
            } else {
                // Launched in the fragment's lifecycleScope, so the check-user call is cancelled
                // if the fragment is destroyed.
                lifecycleScope.launch {
                    val version = Utils.getVersionCodeName(activity, false);
                    val appType = requireActivity().resources.getString(StringIds.app_type)
                    val userToken = mEditEmailInput.text.toString();
                    val deviceId = DeviceID().getDeviceId(activity)
                    // The entered email is sent as the identifier, along with the app version, the
                    // app type string and the device id.
                    sendOtpRequest(activity, "id123", version, appType, userToken, deviceId)
                }
            }
        }
    }

    /* Method to setup the toolbar */
    private fun setupToolbar(mTitle: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(mTitle)
        // The bold span covers the whole title. For a nine-character title it spans indices 0 to
        // 9, and this styled text replaces the plain title set just above.
        val mActionBarTitle = SpannableString(mTitle)
        mActionBarTitle.setSpan(StyleSpan(Typeface.BOLD), 0, mActionBarTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(mActionBarTitle)
        // Screen readers announce the toolbar as a heading with the title text.
        toolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }


    /* Called with the integrity token; sends the stored parameters to the server */
    override fun onTokenReceived(integrityToken: String) {
        try {
            // Send OTP to the server
            val regionCode = preferences.getSecureString(requireContext(), "DEFAULT_REGION")
            // Sends the fields stored by storeParamsAndAuthenticate together with the fresh
            // integrity token and the DEFAULT_REGION value. Any exception is only logged.
            unLinkService.authenticateUser(
                requireContext(), mApp, mAppVersion,
                mAppType, mAuthToken, mAction.actionName, mDeviceId, mUserToken, mDeviceToken, mValue, this, integrityToken, regionCode
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /*Set the parameter which is passed on using token*/
    private fun storeParamsAndAuthenticate(
        context: Context,
        mApp: String, mAppVersion: String,
        mAppType: String, mAuthToken: String,
        mDeviceId: String, mUserToken: String, mDeviceToken: String, mValue: String
    ) {
        // Every field must be assigned before requestToken, because the token callback reads them
        // all.
        this.mApp = mApp
        this.mAppVersion = mAppVersion
        this.mAppType = mAppType
        this.mAuthToken = mAuthToken
        this.mAction = ActionEnum.ADD_ALTERNATE_EMAIL
        this.mDeviceId = mDeviceId
        this.mUserToken = mUserToken
        this.mDeviceToken = mDeviceToken
        this.mValue = mValue
        // The auth token is set as the request hash before the token is requested. The resulting
        // token is delivered to onTokenReceived.
        IntegrityTokenFetcher.setRequestHash(mAuthToken)
        // Request a new token - will be received via onTokenReceived callback
        IntegrityTokenFetcher.requestToken(requireContext(), this)
    }

    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        // Returns without doing anything if the fragment has no activity.
        val safeActivity = activity ?: return
        
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val mSuccessDashboard = withContext(Dispatchers.IO) {
                    preferences.getSecureString(safeActivity, "SUCCESS_DASHBOARD")
                }
                
                // The message text is resolved from the error code and server message before
                // deciding how to show it.
                val result = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    safeActivity,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                )
                // A listed error code starts Utils.unLinkDeviceFromOtherDevice only when
                // SUCCESS_DASHBOARD holds a value. Otherwise, and for any unlisted code, the
                // resolved message appears in a snackbar.
                if (ErrorCodeJson.getErrorsCodeList().contains(unlinkErrorEvent.errorCode)) {
                    if (mSuccessDashboard.isNotEmpty()) {
                        Utils.unLinkDeviceFromOtherDevice(
                            safeActivity,
                            preferences,
                            unlinkErrorEvent.errorCode,
                            unlinkErrorEvent.errorMessage,
                            mCoordinatorLayout
                        )
                    } else {
                        Utils.showSnackBar(mCoordinatorLayout, result, true)
                    }
                } else {
                    Utils.showSnackBar(mCoordinatorLayout, result, true)
                }
            } catch (e: Exception) {
                Timber.e(e, "Error in onChangeEmailEventError")
                Utils.showSnackBar(mCoordinatorLayout, "Unexpected error occurred.", true)
            }
        }
    }

    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResult) {
        // The status comparison ignores case, so "SUCCESS" also proceeds. Any other status is
        // ignored without feedback.
        val status = unLinkResponseEvent.unlinkData.getStatus()
        // On success full status
        if (status.equals("success", ignoreCase = true)) {
            // The pending address is saved under EMAIL_NEW_ID before the verification screen
            // opens.
            preferences.putString(activity, "EMAIL_NEW_ID", mEditEmailInput.text.toString())

            // Track Add Email Analytics attempt
            AnalyticsTracker.logEvent(AnalyticsTracker.ADD_ALTERNATE_EMAIL, "status", "attempt");

            val mData = Bundle()
            // The OTP timestamp, sign-in type and pending address are passed to the verification
            // screen in a Bundle.
            mData.putString("OTP_TIME_STAMP", DateFormats().formatToUtcPlus4Iso8601())
            mData.putString("SIGN_IN_TYPE", SignInType.NOTA.type)
            mData.putString("TEMP_ALTERNATE_EMAIL_ADDRESS", mEditEmailInput.text.toString())
            // Request code 33 must match the value onActivityResult checks, or the verified email
            // is never saved.
            Utils.startActivityResult(
                activity,
                EmailVerifyCodeActivity::class.java,
                mData,
                "CLASS_TAG",
                screenName,
                33,
                true
            )
        }
    }

    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: TokenPair) {
        // This handler reads the event's accessToken as the error code and its refreshToken as the
        // error message.
        val safeActivity = activity ?: return
        
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val mSuccessDashboard = withContext(Dispatchers.IO) {
                    preferences.getSecureString(safeActivity, "SUCCESS_DASHBOARD")
                }
                
                val result = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    safeActivity,
                    loginPhoneDataErrorEvent.accessToken,
                    loginPhoneDataErrorEvent.refreshToken
                )


                // Follows the same branching as onChangeEmailEventError: device unlink for a
                // listed code when SUCCESS_DASHBOARD is set, otherwise a snackbar.
                if (ErrorCodeJson.getErrorsCodeList().contains(loginPhoneDataErrorEvent.accessToken)) {
                    if (mSuccessDashboard.isNotEmpty()) {
                        Utils.unLinkDeviceFromOtherDevice(
                            safeActivity,
                            preferences,
                            loginPhoneDataErrorEvent.accessToken,
                            loginPhoneDataErrorEvent.refreshToken,
                            mCoordinatorLayout
                        )
                    } else {
                        Utils.showSnackBar(mCoordinatorLayout, result, true)
                    }

                } else {
                    Utils.showSnackBar(mCoordinatorLayout, result, true)
                }
            } catch (e: Exception) {
                Timber.e(e, "Error handling CheckUserErrorEvent")
                Utils.showSnackBar(mCoordinatorLayout, "Unexpected error occurred.", true)
            }
        }
    }
    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: CheckUserResponseWrapper) {
        // Returns without doing anything if the fragment has no activity.
        val safeActivity = activity ?: return
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The returned auth token is written first and then read back, so the value passed
                // on is the stored one. Both steps run in sequence on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    preferences.putString(safeActivity, "AUTH_TOKEN", loginPhoneDataResponseEvent.checkUserResponse.getData().authToken)
                }
                val mAuthToken = withContext(Dispatchers.IO) {
                    preferences.getSecureString(safeActivity, "AUTH_TOKEN")
                }
                val mUserToken = withContext(Dispatchers.IO) {
                    preferences.getSecureString(safeActivity, "USER_TOKEN")
                }

                val mDeviceToken = withContext(Dispatchers.IO) {
                    preferences.getSecureString(safeActivity, "DEVICE_TOKEN")
                }

                val mAppType = safeActivity.resources.getString(StringIds.app_type)

                val mDeviceId = withContext(Dispatchers.IO) {
                    DeviceID().getDeviceId(safeActivity)
                }

                val mAppVersion = Utils.getVersionCodeName(safeActivity, false)
                // The email is read from the field again here. Text edited after submitting would
                // be the value that gets authenticated.
                val mValue = mEditEmailInput.text.toString()
                // The app identifier passed here is the same literal that onSubmitClicked sends
                // with checkUser.
                storeParamsAndAuthenticate(safeActivity, "id123", mAppVersion, mAppType, mAuthToken, mDeviceId, mUserToken, mDeviceToken, mValue)
            } catch (e: Exception) {
                Timber.e(e, "Error in onCheckUserServerEvent")
            }
        }
    }
}
