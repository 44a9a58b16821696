/*
 * Runs the screen where a user types a new email address and starts the change of the account's
 * email. Each edit refreshes the hint, the padding, the required-field asterisk and the validity
 * flag. A submit, by button or by the Enter key, checks the address again and sends a check-user
 * request through LoginRepository2. Replies arrive as EventBus events. An address that is not yet
 * registered starts an integrity-token request, and the token callback sends the credential update
 * through AuthRepository using fields saved just before. A successful UnlinkResult opens
 * VerifyEmailChangeFragment, while error events end in a snackbar or in
 * Utils.unLinkDeviceFromOtherDevice.
 */
package app.about

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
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
import androidx.fragment.app.Fragment

import com.dorbedex.dorbedex.R
import app.prefs.PreferenceStore

import analytics.AnalyticsTracker
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult

import com.quarevex.VerifyEmailChangeFragment
import com.login.CheckUserResponseWrapper
import com.login.IntegrityTokenFetcher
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

import timber.log.Timber

/**
 * Acts as its own key, text, click and integrity-token listener, so every callback reads and
 * writes the fields below directly.
 */
class ChangeEmailFragment : com.quarevex.BaseFragment(), View.OnKeyListener, TextWatcher,
        View.OnClickListener, IntegrityTokenFetcher.TokenListener {
    private lateinit var emailEditText: EditText
    private lateinit var emailLayout: LinearLayout
    private lateinit var asteriskTextView: TextView
    private lateinit var submitButton: TextView
    private lateinit var noteTextView: TextView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private var preferenceStore = PreferenceStore()
    /**
     * Kept current by validateEmailInput on every text change, and false while the field is empty.
     */
    private var emailValid: Boolean = false
    private lateinit var toolbar: Toolbar
    private lateinit var inputMethodManager: InputMethodManager
    private var emailChangeService = LoginRepository2()
    private var integrityService = AuthRepository()
    /**
     * These credential fields stay unset until startCredentialUpdate fills them, and
     * onTokenReceived reads them. If the token callback came first, the lateinit access would
     * throw, and the catch there would only log it.
     */
    private lateinit var authToken: String
    private lateinit var deviceId: String
    private lateinit var userToken: String
    private lateinit var deviceToken: String
    private lateinit var value: String
    private lateinit var actionType: ActionEnum
    private lateinit var appName: String
    private lateinit var appVersion: String
    private lateinit var appType: String

    companion object {

        @JvmField
        var FRAGMENT_TAG: String = "ChangeEmail"
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // inflater is force-unwrapped, so a null inflater throws here.
        val v: View = inflater!!.inflate(R.layout.fragment_change_mail, container, false)
        // This must run before onBaseReady, setupActionBar and appendNote, because those touch
        // lateinit views that only onViewInflated assigns.
        onViewInflated(v)
        onBaseReady()
        val title = requireActivity().resources.getString(R.string.change_email_address)
        setupActionBar(title)
        appendNote()

        emailEditText.setOnKeyListener(this)
        emailEditText.addTextChangedListener(this)
        Utils.setContentDescriptionForHint(activity, emailEditText, requireActivity().getString(R.string.email_hint), requireActivity().getString(R.string.email_hint_description))
        setSubmitDescription()
        setHasOptionsMenu(true)
        // Only onClick uses this, so assigning it after the listeners are set is enough.
        inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return v
    }

    private fun startCredentialUpdate(mApp: String, mAppVersion: String,
                                      mAppType: String, mAuthToken: String, mDeviceId: String,
                                      mUserToken: String, mDeviceToken: String, mValue: String) {

        this.appName = mApp
        this.appVersion = mAppVersion
        this.appType = mAppType
        this.authToken = mAuthToken
        this.actionType = ActionEnum.UPDATE_CREDENTIAL
        this.deviceId = mDeviceId
        this.userToken = mUserToken
        this.deviceToken = mDeviceToken
        this.value = mValue
        // The auth token is set as the request hash before the token request, so the integrity
        // token is tied to this particular request. The saved fields must already be in place,
        // because the token comes back later through onTokenReceived.
        IntegrityTokenFetcher.setRequestHash(mAuthToken)
        IntegrityTokenFetcher.requestToken(requireContext(), this)

    }

    private fun requestEmailChange(context: Context?, app: String,
                                   appVersion: String, appType: String, identifier: String, deviceId: String) {
        // The literal "email" tells checkUser what kind of identifier this is. The fragment itself
        // is passed as the listener, and the stored DEFAULT_REGION goes with the request. The
        // outcome comes back through the @Subscribe methods below.
        emailChangeService.checkUser(requireContext(), app, appVersion, appType, identifier, "email", deviceId, this, preferenceStore.getSecureString(context, "DEFAULT_REGION"))
    }

    override fun onBaseReady() {
        // Both views send their taps to onClick, which tells them apart by id.
        submitButton.setOnClickListener(this)
        emailLayout.setOnClickListener(this)
    }

    override fun onViewInflated(view: View?) {
        // The toolbar is looked up in the host activity rather than in this fragment's layout.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        submitButton = view!!.findViewById(R.id.submit_button) as TextView
        // The spoken label is the button's visible text with " Button" added, so a button reading
        // "Submit" is announced as "Submit Button".
        val submitDescription = submitButton.text.toString() + " Button"
        Utils.delegateAccessibility(submitButton, submitDescription)
        emailEditText = view.findViewById(R.id.edit_email_nput) as EditText
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout) as CoordinatorLayout
        noteTextView = view.findViewById(R.id.text_view_note) as TextView
        asteriskTextView = view.findViewById(R.id.text_view_name_mandatory_star) as TextView
        emailLayout = view.findViewById(R.id.layout_edit_email_input) as LinearLayout
    }

    private fun appendNote() {
        noteTextView.append(requireActivity().getString(R.string.note_label) + " " + requireActivity().getString(R.string.change_email_note))
    }

    private fun setSubmitDescription() {
        submitButton.contentDescription = resources.getString(R.string.submit_button_description)
    }

    private fun validateEmailInput() {
        // An empty field is never valid. Any other text is judged by Utils.emailValidator.
        if (emailEditText.text.toString().isEmpty()) {
            emailValid = false
        }
        if (emailEditText.text.toString().isNotEmpty()) {
            emailValid = Utils.emailValidator(activity, emailEditText.text.toString())
        }
    }

    private fun navigateToFragment(fragment: Fragment, fragmentName: String, bundle: Bundle?, isFromDeepLink: Boolean) {
        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()
        // Only a non-null bundle gets the IS_DEEP_LINK flag and becomes the fragment's arguments.
        // With a null bundle, the new fragment is left without arguments.
        if (bundle != null) {
            bundle.putBoolean("IS_DEEP_LINK", isFromDeepLink)
            fragment.arguments = bundle
        }
        // Adding the transaction to the back stack under fragmentName means Back returns to this
        // screen after the replace.
        transaction.addToBackStack(fragmentName)
        transaction.replace(R.id.content_frame, fragment)
        transaction.commit()
    }

    private fun updateHintAndPadding(context: Context?, editText: EditText?) {
        // An empty field restores the spoken hint. Any text clears the hint and picks the side
        // padding.
        if (editText!!.text.isEmpty()) {
            Utils.setContentDescriptionForHint(context, editText, requireContext().getString(R.string.email_hint), requireContext().getString(R.string.email_hint_description))
        } else {
            editText.hint = ""
            // Longer input gets narrower side padding
            if (editText.text.length > 10) {
                editText.setPadding(Utils.getDpFromPixel(requireContext(), 8), Utils.getDpFromPixel(requireContext(), 15),
                        Utils.getDpFromPixel(requireContext(), 8), Utils.getDpFromPixel(requireContext(), 14))
            } else {
                editText.setPadding(Utils.getDpFromPixel(requireContext(), 24), Utils.getDpFromPixel(requireContext(), 15),
                        Utils.getDpFromPixel(requireContext(), 24), Utils.getDpFromPixel(requireContext(), 14))
            }
        }
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_DOWN is handled, so a single Enter press submits once rather than again on
        // key-up.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER ->
                    onSubmitEmail(v, emailValid)
            }
        }
        // Returning false leaves the event unconsumed, so the EditText still handles Enter in its
        // own way.
        return false
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * This runs after each edit, so the validity flag and the asterisk always match the current
     * text. The asterisk shows only when the field is empty.
     */
    override fun afterTextChanged(s: Editable) {
        updateHintAndPadding(activity, emailEditText)
        validateEmailInput()
        if (s.toString() == "") {
            asteriskTextView.visibility = View.VISIBLE
        } else {
            asteriskTextView.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity?)!!.setTitle(requireActivity().resources.getString(R.string.change_email_address))
    }

    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResult) {

        // The status is compared to "success" ignoring case. Any other status is dropped without
        // feedback.
        if (unLinkResponseEvent.unlinkData.status.equals("success", true)) {
            // The value saved as EMAIL_NEW_ID is the field's text when the event arrives, not a
            // copy taken at submit, so edits made in between are what gets stored.
            preferenceStore.putString(activity, "EMAIL_NEW_ID", emailEditText.text.toString())
            AnalyticsTracker.trackEvent(AnalyticsTracker.CATEGORY, "status", "attempt")
            navigateToFragment(VerifyEmailChangeFragment(), VerifyEmailChangeFragment.getTag(), Bundle(), false)
        }
    }

    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: UnlinkErrorEvent) {

        // A code found in ErrorCodeJson's list goes to unLinkDeviceFromOtherDevice, but only when
        // SUCCESS_DASHBOARD is non-empty. Every other case shows a snackbar with the message
        // ErrorCodeJson resolves from the code and the server message.
        val isKnownError = ErrorCodeJson.getErrorsCodeList().contains(unlinkErrorEvent.errorCode)
        if (isKnownError) {
            if (preferenceStore.getSecureString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.unLinkDeviceFromOtherDevice(activity, preferenceStore, unlinkErrorEvent.errorCode,
                        unlinkErrorEvent.errorMessage, coordinatorLayout)
            } else {
                val messageToShow = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, unlinkErrorEvent.errorCode,
                        unlinkErrorEvent.errorMessage)
                Utils.showSnackBar(coordinatorLayout, messageToShow, true)
            }
        } else {
            val messageToShow = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage)
            Utils.showSnackBar(coordinatorLayout, messageToShow, true)
        }
    }

    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: TokenPair) {

        // Here the pair's accessToken is used as the error code and its refreshToken as the
        // message, and they go through the same branching as the unlink error handler.
        val isKnownError = ErrorCodeJson.getErrorsCodeList().contains(loginPhoneDataErrorEvent.accessToken)
        if (isKnownError) {
            if (preferenceStore.getSecureString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.unLinkDeviceFromOtherDevice(activity, preferenceStore, loginPhoneDataErrorEvent.accessToken,
                        loginPhoneDataErrorEvent.refreshToken, coordinatorLayout)
            } else {
                val messageToShow = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, loginPhoneDataErrorEvent.accessToken,
                        loginPhoneDataErrorEvent.refreshToken)
                Utils.showSnackBar(coordinatorLayout, messageToShow, true)
            }
        } else {
            val messageToShow = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, loginPhoneDataErrorEvent.accessToken,
                    loginPhoneDataErrorEvent.refreshToken)
            Utils.showSnackBar(coordinatorLayout, messageToShow, true)
        }
    }

    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: CheckUserResponseWrapper) {
        // An address reported as not registered, compared to "false" ignoring case, is free to
        // take, so the flow moves on to the credential update. Any other value shows an error
        // dialog instead.
        if (loginPhoneDataResponseEvent.checkUserResponse.data.registered.equals("false", true)) {
            // The new auth token is stored first, because the next lines read it back from the
            // store together with the user and device tokens.
            preferenceStore.putString(activity, "AUTH_TOKEN", loginPhoneDataResponseEvent.checkUserResponse.data.authToken)
            val appVersion = Utils.getVersionCodeName(activity, false)
            val appType = requireActivity().resources.getString(R.string.app_type)
            val auth_token = preferenceStore.getSecureString(activity, "AUTH_TOKEN")
            val device_id = DeviceID().getDeviceId(activity)
            val user_token = preferenceStore.getSecureString(activity, "USER_TOKEN")
            val device_token = preferenceStore.getSecureString(activity, "DEVICE_TOKEN")
            // The value sent as the new credential is the field's text at the moment the event
            // arrives.
            startCredentialUpdate("id123", appVersion, appType, auth_token, device_id, user_token, device_token, emailEditText.text.toString())
        } else {
            val dialogMessage = requireActivity().resources.getString(R.string.error_request_message)
            // The dialog has only an OK button, and all its callbacks are empty, so dismissing it
            // just closes it.
            DialogBox(requireContext(), requireActivity().resources.getString(R.string.error_request_title), dialogMessage, requireActivity().resources.getString(android.R.string.ok), object : IDialogBoxListener {
                override fun getInputData(input: CharSequence) {}
                override fun getListSelectData(pos: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                override fun onDialogCancelPressed() {}
                override fun onDialogOkPressed() {}
            })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.submit_button -> {
                onSubmitEmail(v, emailValid)
            }
            R.id.layout_edit_email_input -> {
                // A tap anywhere on the input row asks for the soft keyboard for the email field.
                // SHOW_IMPLICIT means the system may choose not to show it.
                inputMethodManager.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private fun onSubmitEmail(view: View, isValid: Boolean) {
        // The keyboard is hidden before any snackbar appears, so the message is not covered.
        Utils.hideKeyboardFrom(activity, view)
        // The address is checked again here instead of trusting the isValid argument. An empty
        // field and an invalid address each get their own snackbar, and only a valid address leads
        // to requestEmailChange.
        if (emailEditText.text.toString().isEmpty()) {
            val message = requireActivity().resources.getString(R.string.error_request_email_address)
            Utils.showSnackBar(coordinatorLayout, message, true)
        } else {
            if (emailEditText.text.toString().isNotEmpty()) {
                val isEmailValid = Utils.emailValidator(activity, emailEditText.text.toString())
                if (!isEmailValid) {
                    val message = requireActivity().resources.getString(R.string.snack_error_invalid_address)
                    Utils.showSnackBar(coordinatorLayout, message, true)
                } else {
                    requestEmailChange(activity, "id123", Utils.getVersionCodeName(activity, false), requireActivity().resources.getString(R.string.app_type), emailEditText.text.toString(), DeviceID().getDeviceId(activity))
                }
            }
        }
    }

    private fun setupActionBar(mTitle: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        // The bold span covers the whole title, from 0 to its length. The toolbar's content
        // description gets the plain text, so screen readers skip the styling.
        val spannableString = SpannableString(mTitle)
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannableString)
        toolbar.contentDescription = mTitle
        // Marking the toolbar as an accessibility heading lets screen-reader users jump to it as
        // the screen's title.
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu removes any items already added, so this screen shows no option items.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onTokenReceived(integrityToken: String) {

        // Any exception from the request, including an uninitialized saved field, is logged and
        // swallowed. In that case the user gets no feedback and no event follows.
        try {
            integrityService.authenticateUser(requireContext(), appName, appVersion, appType, authToken,
                actionType.actionName, deviceId, userToken, deviceToken, value, this, integrityToken,
                preferenceStore.getSecureString(requireContext(), "DEFAULT_REGION")
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
