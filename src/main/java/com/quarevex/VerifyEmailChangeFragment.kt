/*
 * Lets the user confirm an email change by entering two verification codes, one sent to the old
 * address and one to the new, and also lets them ask for the codes to be sent again. createView
 * builds the screen: onViewInflated binds the views, onBaseReady wires the click listeners, and
 * bindEmailLabels fills the labels and any saved codes from PreferenceStore keys. Tapping verify
 * joins the codes as "old:new" and sends them through VerifyUserController; the outcome comes back
 * to the @Subscribe handlers as a VerifySuccess or VerifyOutcome event. Resending first checks the
 * new address with LoginRepository2, then stores its auth token and asks IntegrityTokenFetcher for
 * a token; onTokenReceived then calls AuthRepository.authenticateUser, whose result arrives as an
 * UnlinkResult or UnlinkErrorEvent. startChangeEmailFlow must set the lateinit request fields
 * before onTokenReceived reads them.
 */
package com.quarevex

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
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

import app.about.ChangeEmailFragment
import analytics.AnalyticsTracker
import com.dorbedex.dorbedex.R
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.login.CheckUserResponseWrapper
import com.login.IntegrityTokenFetcher
import com.login.IntegrityTokenFetcher.TokenListener
import com.login.LoginRepository2
import com.login.TokenPair
import com.zenmedex.model.Organization
import com.utilities.ActionEnum
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import org.greenrobot.eventbus.Subscribe
import app.prefs.PreferenceStore
import profile.ui.ProfileFragment
import timber.log.Timber
import app.verify.VerifyOutcome
import app.verify.VerifySuccess
import app.verify.VerifyUserController

/**
 * Implements the click listener and TokenListener so that it can pass itself as the callback to
 * IntegrityTokenFetcher and to the repository and controller calls.
 */
class VerifyEmailChangeFragment : BaseFragment(), View.OnClickListener, TokenListener {
    /**
     * Every persisted value used here (emails, pending codes, tokens, region, dashboard flag) is
     * read from or written to this store by string key.
     */
    private var mSharedPreferenceData = PreferenceStore()

    private lateinit var mDatabaseHelper: DatabaseHelperDashBoardInfo
    /**
     * The failure maps are reused across errors; each error overwrites the same "status" and
     * "cause" keys before logging.
     */
    private val mVerifyErrorParams = HashMap<String, String>()
    private val mChangeEmailErrorParams = HashMap<String, String>()
    private lateinit var mTextNotReceived: TextView
    private lateinit var mTextOldEmailId: TextView
    private lateinit var mTextNewEmailId: TextView
    private lateinit var mTextVerifyButton: TextView
    private lateinit var mEditOldEmailVerifyCode: EditText
    private lateinit var mEditNewEmailVerifyCode: EditText
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mLayoutEditNewEmailVerifyCodeRoot: LinearLayout
    private lateinit var mLayoutEditOldEmailVerifyCodeRoot: LinearLayout
    /**
     * The three API objects are created with the fragment and live as long as this instance.
     */
    private var mVerifyEmailApi = VerifyUserController()
    private var mChangeEmailApi = AuthRepository()
    private var mLoginPhoneApi = LoginRepository2()

    private lateinit var mInputMethodManager: InputMethodManager
    /**
     * Set by bindEmailLabels from EMAIL_NEW_ID. On successful verification it is written to
     * EMAIL_ID after that key has already been removed, so this field is what carries the new
     * address through.
     */
    private var mNewEmailId: String = ""
    private lateinit var mToolbar: Toolbar
    /**
     * These request fields are set only in startChangeEmailFlow and read in onTokenReceived;
     * reading them first throws UninitializedPropertyAccessException.
     */
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mAction: ActionEnum
    private lateinit var mDeviceId: String
    private lateinit var mUserToken: String
    private lateinit var mDeviceToken: String
    private lateinit var mValue: String

    // Editable draft state
    private var savedOldEmailText: String? = null
    /**
     * The draft codes are copied here in onSaveInstanceState and written back in onResume. They
     * are plain fields, not Bundle entries, so they last only as long as this fragment instance.
     */
    private var savedNewEmailText: String? = null


    companion object {
        /**
         * The tag is used to identify this fragment from outside through getTag().
         */
        private var TAG = "VerifyEmailChange"
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Must run before onBaseReady and bindEmailLabels, because both use the lateinit views
     * assigned here.
     */
    override fun onViewInflated(view: View?) {
        mDatabaseHelper = DatabaseHelperDashBoardInfo.getInstance(
            requireContext().applicationContext
        )

        // The toolbar is looked up in the activity rather than in this fragment's view, so the
        // host layout must contain R.id.toolbar or the cast fails.
        mToolbar =
            requireActivity().findViewById<View>(R.id.toolbar) as Toolbar
        // view!! throws if the inflated view is null; after that line the compiler treats view as
        // non-null for the remaining lookups.
        mTextNotReceived = view!!.findViewById<View>(R.id.not_receive_code) as TextView
        mTextOldEmailId = view.findViewById<View>(R.id.old_email_id) as TextView
        mTextNewEmailId = view.findViewById<View>(R.id.new_email_id) as TextView
        mEditOldEmailVerifyCode = view.findViewById<View>(R.id.edit_old_email_verify_code) as EditText
        mEditNewEmailVerifyCode = view.findViewById<View>(R.id.edit_new_email_verify_code) as EditText
        mTextVerifyButton = view.findViewById<View>(R.id.verify_button) as TextView
        // The screen reader announces the verify label followed by " Button", since the control is
        // a TextView.
        Utils.delegateAccessibility(mTextVerifyButton, resources.getString(R.string.verify_button_label) + " Button")
        mCoordinatorLayout =
            view.findViewById<View>(R.id.coordinatorLayout) as CoordinatorLayout
        mLayoutEditNewEmailVerifyCodeRoot =
            view.findViewById<View>(R.id.layout_new_email_verify_code_root) as LinearLayout
        mLayoutEditOldEmailVerifyCodeRoot =
            view.findViewById<View>(R.id.layout_old_email_verify_code_root) as LinearLayout
    }

    override fun createView(
        inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The order matters: views are bound, then listeners are set, then labels and codes are
        // filled. The watchers are added last, so the codes restored from preferences here do not
        // yet trigger applyEditTextStyle; the watchers only fire from the bindEmailLabels call in
        // onResume.
        val view: View = inflater!!.inflate(R.layout.fragment_verify_email_change, container, false)
        onViewInflated(view)
        onBaseReady()
        val mTitle: String = getString(R.string.verify_change_email)
        setupToolbarTitle(mTitle)
        bindEmailLabels(mTextOldEmailId, mTextNewEmailId, mSharedPreferenceData)
        showNotReceivedText()
        setHasOptionsMenu(true)
        // onClick uses this manager to show the keyboard when the layout around a code field is
        // tapped.
        mInputMethodManager =
            requireActivity().getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        addOtpWatchers()
        return view
    }

    override fun onBaseReady() {
        mTextVerifyButton.setOnClickListener(this)
        mTextNotReceived.setOnClickListener(this)
        mLayoutEditOldEmailVerifyCodeRoot.setOnClickListener(this)
        mLayoutEditNewEmailVerifyCodeRoot.setOnClickListener(this)
    }

    // Leaves this screen once the email change is verified
    private fun navigateAfterVerify() {
        // With at least 3 back-stack entries, it pops the change-email screens and then this one.
        // Otherwise it pops this fragment and opens ProfileFragment.
        val manager = requireActivity().supportFragmentManager
        // The activity is captured before popping, because once this fragment is removed
        // `activity` may return null and the profile transaction would have no host.
        val hostActivity = activity
        if (manager.backStackEntryCount >= 3) {
            popOverlayFragments()
            manager.popBackStackImmediate() // for this fragment
        } else {
            manager.popBackStackImmediate() // for this fragment
            // Navigate to profile
            Utils.callFragmentWithoutBundle(
                ProfileFragment(), hostActivity, ProfileFragment.LOG_TAG
            )
        }
    }

    // Local method for change email verification
    private fun startChangeEmailFlow(
        context: Context?,
        app: String,
        appVersion: String,
        appType: String,
        authToken: String,
        deviceId: String,
        userToken: String,
        deviceToken: String,
        value: String
    ) {
        // Keeps the arguments in fields, because the API call happens later, in onTokenReceived,
        // once the integrity token arrives.
        this.mApp = app
        this.mAppVersion = appVersion
        this.mAppType = appType
        this.mAuthToken = authToken
        // The action is always UPDATE_CREDENTIAL here, whatever the caller passes.
        this.mAction = ActionEnum.UPDATE_CREDENTIAL
        this.mDeviceId = deviceId
        this.mUserToken = userToken
        this.mDeviceToken = deviceToken
        this.mValue = value
        // The request hash is set to the auth token before the token is requested, so the fetched
        // token is tied to this same auth token.
        IntegrityTokenFetcher.setRequestHash(
            authToken
        )

        // The result comes back through onTokenReceived on this fragment.
        IntegrityTokenFetcher.requestToken(requireContext(), this)
    }

    // Local methods for login operations
    private fun sendLoginRequest(
        context: Context?,
        app: String,
        appVersion: String,
        appType: String,
        value: String,
        deviceId: String
    ) {
        // Checks whether the new address is already registered, using lookup type "email" and the
        // stored DEFAULT_REGION. The reply arrives as a CheckUserResponseWrapper event on success
        // or a TokenPair event on error.
        mLoginPhoneApi.checkUser(
            requireContext(),
            app,
            appVersion,
            appType,
            value,
            "email",
            deviceId,
            this,
            mSharedPreferenceData.getString(context, "DEFAULT_REGION")
        )
    }

    /**
     * Builds "prefix <bold link text> suffix" in the not-received label. It uses append, so
     * calling it twice would duplicate the text; createView calls it only once.
     */
    private fun showNotReceivedText() {
        val mValidateOtp: String = getString(R.string.click_here)
        val mValidateOtpHtmlSapStr: Spanned = Html.fromHtml(formatBoldBlue(mValidateOtp))
        val mSpannableString: SpannableString = SpannableString(mValidateOtpHtmlSapStr)
        // A second bold StyleSpan covers the whole link text on top of the <b> from the HTML,
        // using flags 0.
        mSpannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            mSpannableString.length,
            0
        )
        mTextNotReceived.append(getString(R.string.not_received_code_prefix) + " ")
        mTextNotReceived.append(mSpannableString)
        mTextNotReceived.append(" " + getString(R.string.not_received_code_suffix))
    }

    /**
     * Wraps the text in an HTML font tag with a fixed color and a <b> tag, for Html.fromHtml to
     * turn into spans.
     */
    private fun formatBoldBlue(s: String): String {
        return "<font color=#1374df><b>" + s + "</b></font>"
    }

    /**
     * Pops the back stack once for every ChangeEmailFragment or VerifyEmailChangeFragment
     * other than this one among the attached fragments.
     */
    private fun popOverlayFragments() {
        // Each ChangeEmailFragment, and each other VerifyEmailChangeFragment, among the attached
        // fragments causes one pop of the top entry, not of that particular fragment. For example,
        // with [ChangeEmailFragment, this] there is 1 pop here, and navigateAfterVerify then pops
        // this fragment.
        fragmentManager
        val manager = requireActivity().supportFragmentManager
        for (f in requireFragmentManager().getFragments()) {
            when (f) {
                is ChangeEmailFragment -> manager
                    .popBackStackImmediate()

                is VerifyEmailChangeFragment -> if (f !== this) manager
                    .popBackStackImmediate()
            }
        }
    }

    /**
     * Removes the pending new address and both saved codes, so a later visit does not show stale
     * data.
     */
    private fun clearPendingEmailPrefs(p: PreferenceStore) {
        p.remove(activity, "EMAIL_NEW_ID")
        p.remove(activity, "NEW_EMAIL_ID_OTP")
        p.remove(activity, "OLD_EMAIL_ID_OTP")
    }

    private fun bindEmailLabels(
        t: TextView?, n: TextView?, p: PreferenceStore
    ) {
        val currentEmail =
            "${getResources().getString(R.string.old_email_id_label)}\n" +
                    "(${p.getString(activity, "EMAIL_ID")})"
        t!!.setText(currentEmail)

        // Overwrites whatever is in the field with the saved code; this is why onResume restores
        // the drafts only after calling this method.
        mEditOldEmailVerifyCode.setText(
            p.getString(activity, "OLD_EMAIL_ID_OTP")
        )

        // The field is refreshed on every bind, including each onResume.
        mNewEmailId = p.getString(activity, "EMAIL_NEW_ID")

        val tempNewEmail =  "${getResources().getString(R.string.new_email_id_label)}\n" +
                "($mNewEmailId)"
        // trimIndent only changes the string if its lines start with shared whitespace or its
        // first or last line is blank; otherwise the label passes through as built.
        val newEmail = tempNewEmail.trimIndent()
        n!!.setText(newEmail)

        mEditNewEmailVerifyCode.setText(
            p.getString(activity, "NEW_EMAIL_ID_OTP")
        )
    }

    /**
     * With an empty field the hint is shown. Otherwise the hint is cleared and padding of 8, 15, 8
     * and 14 is applied through Utils.getDpFromPixel. Clearing the field brings the hint back but
     * keeps that padding.
     */
    private fun applyEditTextStyle(context: Context?, v: EditText?) {
        val len = v!!.getText().length
        if (len == 0) {
            v.setHint(getString(R.string.verification_code_hint))
        } else {
            v.setHint("")
            v.setPadding(
                Utils.getDpFromPixel(
                    requireContext(), 8
                ),
                Utils.getDpFromPixel(requireContext(), 15),
                Utils.getDpFromPixel(
                    requireContext(), 8
                ),
                Utils.getDpFromPixel(requireContext(), 14)
            )
        }
    }

    /**
     * Both watchers restyle their own field after every edit, so the hint and padding follow
     * whether the field is empty.
     */
    private fun addOtpWatchers() {
        mEditNewEmailVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                applyEditTextStyle(activity, mEditNewEmailVerifyCode)
            }

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        mEditOldEmailVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                applyEditTextStyle(activity, mEditOldEmailVerifyCode)
            }

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, after: Int, count: Int) {}
        })
    }

    /**
     * Shows the up button and sets a bold title on the toolbar.
     */
    private fun setupToolbarTitle(mTitle: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(
            true
        )
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(
            true
        )
        // The bold span covers the whole title, so the action bar shows it in bold.
        val mSpannableString = SpannableString(mTitle)
        mSpannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            mSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(
            mSpannableString
        )
        // The plain title is set as the toolbar's content description and the toolbar is marked as
        // a heading, so screen readers announce it as one.
        mToolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(mToolbar, true)
    }

    /**
     * Stores the new `userToken` and `deviceToken` in the shared preferences.
     */
    private fun saveVerifiedTokens(
        d: VerifySuccess, p: PreferenceStore?
    ) {
        // p!! throws if a null store is passed. The tokens from the verify response replace the
        // stored USER_TOKEN and DEVICE_TOKEN.
        p!!.putString(activity, "USER_TOKEN", d.response.userToken)
        p.putString(activity, "DEVICE_TOKEN", d.response.deviceToken)
    }
    // Local method for verify operations
    private fun verifyEmailChange(
        context: Context?,
        app: String,
        appVersion: String,
        appType: String,
        authToken: String,
        value: String,
        deviceId: String
    ) {
        // The value is the two codes joined as "old:new". The outcome is posted as a VerifySuccess
        // or VerifyOutcome event.
        mVerifyEmailApi.startVerifyUser(
            context, app, appVersion, appType, authToken, value, deviceId, this
        )
    }

    /**
     * Relies on the fields stored by startChangeEmailFlow. mAction.actionName sends the
     * UPDATE_CREDENTIAL action name, and the region is read again from preferences at this point.
     */
    override fun onTokenReceived(integrityToken: String) {
        // Token obtained – proceed with existing Change Email API call
        mChangeEmailApi.authenticateUser(
            requireContext(), mApp, mAppVersion, mAppType, mAuthToken, mAction.actionName,
            mDeviceId, mUserToken, mDeviceToken, mValue, this,
            integrityToken,
            mSharedPreferenceData.getString(requireContext(), "DEFAULT_REGION")
        )
    }

    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResult) {
        // The status is compared case-insensitively with "success"; any other status is ignored
        // here without a message. On success the message has the form "<prefix><EMAIL_ID> and
        // <EMAIL_NEW_ID>".
        if (unLinkResponseEvent.unlinkData.status.equals(
                "success", true
            )
        ) {
            AnalyticsTracker.logEvent(
                AnalyticsTracker.CHANGE_EMAIL,
                "status",
                "success"
            )
            Utils.showMessage(
                getString(R.string.change_email_success_prefix) + mSharedPreferenceData.getString(
                    activity, "EMAIL_ID"
                ) + " and " + mSharedPreferenceData.getString(
                    activity, "EMAIL_NEW_ID"
                ), activity, false
            )
        }
    }

    // This method is called when Change email error occurred
    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        // There are three paths. A code in the shared error list either unlinks the device, when
        // SUCCESS_DASHBOARD is non-empty, or shows the mapped message. E203 or GE011 shows the
        // mapped message and leaves the screen after 2000 ms. Any other code only shows the mapped
        // message. Every path then logs a failure.
        if (ErrorCodeJson.getErrorsCodeList().contains(unlinkErrorEvent.errorCode)) {
            if (mSharedPreferenceData.getString(
                    activity, "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                Utils.unLinkDeviceFromOtherDevice(
                    activity, mSharedPreferenceData, unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage, mCoordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        } else if (unlinkErrorEvent.errorCode.equals(
                "E203", true
            ) || unlinkErrorEvent.errorCode.equals(
                "GE011", true
            )
        ) {
            Utils.showSnackBar(
                mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                ), true
            )
            // Handler() uses the looper of the calling thread. popFragmentSafely catches the
            // exception requireActivity throws if the fragment is already detached when the delay
            // ends.
            Handler().postDelayed({ popFragmentSafely() }, 2000)
        } else {
            Utils.showSnackBar(
                mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                ), true
            )
        }
        // The cause is the message mapped for the error code, as
        // getJsonErrorMsgFromAssetsFolderError returns it.
        mChangeEmailErrorParams["status"] = "failure"
        mChangeEmailErrorParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            activity, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
        )
        // The cast to HashMap<String, Any> is unchecked; it succeeds at runtime because generic
        // types are erased.
        AnalyticsTracker.logEventParams(
            AnalyticsTracker.CHANGE_EMAIL,
            mChangeEmailErrorParams as HashMap<String, Any>
        )
    }

    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: TokenPair) {
        // On this error path, TokenPair carries the error code in accessToken and the error
        // message in refreshToken, and both are passed on in that order. The branches match
        // onChangeEmailEventError without the E203/GE011 case and without analytics.
        if (ErrorCodeJson.getErrorsCodeList()
                .contains(loginPhoneDataErrorEvent.accessToken)
        ) {
            if (mSharedPreferenceData.getString(
                    activity, "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                Utils.unLinkDeviceFromOtherDevice(
                    activity, mSharedPreferenceData, loginPhoneDataErrorEvent.accessToken,
                    loginPhoneDataErrorEvent.refreshToken, mCoordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        loginPhoneDataErrorEvent.accessToken,
                        loginPhoneDataErrorEvent.refreshToken
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    loginPhoneDataErrorEvent.accessToken,
                    loginPhoneDataErrorEvent.refreshToken
                ), true
            )
        }
    }

    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: CheckUserResponseWrapper) {
        // A "false" registered flag, case-insensitive, means the new address is free. Its auth
        // token is then saved and the change flow starts for EMAIL_NEW_ID. Any other value shows
        // the already-registered dialog.
        if (loginPhoneDataResponseEvent.checkUserResponse.data.registered.equals(
                "false", true
            )
        ) {
            mSharedPreferenceData.putString(
                activity,
                "AUTH_TOKEN",
                loginPhoneDataResponseEvent.checkUserResponse.data.authToken
            )
            // Uses the stored USER_TOKEN and DEVICE_TOKEN together with the auth token just
            // returned. The fixed app id and the version string are the same as in the other
            // requests.
            startChangeEmailFlow(
                activity,
                "id123",
                Utils.getVersionCodeName(activity, false),
                getString(R.string.app_type),
                loginPhoneDataResponseEvent.checkUserResponse.data.authToken,
                DeviceID().getDeviceId(activity),
                mSharedPreferenceData.getString(
                    activity, "USER_TOKEN"
                ),
                mSharedPreferenceData.getString(
                    activity,
                    "DEVICE_TOKEN"
                ),
                mSharedPreferenceData.getString(
                    activity, "EMAIL_NEW_ID"
                )
            )
        } else {
            // requireContext throws when the fragment is detached, so the dialog is shown only
            // while it is added.
            if (isAdded) {
                // The dialog has an empty cancel label, and every listener callback does nothing,
                // so it only informs the user.
                DialogBox(
                    requireContext(),
                    getString(R.string.email_already_registered_title),
                    getString(R.string.email_already_registered_message),
                    "",
                    object : IDialogBoxListener {
                        override fun onDialogOkPressed() {}

                        override fun onDialogCancelPressed() {}

                        override fun getListSelectData(
                            indexPosition: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }

                        override fun getInputData(input: CharSequence) {}
                    }
                )
            }
        }
    }

    /**
     * This method handles all the click view listeners in the VerifyEmailChange.
     */
    override fun onClick(view: View) {
        // A tap on a field's surrounding layout opens the keyboard for that field. Verify sends
        // the codes, and the not-received link offers to resend them.
        val viewId: Int = view.id
        if (viewId == R.id.layout_new_email_verify_code_root) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            mInputMethodManager.showSoftInput(
                mEditNewEmailVerifyCode,
                InputMethodManager.SHOW_IMPLICIT
            )
        } else if (viewId == R.id.layout_old_email_verify_code_root) {
            mInputMethodManager.showSoftInput(
                mEditOldEmailVerifyCode,
                InputMethodManager.SHOW_IMPLICIT
            )
        } else if (viewId == R.id.verify_button) {
            // The keyboard is hidden before validation, so the snackbar or the result is not
            // covered by it.
            Utils.hideKeyboardFrom(requireActivity(), view)
            // Both codes must be non-empty. For example, "1234" and "5678" are sent as "1234:5678"
            // with the AUTH_TOKEN saved earlier.
            if (mEditOldEmailVerifyCode.text.toString().isNotEmpty() &&
                mEditNewEmailVerifyCode.text.toString().isNotEmpty()
            ) {
                verifyEmailChange(
                    activity,
                    "id123",
                    Utils.getVersionCodeName(activity, false),
                    getString(R.string.app_type),
                    mSharedPreferenceData.getString(
                        activity, "AUTH_TOKEN"
                    ),
                    mEditOldEmailVerifyCode.text
                        .toString() + ":" + mEditNewEmailVerifyCode.getText()
                        .toString(),
                    DeviceID().getDeviceId(activity)
                )
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout,
                    getString(R.string.enter_both_verification_codes),
                    true
                )
            }
        } else if (viewId == R.id.not_receive_code) {
            if (isAdded) {
                // Confirming the dialog logs the action and then checks the new address. The
                // check's success handler restarts the change-email flow, which sends the codes
                // again.
                DialogBox(
                    requireContext(),
                    resources.getString(R.string.havent_received_the_code_yet), resources.getString(R.string.resend_code_message), resources.getString(R.string.dialog_yes),
                    resources.getString(R.string.dialog_cancel),
                    object : IDialogBoxListener {
                        override fun onDialogOkPressed() {
                            // Check whether the new email is already registered
                            try {
                                // The analytics call is wrapped so that an exception from it is
                                // only logged and the request still goes out.
                                AnalyticsTracker.logEvent(
                                    AnalyticsTracker.CHANGE_EMAIL,
                                    "action",
                                    "Change Email"
                                )
                            } catch (e: Exception) {
                                Timber.d(e)
                            }
                            sendLoginRequest(
                                activity,
                                "id123",
                                Utils.getVersionCodeName(activity, false),
                                activity!!.resources.getString(R.string.app_type),
                                mSharedPreferenceData.getString(
                                    activity,
                                    "EMAIL_NEW_ID"
                                ),
                                DeviceID().getDeviceId(activity)
                            )
                        }

                        override fun onDialogCancelPressed() {}
                        override fun getListSelectData(
                            indexPosition: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }

                        override fun getInputData(input: CharSequence) {}
                    }
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu removes items that the activity or other fragments added, so this
        // screen shows no options.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The labels and saved codes are bound first, then the drafts saved in onSaveInstanceState
     * override them, so codes the user typed win over the stored ones.
     */
    override fun onResume() {
        super.onResume()
        // re-bind labels from prefs
        bindEmailLabels(mTextOldEmailId, mTextNewEmailId, mSharedPreferenceData)
        // restore draft
        savedOldEmailText?.let { mEditOldEmailVerifyCode.setText(it) }
        savedNewEmailText?.let { mEditNewEmailVerifyCode.setText(it) }

    }

    /**
     * The text is copied into fields rather than into outState, so a recreated instance starts
     * with null drafts.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        savedOldEmailText = mEditOldEmailVerifyCode.text.toString()
        savedNewEmailText = mEditNewEmailVerifyCode.text.toString()

    }

    @Subscribe
    fun onVerifyErrorEvent(verifyErrorEvent: VerifyOutcome) {
        // Same list and unlink handling as the other error handlers. For E302 or E304, the server
        // message is compared case-insensitively with the text mapped for E302. On a match the
        // message is shown and the screen is popped after 1200 ms; otherwise it is only shown.
        if (ErrorCodeJson.getErrorsCodeList()
                .contains(verifyErrorEvent.errorCode)
        ) {
            if (mSharedPreferenceData.getString(
                    activity, "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                Utils.unLinkDeviceFromOtherDevice(
                    activity, mSharedPreferenceData, verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage, mCoordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
                    ), true
                )
            }
        } else if (verifyErrorEvent.errorCode.equals(
                "E302", true
            ) || verifyErrorEvent.errorCode.equals(
                "E304", true
            )
        ) {
            // Message matches the text mapped for E302
            if (verifyErrorEvent.errorMessage.equals(
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        "E302", verifyErrorEvent.errorMessage
                    ), true
                )
            ) {
                // Unlike the other branches, this one shows the raw server message instead of the
                // mapped text.
                Utils.showSnackBar(
                    mCoordinatorLayout, verifyErrorEvent.errorMessage,
                    true
                )
                Handler().postDelayed({ popFragmentManagerSafely() }, 1200)
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout, verifyErrorEvent.errorMessage,
                    true
                )
            }
        } else {
            Utils.showSnackBar(
                mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
                ), true
            )
        }
        mVerifyErrorParams["status"] = "failure"
        // This passes errorCode in the error-code slot and errorMessage in the message slot. The
        // logged cause is the text mapped for the code.
        mVerifyErrorParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            activity,
            verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
        )
        // The cast is unchecked and erased at runtime, as in onChangeEmailEventError.
        AnalyticsTracker.logEventParams(
            AnalyticsTracker.VERIFY_EMAIL,
            mVerifyErrorParams as HashMap<String, Any>
        )
    }

    // Executed only if we get a success event.
    @Subscribe
    fun onVerifyResponseEvent(verifyEmailDataResponse: VerifySuccess) {
        // Only a case-insensitive "success" status is handled; other statuses do nothing. The
        // steps clear the pending keys, store the new address as EMAIL_ID, save the new tokens,
        // confirm to the user, log success and leave the screen.
        if (verifyEmailDataResponse.response.status.equals(
                "success", true
            )
        ) {
            // Removing EMAIL_NEW_ID first is fine, because mNewEmailId already holds its value
            // from the last bindEmailLabels.
            clearPendingEmailPrefs(
                mSharedPreferenceData
            )
            mSharedPreferenceData.putString(
                activity, "EMAIL_ID", mNewEmailId
            )
            saveVerifiedTokens(verifyEmailDataResponse, mSharedPreferenceData)
            Utils.showMessage(
                getString(R.string.email_changed_successfully), activity, false
            )
            AnalyticsTracker.logEvent(
                AnalyticsTracker.VERIFY_EMAIL,
                "status",
                "success"
            )
            navigateAfterVerify()
        }
    }

    /**
     * Pops the activity's fragment manager. If the fragment is detached, requireActivity throws
     * and the catch turns the call into a no-op.
     */
    private fun popFragmentSafely() {
        try {
            requireActivity().supportFragmentManager.popBackStackImmediate()
        } catch (ex: Exception) {
        }
    }

    /**
     * Uses the fragment's own manager, which is null once the fragment is detached, so the call
     * then does nothing; any exception from the pop is discarded.
     */
    private fun popFragmentManagerSafely() {
        try {
            val manager = fragmentManager
            manager?.popBackStackImmediate()
        } catch (ex: Exception) {
        }
    }
}
