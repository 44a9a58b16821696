/*
 * Collects a new user's first and last name, gender, country and an optional profile photo, then
 * sends them with device and app details through LoginRepository.authenticateWithPhoto and keeps a
 * copy in preferences under "REGISTERED_DATA". createView inflates the layout, binds views in
 * onViewInflated and attaches listeners in onBaseReady. On a fresh start it then prefills the
 * email, name and photo from the fragment arguments. Photos come back through onActivityResult
 * from the camera overlay or the gallery into a preview panel, where the rotate, accept and cancel
 * controls each re-save the bitmap and refresh imagePath. Authentication results arrive in
 * EventBus @Subscribe methods; success opens email code verification, whose result then closes or
 * pops this screen.
 */
package com.quarevex

import org.greenrobot.eventbus.Subscribe
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import app.about.InfoWebViewFragment
import analytics.AnalyticsTracker
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R

import com.camera.overlay.CameraOverlayActivity
import com.quarevex.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.SessionState
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.login.AuthenticateResponseWrapper
import com.login.LoginCredentials
import com.login.LoginRepository
import com.login.model.UserAuthenticationData
import com.zenmedex.model.Organization
import com.utilities.AskPermission
import com.utilities.CustomTypefaceSpan
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogAskPermission
import com.utilities.IDialogBoxListener
import com.utilities.SignInType
import com.utilities.ToggleButtonByDefaultOn
import com.utilities.Utils
import com.utilities.imageloader.cache.ImageLoader

import java.io.File

import timber.log.Timber

/**
 * Serves as the TextWatcher for both name fields and the click listener for every bound control,
 * and is the permission-dialog callback handed to DialogBox when the profile image is tapped.
 */
class RegistrationFragment : BaseFragment(), TextWatcher, IDialogAskPermission, View.OnClickListener {
    /**
     * Variables
     */
    private lateinit var mDateOfBirthTableLayout: TableRow
    private lateinit var dateOfBirthText: TextView
    /**
     * Path of the last file written by saveProfileImage. It stays empty until a save, and an empty
     * value makes submission send and store null instead of a path.
     */
    private var imagePath = ""
    /**
     * Performs the registration request; this fragment is passed into authenticateWithPhoto as one
     * of its arguments.
     */
    private var registrationManager: LoginRepository = LoginRepository()
    private var sharedPreferences: PreferenceStore = PreferenceStore()
    /**
     * Sent as the date of birth both in the request and in the saved data list.
     */
    private val dateOfBirth = ""
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    /**
     * Email taken from the "EMAIL_ID_REGISTRATION" argument. It stays "" when there are no
     * arguments and becomes null when arguments exist without that key.
     */
    private var emailAddress: String? = ""
    private lateinit var mTextViewCountryShortName: TextView
    private lateinit var mTableLayoutCountry: TableRow
    /**
     * Short country code sent with registration. createView replaces it with the locale country,
     * and a country picker result replaces it again from index 0.
     */
    private var countryCode = "US"
    private lateinit var mLinearLayoutGender: LinearLayout
    private lateinit var mEditTextFirstName: EditText
    private lateinit var mEditTextLastName: EditText
    private lateinit var mTextViewNextButton: TextView
    private lateinit var mTextViewByClickNext: TextView
    private lateinit var mTextViewEmailAddress: TextView
    private lateinit var mLinearLayoutEmailAddress: LinearLayout
    private lateinit var mTextViewPrivacyPolicy: TextView
    private lateinit var mTextViewGender: TextView
    /**
     * Set by an accepted photo or by a gravatar URL argument. While false, no file path is sent or
     * saved, whatever imagePath holds.
     */
    private var hasProfileImage = false
    /**
     * Records the last value passed to setNextEnabled; the Next click handler checks the name
     * fields directly.
     */
    private var nextEnabled = false
    /**
     * Guards the one-time setup in createView. Once it is true, any later createView on the same
     * instance takes the else branch and leaves for WelcomeAddIdCard.
     */
    private var viewInitialized = false
    private lateinit var mImageViewProfile: ImageView
    private lateinit var mLinearLayoutUpdate: LinearLayout
    private lateinit var mLinearRotateRight: LinearLayout
    private lateinit var mLinearRotateLeft: LinearLayout
    private lateinit var mTextAcceptButton: TextView
    private lateinit var mImageTakeProfile: ImageView
    private lateinit var mTextCancelButton: TextView
    /**
     * Selects the gallery (request 1) over the camera overlay (request 2) in openImagePicker;
     * while false, the camera overlay is launched.
     */
    private var useGallery = false
    private lateinit var mTextViewChangeText: TextView

    /**
     * Overriding onViewInflated method.
     *
     * @param view reference of the layout file i.e registration_fragment.
     */
    override fun onViewInflated(view: View?) {
        // Binds every lateinit view field that the other methods use, so this must run before
        // onBaseReady or any listener fires; the view must be non-null.
        mDateOfBirthTableLayout = view!!.findViewById(R.id.table_layout)
        mTableLayoutCountry = view.findViewById(R.id.table_layout_country)
        dateOfBirthText = view.findViewById(R.id.date_of_birth_text)
        mTextViewCountryShortName = view.findViewById(R.id.country_short_name)
        mTextViewGender = view.findViewById(R.id.gender_text)
        mLinearLayoutGender = view.findViewById(R.id.gender_linear_layout)
        mTextViewEmailAddress = view.findViewById(R.id.email_address_text)
        mLinearLayoutEmailAddress = view.findViewById(R.id.email_address_linear)
        mImageViewProfile = view.findViewById(R.id.profile_image)
        mEditTextFirstName = view.findViewById(R.id.first_name_text)
        mEditTextLastName = view.findViewById(R.id.last_name_text)
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        mLinearLayoutUpdate = view.findViewById(R.id.layout_update)
        mImageTakeProfile = view.findViewById(R.id.take_profile)
        mLinearRotateLeft = view.findViewById(R.id.linear_rotate_left)
        mLinearRotateRight = view.findViewById(R.id.linear_rotate_right)
        mTextCancelButton = view.findViewById(R.id.text_cancel)
        mTextAcceptButton = view.findViewById(R.id.text_accept)
        mTextViewNextButton = view.findViewById(R.id.next_button)
        mTextViewByClickNext = view.findViewById(R.id.text_by_click_next)
        mTextViewPrivacyPolicy = view.findViewById(R.id.privacy_policy_text)
        mTextViewChangeText = view.findViewById(R.id.text_change)
    }

    /**
     * Overriding createView method.
     *
     * @param inflater  reference to the layout inflater.
     * @param parent    reference to the view group.
     * @return overriding base fragments view.
     */
    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated with attachToRoot false and returned to the caller. Binding comes
        // before onBaseReady because setting a listener on an unbound lateinit field throws.
        val view = inflater!!.inflate(R.layout.registration_fragment, parent, false)
        onViewInflated(view)
        onBaseReady()

        // Setup runs only on a first creation with no saved state. A recreated fragment, or a
        // second createView call, sends the user to WelcomeAddIdCard instead.
        if (savedInstanceState == null && !viewInitialized) {
            viewInitialized = true

            val title = getString(R.string.register)
            setActionBarTitle(title)
            ToggleButtonByDefaultOn().setToggleButtonByDefaultOn(activity, sharedPreferences)
            // Running this before the text watchers are added means the setText calls made by
            // setNameFromArguments do not trigger afterTextChanged.
            setEmailFromArguments()
            mEditTextFirstName.addTextChangedListener(this)
            mEditTextLastName.addTextChangedListener(this)
            // Gives each name field an accessibility description built from its hint string and
            // the invalid-suffix string.
            Utils.setContentDescriptionForHint(
                activity,
                mEditTextFirstName,
                getString(R.string.first_name),
                getString(R.string.invalid_suffix)
            )
            Utils.setContentDescriptionForHint(
                activity,
                mEditTextLastName,
                getString(R.string.last_name),
                getString(R.string.invalid_suffix)
            )
            // Sets the displayed country and countryCode from the device locale; a country picker
            // result later overwrites both.
            setCountryFromLocale(mTextViewCountryShortName)
            setupTermsAndPrivacyText()
            // Runs after setEmailFromArguments so emailAddress is already filled. With no
            // arguments it appends "", and with arguments missing the email key string
            // concatenation appends "null".
            mLinearLayoutEmailAddress.contentDescription =
                resources.getString(R.string.email_address) + " " + emailAddress


        } else {
            Utils.startActivityFinish(activity, WelcomeAddIdCard::class.java, null, true)
        }
        return view
    }


    /**
     *  Sets the click listeners of the views.
     */

    override fun onBaseReady() {
        // Every listener points at this fragment's onClick, which dispatches on the view id.
        mDateOfBirthTableLayout.setOnClickListener(this)
        mTableLayoutCountry.setOnClickListener(this)
        mLinearLayoutGender.setOnClickListener(this)
        mImageViewProfile.setOnClickListener(this)
        mTextViewChangeText.setOnClickListener(this)
        mLinearRotateLeft.setOnClickListener(this)
        mLinearRotateRight.setOnClickListener(this)
        mTextCancelButton.setOnClickListener(this)
        mTextAcceptButton.setOnClickListener(this)
        mImageTakeProfile.setOnClickListener(this)
        mLinearLayoutUpdate.setOnClickListener(this)
        mTextViewNextButton.setOnClickListener(this)
    }

    /**
     * Overriding afterTextChanged method.
     */
    override fun afterTextChanged(editable: Editable) {
        // The Editable's identity decides which field changed, and setBackgroundResource(0) clears
        // that field's background. If the field's trimmed text is empty, for example "  ", the
        // editable is handed to Utils.spaceKeyDisable.
        if (editable === mEditTextFirstName.editableText) {
            mEditTextFirstName.setBackgroundResource(0)
            if (mEditTextFirstName.text.toString().trim { it <= ' ' }.isEmpty()) {
                Utils.spaceKeyDisable(editable, mEditTextFirstName)
            }
        } else if (editable === mEditTextLastName.editableText) {
            mEditTextLastName.setBackgroundResource(0)
            if (mEditTextLastName.text.toString().trim { it <= ' ' }.isEmpty()) {
                Utils.spaceKeyDisable(editable, mEditTextLastName)
            }
        }
        // Next is re-evaluated after every edit in either field.
        updateNextButtonState()
    }

    /**
     * Overriding beforeTextChanged method.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Overriding onActivityResult method after activity result.
     *
     * @param requestCode request code.
     * @param resultCode  result code.
     * @param mData       intent return data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, mData: Intent?) {
        super.onActivityResult(requestCode, resultCode, mData)
        // Request codes: 18 is the country picker launched from onClick, 1 and 2 come from
        // openImagePicker, and 33 is the email verification screen opened by
        // onAuthenticationEvent.
        when (requestCode) {
            18 -> if (resultCode == Activity.RESULT_OK) {
                // The country list result holds the short code at index 0 and the display text at
                // index 3. The extra must be present and hold at least four entries.
                countryCode = mData!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
                mTextViewCountryShortName.text = mData.getStringArrayListExtra("KEY_ARRAY_DATA")!![3]
            }

            // The photo taken with the camera overlay (2) or chosen in the gallery (1) shows in the
            // preview with its rotate, accept and cancel controls, saved as the file to upload.
            1, 2 -> if (resultCode == Activity.RESULT_OK) {
                // A camera result takes its bitmap from the SessionState preview. A gallery result
                // decodes the returned content URI, and use closes the stream afterwards.
                mImageTakeProfile.setImageBitmap(
                    if (requestCode == 2) SessionState.getInstance()!!.getPreviewBitmap()
                    else requireActivity().contentResolver.openInputStream(mData!!.data!!)?.use { BitmapFactory.decodeStream(it) }
                )
                mLinearLayoutUpdate.visibility = View.VISIBLE
                // The photo is saved right away, so imagePath points at the unrotated preview even
                // before Accept is tapped.
                saveProfileImage(mImageTakeProfile)
            }

            // When SessionState reports queued, an OK result only sets the activity result through
            // Utils.setResultActivity. Otherwise an OK result finishes the activity if it holds a
            // single back stack entry, or pops one entry. A non-OK result does nothing in either
            // branch.
            33 -> if (SessionState.getInstance()!!.isQueued()) {
                if (resultCode == Activity.RESULT_OK) {
                    Utils.setResultActivity(activity)
                }
            } else if (resultCode == Activity.RESULT_OK) {
                if (requireActivity().supportFragmentManager
                        .backStackEntryCount == 1
                ) {
                    requireActivity()
                        .finish()
                } else {
                    requireFragmentManager().popBackStack()
                }
            }
        }
    }

    /**
     * Overriding methods from IDialogAskPermission.
     */
    override fun onAskPermissionDialogForCamera() {
        // The boolean tells AskPermission which permission to request: true here for the camera,
        // false below for the gallery.
        AskPermission(requireActivity(), true)
    }

    override fun onAskPermissionDialogForGallery() {
        AskPermission(requireActivity(), false)
    }

    /**
     * Registration events.
     */

    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthenticateResponseWrapper) {
        // Only a "success" status, in any letter case, continues; every other status is ignored
        // here.
        if (authenticateEmailResponseEvent.response.status.equals(
                "success",
                ignoreCase = true
            )
        ) {
            // The displayed email is stored under "EMAIL_ID" before verification opens.
            sharedPreferences.putString(
                activity,
                "EMAIL_ID",
                mTextViewEmailAddress.text.toString()
            )
            val data = Bundle()
            // The OTP timestamp and the REGISTER sign-in type travel to EmailVerifyCodeActivity,
            // whose result returns as request 33.
            data.putString(
                "OTP_TIME_STAMP",
                DateFormats().formatToUtcPlus4Iso8601()
            )
            data.putString("SIGN_IN_TYPE", SignInType.REGISTER.type)
            Utils.startActivityResult(
                activity,
                EmailVerifyCodeActivity::class.java,
                data,
                "CLASS_TAG",
                "RegistrationFragment",
                33,
                true
            )
        }
    }

    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: LoginCredentials) {
        Utils.showSnackBar(
            mCoordinatorLayout,
            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                activity,
                authenticateEmailErrorEvent.errorCode, authenticateEmailErrorEvent.errorMessage
            ),
            true
        )
    }

    /**
     * Overriding onClick method from View.OnClickListener;
     *
     * @param view reference to the calling view.
     */

    override fun onClick(view: View) {
        val id = view.id
        // The keyboard is hidden before the picker opens; its result arrives as request 18.
        if (id == R.id.table_layout_country) {
            Utils.hideKeyboardFrom(activity, view)
            Utils.startActivityResult(
                activity,
                CountrySelectionList::class.java,
                18,
                true
            )
        } else if (id == R.id.gender_linear_layout) {
            // The dialog lists Utils.getGenderArray, and only a list selection acts: it copies the
            // chosen text into the gender label, which submitRegistration later reads.
            DialogBox(requireContext(),
                requireActivity().resources.getString(R.string.select_gender),
                Utils.getGenderArray(),
                object : IDialogBoxListener {
                    override fun onDialogOkPressed() {
                    }

                    override fun onDialogCancelPressed() {
                    }

                    override fun getInputData(input: CharSequence) {
                    }

                    override fun getListSelectData(
                        position: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                        mTextViewGender.text = selectData
                    }
                })
        } else if (id == R.id.text_change) {
            openImagePicker()
        } else if (id == R.id.text_cancel) {
            resetProfileImage()
        } else if (id == R.id.linear_rotate_left) {
            // Rotation builds up on the view in 90-degree steps, so two left taps give -180. The
            // bitmap is re-saved from the view after each step.
            mImageTakeProfile.rotation = mImageTakeProfile.rotation - 90
            saveProfileImage(mImageTakeProfile)
        } else if (id == R.id.linear_rotate_right) {
            mImageTakeProfile.rotation = mImageTakeProfile.rotation + 90
            saveProfileImage(mImageTakeProfile)
        } else if (id == R.id.text_accept) {
            onProfileImageAccepted()
        } else if (id == R.id.profile_image) {
            // Passing this as the dialog listener makes DialogBox call back
            // onAskPermissionDialogForCamera or onAskPermissionDialogForGallery.
            DialogBox(requireContext(), this)
        } else if (id == R.id.layout_update) {
            // no action
        } else if (id == R.id.next_button) {
            // Both names must be non-blank after trimming; a field holding only "  " shows the
            // snackbar instead of submitting.
            if (mEditTextFirstName.text.toString().trim { it <= ' ' }.isNotEmpty() &&
                mEditTextLastName.text.toString().trim { it <= ' ' }.isNotEmpty()
            ) {
                submitRegistration()
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout,
                    getString(R.string.firstname_need_one_character_msg),
                    true
                )
            }
        }
    }


    /**
     * Overriding onTextChanged method.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Uses the view's measured height and width, which is why setNameFromArguments posts this call
     * to the view instead of running it during setup.
     */
    private fun loadProfileImage() {
        val imageLoader = ImageLoader.getInstance()
        imageLoader.loadImage(
            requireArguments().getString("GRAVATAR_IMAGE_URL_REGISTRATION"),
            mImageViewProfile,
            mImageViewProfile.height,
            mImageViewProfile.width,
            R.drawable.profile_picture_default
        )
    }


    /**
     * Builds the user data and then registers. Any exception from building or sending is logged by
     * Timber and swallowed, and setSavedData is then skipped.
     */
    private fun submitRegistration() {
        try {
            val userAuthenticationData = UserAuthenticationData.UserAuthenticationDataBuilder()
                .setFirstName(mEditTextFirstName.text.toString())
                .setLastName(mEditTextLastName.text.toString())
                .setGender(mTextViewGender.text.toString())
                .setDob(dateOfBirth)
                .setCountry(countryCode)
                .build()
            // Sends a fixed app id, the version name, the app type string, the auth token from
            // secure preferences and the action "register".
            registerUser(
                activity,
                "id123",
                Utils.getVersionCodeName(activity, false),
                getString(R.string.app_type),
                sharedPreferences.getSecureString(activity, "AUTH_TOKEN"),
                "register",
                DeviceID().getDeviceId(activity),
                Utils.getDeviceName(),
                userAuthenticationData,
                imagePath)
            // With no profile image or no saved file, null is stored in the last slot rather than
            // imagePath.
            if (!hasProfileImage || imagePath.isEmpty()) {
                // With no photo, index 5 of the saved list is null.
                setSavedData(
                    mEditTextFirstName.text.toString(),
                    mEditTextLastName.text.toString(),
                    mTextViewGender.text.toString(),
                    dateOfBirth,
                    countryCode,
                    null
                )
            } else {
                setSavedData(
                    mEditTextFirstName.text.toString(),
                    mEditTextLastName.text.toString(),
                    mTextViewGender.text.toString(),
                    dateOfBirth,
                    countryCode,
                    imagePath
                )
            }
        } catch (e: Exception) {
            Timber.d(e)
        }

    }

    /**
     * The action is compared without regard to case: "register" tracks a register attempt and any
     * other value a login attempt. submitRegistration always passes "register".
     */
    private fun registerUser(
        context: Context?,
        mApp: String,
        mAppVersion: String,
        mAppType: String,
        mAuthToken: String?,
        mAction: String,
        mDeviceId: String,
        mDeviceModel: String,
        mUserAuthenticationData: UserAuthenticationData,
        mFile: String
    ) {
        if (mAction.equals("register", ignoreCase = true)) {
            AnalyticsTracker.track(
                AnalyticsTracker.registerEvent,
                "status", "attempt"
            )
        } else {
            AnalyticsTracker.track(
                AnalyticsTracker.loginEvent,
                "status", "attempt"
            )
        }
        var mFile1: String? = mFile
        // The file path reaches the request only when a profile image was accepted or a gravatar
        // URL was given, and the path is not empty. In every other case a null path is sent.
        if (!hasProfileImage || mFile.isEmpty()) mFile1 = null
        // Sends "Android" twice, with the device model between them, along with this fragment and
        // the region read from secure preferences.
        registrationManager.authenticateWithPhoto(
            requireContext(),
            mApp,
            mAppVersion,
            mAppType,
            mAuthToken,
            mAction,
            mDeviceId,
            "Android",
            mDeviceModel,
            "Android",
            mUserAuthenticationData,
            mFile1,
            this,
            sharedPreferences.getSecureString(context, "CURRENT_REGION")
        )
    }


    /**
     * onClick is empty, because navigation happens in the TextView's own click listener.
     * updateDrawState turns off the underline that a ClickableSpan draws by default.
     */
    private class NoUnderlineClickableSpan : ClickableSpan() {
        override fun onClick(widget: View) {}
        override fun updateDrawState(mTextPaint: TextPaint) {
            super.updateDrawState(mTextPaint)
            mTextPaint.isUnderlineText = false
        }
    }


    /**
     * Text is appended to the TextViews, so this relies on running once, which the guard in
     * createView provides.
     */
    private fun setupTermsAndPrivacyText() {
        val typeface =
            ResourcesCompat.getFont(requireActivity(), R.font.roboto_regular)
        val termsOfService =
            SpannableString(getString(R.string.terms_of_service))
        termsOfService.setSpan(
            NoUnderlineClickableSpan(),
            0,
            termsOfService.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        termsOfService.setSpan(
            ForegroundColorSpan(
                resources.getColor(
                    R.color.purple_primary
                )
            ),
            0,
            termsOfService.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        termsOfService.setSpan(
            if (typeface != null) CustomTypefaceSpan(
                "roboto_regular.ttf",
                typeface
            ) else null,
            0, termsOfService.length, 0
        )
        // Gives the sentence: the agree-to text, a space, the styled terms text, a space, then the
        // second string.
        mTextViewByClickNext.append(getString(R.string.by_clicking_next_you_agree_to))
        mTextViewByClickNext.append(" ")
        mTextViewByClickNext.append(termsOfService)
        mTextViewByClickNext.append(" ")
        mTextViewByClickNext.append(getString(R.string.title_for_token_purchase))
        mTextViewByClickNext.movementMethod = LinkMovementMethod.getInstance()
        // A tap anywhere on the text opens the terms page. The view is disabled for 1000 ms so
        // that quick repeat taps do not stack several web view fragments. Handler() binds to the
        // looper of the thread it is created on.
        mTextViewByClickNext.setOnClickListener { view ->
            mTextViewByClickNext.isEnabled = false
            Handler().postDelayed(
                { mTextViewByClickNext.isEnabled = true },
                1000L
            )
            val webViewFragment = InfoWebViewFragment()
            val fragmentTag = InfoWebViewFragment.fragmentTag
            val bundle = Bundle()
            val info = resources.getString(R.string.terms_and_conditions_not_amp)
            // The info string reaches the web view fragment under "INFO_KEY" through openFragment.
            openFragment(webViewFragment, fragmentTag, bundle, info)
        }
        val privacyPolicy =
            SpannableString(getString(R.string.privacy_policy))
        privacyPolicy.setSpan(
            ForegroundColorSpan(
                resources.getColor(
                    R.color.purple_primary
                )
            ),
            0,
            privacyPolicy.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyPolicy.setSpan(StyleSpan(Typeface.BOLD), 0, privacyPolicy.length, 0)
        privacyPolicy.setSpan(StyleSpan(Typeface.BOLD), 0, privacyPolicy.length, 0)
        mTextViewPrivacyPolicy.append(privacyPolicy)
        mTextViewPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
        // The privacy text uses the same 1000 ms tap lock and opens the same web view fragment
        // with the privacy policy string as its info.
        mTextViewPrivacyPolicy.setOnClickListener { view ->
            mTextViewPrivacyPolicy.isEnabled = false
            Handler().postDelayed({
                mTextViewPrivacyPolicy.isEnabled = true
            }, 1000L)
            val webViewFragment = InfoWebViewFragment()
            val fragmentTag = InfoWebViewFragment.fragmentTag
            val bundle = Bundle()
            val info = resources.getString(R.string.privacy_policy)
            openFragment(webViewFragment, fragmentTag, bundle, info)
        }


    }
    /**
     * The email, name and photo are prefilled only when arguments exist.
     */
    private fun setEmailFromArguments() {
        if (arguments != null) {
            emailAddress =
                requireArguments().getString("EMAIL_ID_REGISTRATION")
           mTextViewEmailAddress.text = emailAddress
            setNameFromArguments()
        }
    }

    private fun setNameFromArguments() {
        try {

            // The gravatar name is split on single spaces. "Ann Lee" gives first "Ann" and last
            // "Lee"; "Ann Marie Lee" gives "Ann" and "Marie" and drops the rest; "Ann " gives
            // "Ann" and "". A name with no space goes wholly into the first name.
            if (requireArguments().getString("GRAVATAR_NAME_REGISTRATION") != null) {
                val gravatarName = requireArguments().getString("GRAVATAR_NAME_REGISTRATION")!!
                if (gravatarName.contains(" ")) {
                    val StringsArray = gravatarName.split(" ".toRegex()).toTypedArray()
                    mEditTextFirstName.setText(StringsArray[0])
                    mEditTextLastName.setText(StringsArray[1])
                } else {
                    mEditTextFirstName.setText(gravatarName)
                }
            }
            // The image load is posted until the view is measured, the URL is stored in
            // preferences and hasProfileImage is set. imagePath stays empty until saveProfileImage
            // runs, so a file is sent only after a save.
            if (requireArguments().getString("GRAVATAR_IMAGE_URL_REGISTRATION") != null) {
                mImageViewProfile.post { loadProfileImage() }
                sharedPreferences.putString(
                    activity,
                    "GRAVATAR_IMAGE_URL_REGISTRATION",
                    requireArguments().getString(
                        "GRAVATAR_IMAGE_URL_REGISTRATION"
                    )
                )
                hasProfileImage = true
            }
        } catch (e: Exception) {
            // Any failure while reading the arguments or filling the fields is logged and skipped.
            Timber.d(e)
        }
    }
    /**
     * Clears the preview and hides its panel; a rotation of 360 looks the same as 0. If a profile
     * image exists, it is re-saved from the main profile view, so imagePath moves back to that
     * image and away from the discarded preview.
     */
    private fun resetProfileImage() {
        mImageTakeProfile.setImageBitmap(null)
        mImageTakeProfile.rotation = 360f
        mLinearLayoutUpdate.visibility = View.GONE
        val title: String = getString(R.string.register)
        setActionBarTitle(title)
        if (hasProfileImage) saveProfileImage(mImageViewProfile)
    }
    private fun updateNextButtonDescription() {
        // The accessibility text follows the button's alpha: exactly 0.5 reads as disabled, and
        // any other alpha reads as the plain label.
        if (mTextViewNextButton.alpha.toDouble() == 0.5) {
            mTextViewNextButton.contentDescription =
                resources.getString(R.string.disabled) + " " + resources.getString(
                    R.string.next_button_accessibility
                )
        } else {
            mTextViewNextButton.contentDescription =
                resources.getString(R.string.next_button_accessibility)
        }
    }
    /**
     * The full country name is shown, and the short code is the one sent with the request.
     */
    private fun setCountryFromLocale(mTextCountry: TextView?) {
        mTextCountry!!.text = Utils.getCountryFullName(activity)
        countryCode = Utils.getCountryShortName(activity)
    }
    /**
     * Saves the entered registration data.
     */
    private fun setSavedData(
        firstName: String,
        lastName: String,
        gender: String,
        dob: String,
        country: String,
        imagePath: String?
    ) {
        // The list is stored by position: first name, last name, gender, date of birth, country,
        // then the image path or null at index 5.
        val dataList = ArrayList<String?>()
        dataList.add(firstName)
        dataList.add(lastName)
        dataList.add(gender)
        dataList.add(dob)
        dataList.add(country)
        dataList.add(imagePath)
        sharedPreferences.putList(activity, "REGISTERED_DATA", dataList)
    }
    /**
     * Both branches refresh the description; the only thing that differs by argument is the stored
     * nextEnabled flag.
     */
    private fun setNextEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            updateNextButtonDescription()
        } else {
            updateNextButtonDescription()
        }
        nextEnabled = isEnabled
    }
    private fun openFragment(
        fragment: Fragment,
        fragmentName: String,
        bundle: Bundle,
        mInfo: String
    ) {
        // The fragment is added on top of R.id.root rather than replacing it, under a named back
        // stack entry, so Back removes it and returns here.
        val fragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction =
            fragmentManager.beginTransaction()
        bundle.putString("INFO_KEY", mInfo)
        fragment.arguments = bundle
        fragmentTransaction.addToBackStack(fragmentName)
        fragmentTransaction.add(R.id.root, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Saves before decoding so that imagePath already names the new file when it is decoded into
     * the main profile view. Next is then re-evaluated.
     */
    private fun onProfileImageAccepted() {
        hasProfileImage = true
        val title: String = getString(R.string.register)
        setActionBarTitle(title)
        saveProfileImage(mImageTakeProfile)
        mImageViewProfile.setImageBitmap(BitmapFactory.decodeFile(File(imagePath).absolutePath))
        mLinearLayoutUpdate.visibility = View.GONE
        updateNextButtonState()
    }
    private fun openImagePicker() {
        if (useGallery) {
            Utils.galleryOpen(activity, 1)
        } else {
            Utils.startActivityResult(
                activity,
                CameraOverlayActivity::class.java,
                2,
                true
            )
        }
    }

    /**
     * This is the only place imagePath changes: the view's bitmap is written with Utils.saveImage,
     * then the filename is read back.
     */
    private fun saveProfileImage(mImageTakeProfile: ImageView) {
        Utils.saveImage(activity, Utils.getImageBitmapFromImageView(mImageTakeProfile))
        imagePath = Utils.getFilename(activity)
    }
    /**
     * Needs an AppCompatActivity that has an action bar. It turns on the up and home display and
     * sets a title that is bold over its whole length.
     */
    private fun setActionBarTitle(mTitle: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val spannableTitle = SpannableString(mTitle)
        spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, 33)
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannableTitle)
    }
    /**
     * Checks raw emptiness without trimming, so "  " counts as filled here, while the Next click
     * check trims it and rejects it.
     */
    private fun updateNextButtonState() {
        if (mEditTextFirstName.text.toString().isEmpty()) {
            setNextEnabled(false)
        } else if (mEditTextLastName.text.toString().isEmpty()) {
            setNextEnabled(false)
        } else {
            setNextEnabled(true)
        }
    }

    companion object
}
