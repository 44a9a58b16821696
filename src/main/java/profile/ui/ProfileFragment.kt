/*
 * Drives the account profile screen: it fills the name, email, phone, address, gender, birth date,
 * country and photo views from preferences and the local database, then again from profile-update
 * responses, and sends edits or a photo removal to the update API. Results reach the fragment as
 * EventBus subscriber calls. A success response is written to preferences and the database before
 * the views are refreshed. An error is mapped to a message or to a device-unlink step. Removing an
 * alternate email is a chain: confirmation dialog, checkUser, integrity token, authenticateUser,
 * then an OTP screen whose result (request code 33) drops the address from preferences, the
 * database and the list. Photo capture and country selection return through onActivityResult under
 * request codes 1, 2 and 18.
 */
package profile.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.about.AddPhoneFragment
import app.about.ChangeEmailFragment
import app.about.InfoWebViewFragment
import app.prefs.PreferenceStore
import app.region.login.RegionSwitchMenuFragment
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.MenuResources
import app.resources.ResourceIds
import app.resources.StringIds
import com.meldeto.AdditionalEmailAdapter
import analytics.AnalyticsTracker
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult
import com.camera.overlay.CameraOverlayActivity
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.quarevex.EditPhoneFragment
import com.quarevex.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import com.login.CheckUserResponseWrapper
import com.login.IntegrityTokenFetcher
import com.login.LoginRepository2
import com.login.TokenPair
import java.util.HashMap
import com.utilities.ErrorCodeJson
import com.utilities.Constants
import com.dorbedex.dorbedex.SessionState
import com.zenmedex.model.Organization
import com.cytalor.model.submodel.UserProfileBody
import com.utilities.AccessibilityRolesEnum
import com.utilities.ActionEnum
import com.utilities.AskPermission
import com.utilities.CountryInfoJson
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.IDialogAskPermission
import com.utilities.IDialogBoxListener
import com.utilities.IDialogRemoveProfilePhoto
import com.utilities.SignInType
import com.utilities.Utils
import com.utilities.UtilsNew
import com.utilities.imageloader.cache.ImageLoader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import profile.update.ProfileErrorEvent
import profile.update.ProfileResponseHolder
import profile.update.UpdateUserProfile
import timber.log.Timber

/**
 * Shows and edits the user's profile: name, primary and alternate emails, phone,
 * address, gender, date of birth, country and profile photo.
 *
 * Also handles removing alternate emails (with integrity token and OTP verification),
 * removing the profile photo and navigating to account deletion.
 */
class ProfileFragment : BaseFragment(), TextWatcher, IDialogAskPermission, View.OnClickListener,
    IDialogRemoveProfilePhoto, AdditionalEmailAdapter.OnEmailClickListener ,
    IntegrityTokenFetcher.TokenListener{

    /**
     * Found in the host activity's layout rather than in the fragment's own view, so the host must
     * provide a view with this id. setupToolbar reads it and fails if it has not been assigned
     * yet.
     */
    private lateinit var toolbar: Toolbar

    // region TextViews
    private lateinit var mTextViewUserEmail: TextView
    private lateinit var mTextViewUserPhone: TextView
    private lateinit var mTextViewGender: TextView
    private lateinit var mTextViewDateOfBirth: TextView
    private lateinit var mTextViewCountryName: TextView
    private lateinit var mTextCancelButton: TextView
    private lateinit var mTextAcceptButton: TextView
    private lateinit var mTextProfileData: TextView
    private lateinit var mTextChangeButton: TextView
    private lateinit var mTextViewUpdateButton: TextView
    private lateinit var mTextViewFullName: TextView
    private lateinit var tvDeleteAccount: TextView
    // endregion

    // region EditTexts and Table Rows
    private lateinit var mEditTextFirstName: EditText
    private lateinit var mEditTextLastName: EditText
    private lateinit var mEditTextStreet: EditText
    private lateinit var mEditTextTownCity: EditText
    private lateinit var mEditTextZipCode: EditText
    private lateinit var mEditTextState: EditText
    private lateinit var mTableRowEditEmail: TableRow
    private lateinit var mTableRowEditPhone: TableRow
    private lateinit var mTableRowLayoutCountry: TableRow
    private lateinit var mTableRowLayoutAddress: TableRow
    private lateinit var mTableRowLayoutFullName: TableRow
    // endregion

    // region ImageViews and Icons
    private lateinit var mImageViewProfileImage: ImageView
    /**
     * Preview of a newly taken or picked photo. Each tap on a rotate button turns it by 90 degrees
     * and saves its bitmap again to the file at photoPath.
     */
    private lateinit var mImageTakeProfile: ImageView
    private lateinit var mImageArrowSignButton: ImageView
    private lateinit var mImageArrowIconButton: ImageView
    private lateinit var mImageLockIcon: ImageView
    private lateinit var mImageViewLockIconCamera: ImageView
    private lateinit var mImageViewEmailArrow: ImageView
    // endregion

    // region Layouts and Containers
    private lateinit var mLinearLayoutGender: LinearLayout
    private lateinit var mLinearLayoutAddressComplete: LinearLayout
    private lateinit var mLinearRotateLeft: LinearLayout
    private lateinit var mLinearRotateRight: LinearLayout
    private lateinit var mLinearLayoutUpdate: LinearLayout
    private lateinit var mLinearLayoutUserName: LinearLayout
    private lateinit var mScrollViewProfile: ScrollView
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var rvAdditionalEmailAddress: RecyclerView
    private lateinit var mViewFullNameBottom: View
    // endregion

    // region Flags and Data Holders
    private var isPhotoPending = false
    private var isProfileLoaded = false
    /**
     * Set when photo removal is requested. displayProfileImage acts on it during the next
     * API-driven refresh: it resets the flag, deletes the local image folder and shows the default
     * account icon.
     */
    private var isPhotoRemoved = false
    private var isStreetChanged = false
    private var isTownChanged = false
    private var isZipChanged = false
    private var isStateChanged = false
    /**
     * True while the address block is hidden. toggleAddressSection flips it and sets the arrow to
     * 90 degrees when collapsed and -90 degrees when expanded.
     */
    private var isAddressCollapsed = true
    /**
     * Set from the last photo result: true for a gallery pick (request 1), false for the camera
     * overlay (request 2). The change button reopens the same source, and populateProfile reports
     * it as picture_source.
     */
    private var isFromLibrary = false
    /**
     * Only the update button sets this; the toolbar menu item does not. So only saves made with
     * the button show the server's success message, and populateProfile clears the flag after
     * showing it.
     */
    private var isUpdateClicked = false
    /**
     * Kept from onCreateOptionsMenu so that cancelEditMode can hide the update item. It is null
     * until the menu has been created.
     */
    var optionsMenu: Menu? = null
        private set
    // endregion

    // region Managers and Tokens
    private var sharedPrefs: PreferenceStore? = null
    /**
     * Its checkUser call, made from UnlinkDialogListener, starts the chain that removes an
     * alternate email.
     */
    private var loginManager = LoginRepository2()
    /**
     * In onTokenReceived it gets the integrity token and the stored request fields to authenticate
     * the unlink action.
     */
    private var integrityManager = AuthRepository()
    // endregion

    // region API related
    private var profileUpdater = UpdateUserProfile()
    /**
     * Last body built by buildAndSendProfile, reused as the body of the "unlink-photo" request. It
     * stays null until an update has been built in this fragment instance.
     */
    private var profileBody: UserProfileBody? = null
    // endregion

    // region Analytics and Tracking
    private val analyticsParams = HashMap<String, String>()
    // endregion

    // region Lists and Mappings
    private val pendingValues = HashMap<String, String>()
    /**
     * UnlinkDeviceTask fills this map or pendingValues with status and cause before logging. The
     * same instance is reused for every error, so older keys are overwritten rather than cleared.
     */
    private val cachedValues = HashMap<String, String>()
    /**
     * Backing list of the email adapter: the primary email first, then the lower-cased alternates
     * with duplicates dropped, then the "LAST_LIST_ITEM" marker, which onEmailItemClick treats as
     * the add-email row. It is created in onViewInflated, and setupEmailSection changes nothing
     * while it is null.
     */
    private var alternateEmails: MutableList<String>? = null
    /**
     * Email chosen for removal. It is read by the dialog's checkUser call, by startEmailUnlink, by
     * the OTP screen bundle and by handleVerifyRequest when the result returns.
     */
    private var selectedEmail: String? =null
    /**
     * A new adapter is built on each refresh, but it always wraps the same mutable list instance.
     */
    private lateinit var adapter: AdditionalEmailAdapter
    // endregion

    // region User Profile Data
    private var photoPath: String = ""
    /**
     * Raw date as stored or returned by the API. The text view shows a reformatted copy, while
     * buildAndSendProfile sends this raw value.
     */
    private var dateOfBirth: String = ""
    /**
     * Starts as "US". populateFields replaces it with the database's user_country_code, and a
     * country picker result replaces it with index 0 of the returned list. It is sent as the
     * country in the update body.
     */
    private var countryCode: String? = "US"
    private var countryName: String = "US"
    // endregion

    // region Database
    private var dbHelper: DatabaseHelperDashBoardInfo? = null
    // endregion
    private lateinit var mApp: String
    /**
     * startEmailUnlink fills these request fields and onTokenReceived reads them when the
     * integrity token arrives. Because they are lateinit, reading them before startEmailUnlink has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mAction: ActionEnum
    private lateinit var mDeviceId: String
    private lateinit var mUserToken: String
    private lateinit var mDeviceToken: String
    private lateinit var mValue: String

    /**
     * Loads profile image from URL sized to the profile image view.
     */
    private fun loadProfileImage(photoPath: String) {
        // Passes the view's measured height and width, which are 0 before layout. For that reason
        // displayProfileImage posts this call so it runs after the view has been laid out.
        ImageLoader.getInstance().loadImage(photoPath, mImageViewProfileImage, mImageViewProfileImage.height, mImageViewProfileImage.width, 0)
    }

    /**
     * Handles alternate email OTP verify result, updates local cache + DB.
     */
    private fun handleVerifyRequest(resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK leaves preferences, the database and the on-screen list
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {

            val list: ArrayList<String> = sharedPrefs?.getStringList(requireContext(), "ALTERNATE_EMAILS") ?: ArrayList()
            try {
                Timber.tag(LOG_TAG).d("handleVerifyRequest: %s", data?.getStringExtra("VERYFY_OTP_SUCCESS_MSG"))
                val storedEmail = list.firstOrNull { it.equals(selectedEmail, ignoreCase = true) } ?: selectedEmail
                list.remove(storedEmail)
                // The SSO token saved for this address is deleted under the same stored spelling.
                dbHelper?.deleteSsoToken(storedEmail)
                // If no user info is stored, only the DB record update is skipped. The prefs
                // list, the on-screen list and the success snackbar are still updated.
                val userInfo = dbHelper?.getUserInfo(sharedPrefs)
                if (userInfo != null) {
                    userInfo.alternateEmailsList = list

                    dbHelper?.let {
                        // Inserting user info rewrites the whole record, so the saved photo bytes
                        // and the default region are read first and passed back in to keep them.
                        val userImageBytes = it.getUserImageByteArray("user_photo_byte_array")
                        val defaultRegion = sharedPrefs?.getSecureString(activity, "DEFAULT_REGION")
                        it.insertUserInfo(userInfo, userImageBytes, defaultRegion)
                    }
                }
            } catch (e: Exception) {
                // A failure here is only logged. The preference list below is still saved with
                // whatever the list held at that point, so a throw before remove leaves the
                // address in place.
                Timber.tag(LOG_TAG).d("Exception: %s", e.message)
            }

            // Save updated list in shared prefs
            sharedPrefs?.putList(
                Id123Application.getInstance().applicationContext,
                "ALTERNATE_EMAILS",
                ArrayList(list)
            )

            AnalyticsTracker.trackEvent(AnalyticsTracker.ALTERNATE_EMAIL_EVENT, "status", "success")

            // Update UI
            alternateEmails?.apply {
                // Refilled in place so that the adapter built below and onEmailItemClick both see
                // the same list object.
                clear()
                val updatedList = mutableSetOf<String>()
                sharedPrefs?.getSecureString(activity, "EMAIL_ID")?.let {
                    updatedList.add(it.lowercase())
                }

                list.map { it.lowercase() }.forEach { updatedList.add(it) }
                addAll(updatedList)


                // Marker row appended last. onEmailItemClick opens the add-email screen for the
                // position equal to the list size minus one.
                add("LAST_LIST_ITEM")
            }

            adapter = AdditionalEmailAdapter(requireContext(), alternateEmails, this@ProfileFragment)
            rvAdditionalEmailAddress.adapter = adapter

            // Success message
            data?.getStringExtra("VERYFY_OTP_SUCCESS_MSG")?.let {
                // The success text comes from the OTP screen's result extra; when that extra is
                // missing, no snackbar is shown.
                Utils.showSnackBar(mCoordinatorLayout, it, false)
            }
        }
    }

    /**
     * Loads saved profile data from preferences and the database and shows it.
     */
    private suspend fun loadProfileData() {
        // createView calls this on an IO dispatcher. Preference and database reads happen here,
        // and view updates are moved to the main thread below.
        try {
            val defaultRegion = sharedPrefs?.getSecureString(activity, "DEFAULT_REGION")
            val idRegion = dbHelper?.getRegion(defaultRegion)
            val regionName = idRegion?.name ?: ""

            // Loading the profile clears both registration flags in preferences.
            sharedPrefs?.putBoolean(activity, "IS_NOT_REGISTERED", false)
            sharedPrefs?.putBoolean(activity, "IS_PIN_NOT_SET", false)

            // Format span text
            val spanString = getString(StringIds.this_account_registered_in, regionName)
            val str = SpannableString(spanString)
            // Bolds the first occurrence of the region name inside the formatted sentence. Start
            // and end come from indexOf on that same string, so the span covers exactly the name.
            str.setSpan(StyleSpan(Typeface.BOLD), spanString.indexOf(regionName),
                spanString.indexOf(regionName) + regionName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Views may only be changed on the main thread, so the context switches before any
            // text is set or fields are filled.
            withContext(Dispatchers.Main) {
                mTextProfileData.text = str
                val dbHelper = dbHelper
                // Passes false for isFromApiForImage, so displayProfileImage prefers the photo
                // bytes stored in the database over downloading the URL.
                populateFields(
                    sharedPrefs?.getSecureString(activity, "USER_PROFILE_PHOTO"),
                    sharedPrefs?.getSecureString(activity, "USER_FULL_NAME"),
                    sharedPrefs?.getSecureString(activity, "USER_FIRST_NAME"),
                    sharedPrefs?.getSecureString(activity, "USER_LAST_NAME"),
                    sharedPrefs?.getSecureString(activity, "EMAIL_ID") ?: "",
                    sharedPrefs?.getSecureString(activity, "PHONE_NUMBER"),
                    dbHelper?.getUserInfo("user_street"),
                    dbHelper?.getUserInfo("user_city"),
                    dbHelper?.getUserInfo("user_zip"),
                    dbHelper?.getUserInfo("user_state"),
                    dbHelper?.getUserInfo("user_gender"),
                    dbHelper?.getUserInfo("user_dob"),
                    sharedPrefs?.getSecureString(activity, "COUNTRY_NAME"),
                    sharedPrefs?.getSecureString(activity, "COUNTRY_ALPHABETIC_CODE"),
                    false,
                    sharedPrefs?.getStringList(requireContext(), "ALTERNATE_EMAILS")
                )
            }
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).e(e, "Error loading profile data")
        }
    }

    /**
     * Populates profile screen from API response and triggers analytics if needed.
     */
    private fun populateProfile(profileResponseEvent: ProfileResponseHolder) {
        // A status other than success (compared ignoring case), or a null user, leaves the screen
        // unchanged.
        if (profileResponseEvent.profileDataResponse.status.equals("success", ignoreCase = true)) {
            profileResponseEvent.profileDataResponse.user?.let { profileBody ->
                if(isUpdateClicked){
                    Utils.showSnackBar(mCoordinatorLayout, profileResponseEvent.profileDataResponse.message, false)
                    isUpdateClicked = false
                }
                isProfileLoaded = true
                // Null fields become empty strings here. The true argument selects the API path in
                // displayProfileImage, which only acts when a photo removal is pending.
                populateFields(
                    profileBody.photo,
                    profileBody.fullName ?: "",
                    profileBody.firstName ?: "",
                    profileBody.lastName ?: "",
                    profileBody.email ?: "",
                    profileBody.phone ?: "",
                    profileBody.street ?: "",
                    profileBody.city ?: "",
                    profileBody.zip ?: "",
                    profileBody.state ?: "",
                    profileBody.gender ?: "",
                    profileBody.dob ?: "",
                    Utils.getCountryName(profileBody.country),
                    profileBody.phoneCountryShortname ?: "",
                    true,
                    ArrayList(profileBody.alternateEmailsList ?: emptyList())
                )
                // After a successful save the name fields become non-focusable again. Tapping one
                // re-enables touch focus through the listeners from setupEditTextClicks.
                mEditTextFirstName.isFocusable = false
                mEditTextLastName.isFocusable = false
                Utils.hideKeyboard(requireActivity())
                // Compares the response's first name with what the field holds now; populateFields
                // does not write the first-name field. If Utils.isNull reports the saved name as
                // null, a profile-save event is sent. Names that match ignoring case produce a
                // picture-source event. Any other case produces a profile-save event.
                val previousName = (profileBody.firstName ?: "").trim()
                val currentName = mEditTextFirstName.text.toString().trim()

                if (Utils.isNull(previousName)) {
                    AnalyticsTracker.trackEvent(
                        AnalyticsTracker.PROFILE_SAVE_EVENT,
                        "status",
                        "success"
                    )
                } else if (previousName.equals(currentName, ignoreCase = true)) {
                    analyticsParams["status"] = "success"
                    analyticsParams["picture_source"] = if (isFromLibrary) "library" else "camera"
                    AnalyticsTracker.trackEventWithParams(
                        AnalyticsTracker.PICTURE_SOURCE_EVENT,
                        analyticsParams
                    )
                } else {
                    AnalyticsTracker.trackEvent(
                        AnalyticsTracker.PROFILE_SAVE_EVENT,
                        "status",
                        "success"
                    )
                }
            }
        }
    }

    /**
     * Saves fresh profile API response to SharedPreferences + DB.
     */
    private fun saveProfileResponse(profileResponseEvent: ProfileResponseHolder) {
        // Uses the same status and user guard as populateProfile, so nothing is stored for a
        // failed response.
        if (profileResponseEvent.profileDataResponse.status.equals("success", ignoreCase = true)) {
            profileResponseEvent.profileDataResponse.user?.let { profileBody ->
                sharedPrefs?.let { prefs ->
                    prefs.putString(Id123Application.getInstance()?.applicationContext, "COUNTRY_NAME", Utils.getCountryName(profileBody.country))
                    // Missing fields are stored as empty strings, so a field absent from the
                    // response overwrites the older stored value with an empty one.
                    prefs.putString(Id123Application.getInstance()?.applicationContext, "COUNTRY_ALPHABETIC_CODE", profileBody.phoneCountryShortname ?: "")
                    prefs.putString(Id123Application.getInstance()?.applicationContext, "USER_FULL_NAME", profileBody.fullName ?: "")
                    prefs.putString(Id123Application.getInstance()?.applicationContext, "USER_FIRST_NAME", profileBody.firstName ?: "")
                    prefs.putString(Id123Application.getInstance()?.applicationContext, "USER_LAST_NAME", profileBody.lastName ?: "")
                    // The alternate list is copied into a new ArrayList, and a null list is stored
                    // as empty.
                    prefs.putList(Id123Application.getInstance().applicationContext, "ALTERNATE_EMAILS", ArrayList(profileBody.alternateEmailsList ?: emptyList()))
                    prefs.putString(Id123Application.getInstance().applicationContext, "PHONE_NUMBER", profileBody.phone ?: "")
                    prefs.putString(Id123Application.getInstance()?.applicationContext, "USER_PROFILE_PHOTO", profileBody.photo ?: "")
                    prefs.putString(Id123Application.getInstance()?.applicationContext, "USER_PROFILE_THUMB_PHOTO", profileBody.thumb ?: "")
                }

                // The database writes run on a new IO scope that is not tied to the fragment
                // lifecycle, so this method returns before they finish. Callers see preferences
                // updated at once, and the database later.
                CoroutineScope(Dispatchers.IO).launch {
                    val defaultRegion = sharedPrefs?.getSecureString(context, "DEFAULT_REGION")
                    dbHelper?.let {
                        // The first write has no photo bytes, so the record exists even if the
                        // photo download below is slow or throws. The second write repeats it with
                        // the downloaded bytes.
                        it.insertUserInfo(profileBody, null, defaultRegion)
                        profileBody.photo?.let { url ->
                            val bitmap = Utils.convertImageUrlToBitmap(url)
                            val photoByteArray = Utils.getBytes(bitmap)
                            it.insertUserInfo(profileBody, photoByteArray, defaultRegion)
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles all click events for profile screen (edit, save, cancel, etc.)
     */
    private fun handleClick(v: View) {
        // Dispatches on the view id; an id that matches no branch does nothing.
        when {
            v.id == ResourceIds.tv_profile_data -> {
                val nextFragment = RegionSwitchMenuFragment()
                // Tapping the "registered in" text opens the region switch screen.
                Utils.callFragmentWithoutBundle(nextFragment, requireActivity(), "RegionSwitchMenuFragmen")
            }

            v.id == ResourceIds.address_table_layout -> toggleAddressSection()

            v.id == ResourceIds.full_name_table_layout -> toggleUserNameSection()

            v.id == ResourceIds.table_layout_edit_email -> toggleAlternateEmails()

            v.id == ResourceIds.table_layout_edit_phone -> {
                // Edit the saved phone number, or add one when none is shown
                val mFragment = if (mTextViewUserPhone.text.toString().isNotEmpty()) { EditPhoneFragment() }
                        else { AddPhoneFragment() }
                // The fragment's simple class name becomes the back-stack entry name.
                val mClassName = mFragment.javaClass.simpleName
                replaceFragment(mFragment, mClassName)
            }

            v.id == ResourceIds.gender_linear_layout -> {
                // Gender chooser. Only a list selection changes the shown gender, and the new
                // value is sent only with the next update.
                DialogBox(requireContext(), getString(StringIds.select_gender),Utils.getGenderArray(), object : IDialogBoxListener {
                    override fun onDialogCancelPressed() {}
                    override fun onDialogOkPressed() {}
                    override fun getInputData(toString: CharSequence) {}
                    override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organisation: Organization) {
                        mTextViewGender.text = selectData
                    }
                })
            }

            v.id == ResourceIds.table_layout_country -> {
                Utils.hideKeyboardFrom(activity, v)
                // Request code 18 is matched in onActivityResult, which hands the result to
                // handleCountryResult.
                Utils.startActivityResult(activity, CountrySelectionList::class.java, 18, true)
            }

            v.id == ResourceIds.text_change -> {
                // Reopens the source of the current photo. A library photo opens the gallery under
                // request 1; otherwise the camera overlay opens under request 2. onActivityResult
                // handles both.
                if (isFromLibrary) Utils.galleryOpen(activity, 1)
                else Utils.startActivityResult(activity, CameraOverlayActivity::class.java, 2, true)
            }

            // Opens the photo options dialog with this fragment as its listener, which gets the
            // permission and remove-photo callbacks below.
            v.id == ResourceIds.profile_image -> DialogBox(requireContext(), this)

            v.id == ResourceIds.text_cancel -> cancelEditMode()

            v.id == ResourceIds.linear_rotate_left -> {
                // Each tap turns the preview by 90 degrees from its current rotation and saves the
                // image file again; two left taps from 0 give -180.
                mImageTakeProfile.rotation = mImageTakeProfile.rotation - 90
                saveProfileImage(mImageTakeProfile)
            }

            v.id == ResourceIds.linear_rotate_right -> {
                mImageTakeProfile.rotation = mImageTakeProfile.rotation + 90
                saveProfileImage(mImageTakeProfile)
            }

            v.id == ResourceIds.update_button -> {
                // Marks the save as started by the button, so populateProfile shows the server
                // message. The coroutine only starts while the fragment is added.
                isUpdateClicked = true
                if (isAdded) {
                    lifecycleScope.launch {
                        buildAndSendProfile()
                    }
                }
            }
            v.id == ResourceIds.tv_delete_account -> {
                val fragment = InfoWebViewFragment()
                val tag = InfoWebViewFragment.fragmentTag
                val bundle = Bundle()
                // The institute type is null because that argument is only added when the info
                // text matches the request-institute string.
                replaceFragmentWithArgs(fragment, tag, bundle, getString(StringIds.delete_app_account), null)
            }
        }
    }

    /**
     * Gives the delete-account text a button's accessibility role and class, with its label as the
     * description.
     */
    private fun setupDeleteAccountButton() {
        UtilsNew.delegateAccessibility(
            tvDeleteAccount,
            getString(StringIds.delete_app_account),
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
    }

    /**
     * Attaches text change listeners to the name and address fields.
     */
    private fun addTextWatchers() {
        // The fragment is the watcher for all six fields; afterTextChanged tells them apart by
        // comparing Editable instances.
        mEditTextFirstName.addTextChangedListener(this)
        mEditTextLastName.addTextChangedListener(this)
        mEditTextStreet.addTextChangedListener(this)
        mEditTextTownCity.addTextChangedListener(this)
        mEditTextZipCode.addTextChangedListener(this)
        mEditTextState.addTextChangedListener(this)
    }

    /**
     * Expands or collapses address section with animation.
     */
    private fun toggleAddressSection() {
        // Expanding shows the block and fades it in; collapsing hides it. In both cases the arrow
        // is rotated to match.
        if (isAddressCollapsed) {
            isAddressCollapsed = false
            with(mLinearLayoutAddressComplete) {
                visibility = View.VISIBLE
                animate().alpha(1f)
            }
            mImageArrowSignButton.rotation = -90f
        } else {
            isAddressCollapsed = true
            mLinearLayoutAddressComplete.visibility = View.GONE
            mLinearLayoutAddressComplete.animate().alpha(0f)
            mImageArrowSignButton.rotation = 90f
        }
    }

    /**
     * Populates all profile views (name, email, address, etc.) with given values.
     */
    private fun populateFields(profilePhoto: String?, fullName: String?, firstName: String?,
                               lastName: String?, emailId: String, phoneNumber: String?,
                               street: String?, city: String?, zip: String?, state: String?,
                               gender: String?, dob: String?, country: String?,
                               countryAbbr: String?, isFromApiForImage: Boolean, altEmails: ArrayList<String>?) {

        // Fills the views in order: photo, name, emails, phone, then address, gender, birth date
        // and country. Each helper writes only its own views.
        displayProfileImage(profilePhoto, isFromApiForImage)
        setFullName(fullName, firstName, lastName)
        setupEmailSection(emailId, altEmails)
        setPhoneText(phoneNumber, countryAbbr)

        mEditTextStreet.setText(street.orEmpty())
        mEditTextTownCity.setText(city.orEmpty())
        mEditTextZipCode.setText(zip.orEmpty())
        mEditTextState.setText(state.orEmpty())
        mTextViewGender.text = when {
            // Only this one value has its casing changed for display; any other non-blank gender
            // is shown as given, and a blank one shows the select prompt.
            gender.equals("Non-conforming", ignoreCase = true) -> "Non-Conforming"
            gender.isNullOrBlank() -> getString(StringIds.select_gender)
            else -> gender
        }
        // A null dob becomes an empty string for the request body, while the formatter receives
        // the original value.
        dateOfBirth = dob.orEmpty()
        mTextViewDateOfBirth.text = DateFormats().convertDateFormat(dob)

        // A null or blank country shows the select-country prompt instead.
        mTextViewCountryName.text = country?.takeIf { it.isNotBlank() } ?: getString(StringIds.select_country)

        // The country code comes from the database, not from the countryAbbr argument, which only
        // supplies the phone prefix.
        countryCode = dbHelper?.getUserInfo("user_country_code")
        // Runs on every population, from both the stored path and the API path.
        Utils.startService(activity)
    }

    /**
     * Populates email section — current email + alternate email list in RecyclerView.
     */
    private fun setupEmailSection(primaryEmail: String, altEmails: List<String>?) {
        // Primary email
        mTextViewUserEmail.text = primaryEmail.lowercase()
        // Prepare alternate emails list
        alternateEmails?.apply {
            // Cleared and refilled rather than replaced, because the adapter and onEmailItemClick
            // read this same list. The primary email goes first into an insertion-ordered set so
            // it stays at position 0.
            clear()

            val updatedSet = mutableSetOf<String>()
            updatedSet.add(primaryEmail.lowercase())

            altEmails?.map { it.lowercase() }?.forEach { updatedSet.add(it) }

            addAll(updatedSet)
            add("LAST_LIST_ITEM")
        }
        // RecyclerView setup
        adapter = AdditionalEmailAdapter(requireContext(), alternateEmails, this)
        rvAdditionalEmailAddress.adapter = adapter
    }

    /**
     * Blocks leading spaces and flags address fields whose text differs from the saved value.
     */
    private fun checkFieldChanged(mEditable: Editable) {
        // One watcher serves every field, so the Editable is matched by identity (===) against
        // each field's editableText.
        when {
            mEditable === mEditTextFirstName.editableText -> {
                // Text that is empty after trimming, such as a single typed space, is passed to
                // Utils.spaceKeyDisable along with its field.
                if (mEditTextFirstName.text.toString().trim().isEmpty()) {
                    Utils.spaceKeyDisable(mEditable,mEditTextFirstName)
                }
            }

            mEditable === mEditTextLastName.editableText -> {
                if (mEditTextLastName.text.toString().trim().isEmpty()) {
                    Utils.spaceKeyDisable(mEditable,mEditTextLastName)
                }
            }

            mEditable === mEditTextStreet.editableText -> {
                if (mEditTextStreet.text.toString().trim().isEmpty()) {
                    Utils.spaceKeyDisable(mEditable,mEditTextStreet)
                } else {
                    // The change flag is set only when the trimmed text differs from the database
                    // value ignoring case and the field has focus. Text that populateFields writes
                    // into an unfocused field therefore does not count. Example: stored "Main St"
                    // and typed "main st " count as unchanged.
                    if (!mEditTextStreet.text.toString().trim().equals(dbHelper?.getUserInfo("user_street"),ignoreCase = true) ) {
                        if (mEditTextStreet.hasFocus()) {
                            isStreetChanged = true
                        }
                    }
                }
            }

            mEditable === mEditTextTownCity.editableText -> {
                if (mEditTextTownCity.text.toString().trim().isEmpty()) {
                    Utils.spaceKeyDisable(mEditable,mEditTextTownCity)
                } else {
                    if (!mEditTextTownCity.text.toString().trim().equals(dbHelper?.getUserInfo("user_city"),ignoreCase = true)){
                        if (mEditTextTownCity.hasFocus())
                            isTownChanged = true
                    }
                }
            }

            mEditable === mEditTextZipCode.editableText -> {
                if (mEditTextZipCode.text.toString().trim().isEmpty()) {
                    Utils.spaceKeyDisable(mEditable,mEditTextZipCode)
                } else {
                    if (!mEditTextZipCode.text.toString().trim().equals(dbHelper?.getUserInfo("user_zip"),ignoreCase = true) ) {
                        if (mEditTextZipCode.hasFocus())
                            isZipChanged = true
                    }

                }
            }

            mEditable === mEditTextState.editableText -> {
                if (mEditTextState.text.toString().trim().isEmpty()) {
                    Utils.spaceKeyDisable(mEditable,mEditTextState)
                } else {
                    if (!mEditTextState.text.toString().trim().equals(dbHelper?.getUserInfo("user_state"),ignoreCase = true)){
                        if (mEditTextState.hasFocus())
                            isStateChanged = true
                    }

                }
            }
        }
    }

    /**
     * Expands or collapses the name section with accessibility updates.
     */
    private fun toggleUserNameSection() {
        // The current visibility decides the next state, so the toggle stays correct even if the
        // view was changed somewhere else.
        val showing = mLinearLayoutUserName.visibility == View.VISIBLE
        val visibility = if (showing) View.GONE else View.VISIBLE
        val alpha = if (showing) 0.0f else 1.0f
        val rotation = if (showing) 90f else -90f
        val status = getString(if (showing) StringIds.collapsed else StringIds.expanded)

        mLinearLayoutUserName.visibility = visibility
        mLinearLayoutUserName.animate().alpha(alpha)
        mImageArrowIconButton.rotation = rotation
        mViewFullNameBottom.visibility = visibility

        // Accessibility
        val fullScreenReader = getString(StringIds.full_name) + status
        // The new state is announced now and also stored as the row's accessibility description
        // for later focus.
        mTableRowLayoutFullName.announceForAccessibility(fullScreenReader)
        UtilsNew.delegateAccessibility(
            mTableRowLayoutFullName,
            fullScreenReader,
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
    }

    /**
     * Gives screen readers each name field's label together with a shared hint text.
     */
    private fun setupContentDescriptions() {
        // Set content descriptions for accessibility
        Utils.setContentDescriptionForHint(activity, mEditTextFirstName, getString(StringIds.first_name), getString(StringIds.edit_text_hint))
        Utils.setContentDescriptionForHint(activity, mEditTextLastName, getString(StringIds.last_name), getString(StringIds.edit_text_hint))
    }

    /**
     * Replaces current fragment with given one and adds it to back stack.
     */
    private fun replaceFragment(fragment: Fragment, fragmentName: String) {
        // The transaction goes on the back stack under the given name, so Back returns to this
        // profile screen. The container id must exist in the host activity.
        val fragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.addToBackStack(fragmentName)
        fragmentTransaction.replace(ResourceIds.fragment_container, fragment)
        fragmentTransaction.commit()
    }

    private fun replaceFragmentWithArgs(
        fragment: Fragment,
        fragmentName: String,
        bundle: Bundle,
        mInfo: String,
        mInstituteType:String?
    ) {
        val fragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        // Every target gets INFO_KEY. INSTITUTE_TYPE_REQUEST is added only when the info text
        // equals the request-institute string ignoring case.
        bundle.putString("INFO_KEY", mInfo)

        if (mInfo.equals(resources.getString(StringIds.request_institute), ignoreCase = true))
            bundle.putString("INSTITUTE_TYPE_REQUEST", mInstituteType)

        fragment.arguments = bundle
        fragmentTransaction.addToBackStack(fragmentName)
        fragmentTransaction.replace(ResourceIds.fragment_container, fragment)
        fragmentTransaction.commit()

    }

    /**
     * Setup click events for EditTexts (First & Last name).
     */
    private fun setupEditTextClicks() {
        // The name fields start non-focusable so that a tap does not open the keyboard at once.
        // The click listeners below make them focusable in touch mode, and populateProfile turns
        // focus off again after a save.
        mEditTextFirstName.isFocusable = false
        mEditTextLastName.isFocusable = false

        mEditTextFirstName.setOnClickListener { v -> focusFirstName(v) }
        mEditTextLastName.setOnClickListener { v -> focusLastName(v) }
    }

    private fun focusFirstName(v: View) {
        mEditTextFirstName.isFocusableInTouchMode = true
    }

    private fun focusLastName(v: View) {
        mEditTextLastName.isFocusableInTouchMode = true
    }

    /**
     * Attaches click listeners to various views.
     */
    private fun setClickListeners() {
        // This fragment is every view's listener, and onClick routes each click by id through
        // handleClick.
        mTableRowLayoutAddress.setOnClickListener(this)
        mTableRowEditEmail.setOnClickListener(this)
        mTableRowEditPhone.setOnClickListener(this)
        mLinearLayoutGender.setOnClickListener(this)
        mTableRowLayoutCountry.setOnClickListener(this)
        mImageViewProfileImage.setOnClickListener(this)
        mTextChangeButton.setOnClickListener(this)
        mTextCancelButton.setOnClickListener(this)
        mLinearRotateLeft.setOnClickListener(this)
        mLinearRotateRight.setOnClickListener(this)
        mTextAcceptButton.setOnClickListener(this)
        mLinearLayoutUpdate.setOnClickListener(this)
        mTextViewUpdateButton.setOnClickListener(this)
        mImageViewLockIconCamera.setOnClickListener(this)
        mTableRowLayoutFullName.setOnClickListener(this)
        mTextProfileData.setOnClickListener(this)
        tvDeleteAccount.setOnClickListener(this)

    }

    private fun setPhoneText(phone: String?, countryAbbr: String?) {
        // A blank value, or the literal strings "null" or "false" in any case, shows the add-phone
        // prompt instead of a number.
        val phoneText = if (phone.isNullOrBlank() || phone.equals("null", true) || phone.equals("false", true)) {
            getString(StringIds.add_phone_number)
        } else {
            // Otherwise the dialling code for the country abbreviation comes first. For example,
            // "US" with "5551234" shows that code, a space, then "5551234".
            val code = CountryInfoJson.getCountryPhoneShortCode(requireContext(), countryAbbr)
            "$code $phone"
        }

        mTextViewUserPhone.text = phoneText
    }

    /**
     * Saves edited profile image to local storage.
     */
    private fun saveProfileImage(mImageTakeProfile: ImageView) {
        // Overwrites the local image file with the preview's current bitmap. photoPath then names
        // the file that buildAndSendProfile uploads while a photo is pending.
        Utils.saveImage(activity, Utils.getImageBitmapFromImageView(mImageTakeProfile))
        photoPath = Utils.getFilename(activity)
    }

    /**
     * Sets toolbar title and back button behavior.
     */
    private fun setupToolbar(mTitle: String) {
        // Requires the host to be an AppCompatActivity with a support action bar; otherwise the
        // cast or the !! below throws.
        toolbar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)

        val title = SpannableString(mTitle)
        // The whole title is bolded and also set as the toolbar's content description, so screen
        // readers read the same text.
        title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = title
        toolbar.contentDescription = mTitle

        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Sets full name on profile, fallback to first + last name if null.
     */
    private fun setFullName(fullName: String?, firstName: String?, lastName: String?) {
        mTextViewFullName.text = when {
            // A non-blank full name wins. Otherwise first and last names are joined and trimmed,
            // so "Ann" and null give "Ann". With both blank, the add-name prompt shows.
            !fullName.isNullOrBlank() -> fullName
            !firstName.isNullOrBlank() || !lastName.isNullOrBlank() -> "${firstName.orEmpty()} ${lastName.orEmpty()}".trim()

            else -> getString(StringIds.add_name)
        }
    }

    private fun showDeleteEmailDialog() {
        // Without an attached activity no dialog is shown.
        val mActivity = activity ?: return

        lifecycleScope.launch {
            try {
                val defaultRegion = sharedPrefs?.getSecureString(mActivity, "DEFAULT_REGION").orEmpty()
                // With no default region no dialog is shown, because the checkUser call behind its
                // OK button needs the region.
                if (defaultRegion.isEmpty()) {
                    Timber.w("Default region is empty or missing")
                    return@launch
                }
                // The dialog's OK button starts the unlink chain in UnlinkDialogListener; its
                // cancel callback does nothing.
                DialogBox(
                    mActivity,
                    getString(StringIds.remove_email_title),
                    getString(StringIds.remove_email_message),
                    getString(StringIds.remove),
                    getString(StringIds.cancel),
                    resources.getColor(ColorIds.dialog_positive_color),
                    resources.getColor(ColorIds.dialog_negative_color),
                    UnlinkDialogListener(
                        profile = this@ProfileFragment,
                        context = mActivity,
                        value = defaultRegion
                    )
                )

            } catch (e: Exception) {
                Timber.e(e, "Failed to show delete email dialog")
            }
        }
    }

    /**
     * Stores the alternate email unlink request and asks for an integrity token for it.
     */
    private fun startEmailUnlink(
        context: Context?,
        mApp: String,
        mAppVersion: String,
        mAppType: String,
        mAuthToken: String,
        mDeviceId: String,
        mUserToken: String,
        mDeviceToken: String,
        mValue: String?
    ) {
        // Stored in fields because the integrity token arrives later, in onTokenReceived, which
        // reads them to build the authenticate request. The action here is always
        // UNLINK_ALTERNATE_EMAIL, and a null value is stored as an empty string.
        this@ProfileFragment.mApp = mApp
        this@ProfileFragment.mAppVersion = mAppVersion
        this@ProfileFragment.mAppType = mAppType
        this@ProfileFragment.mAuthToken = mAuthToken
        this@ProfileFragment.mAction = ActionEnum.UNLINK_ALTERNATE_EMAIL
        this@ProfileFragment.mDeviceId = mDeviceId
        this@ProfileFragment.mUserToken = mUserToken
        this@ProfileFragment.mDeviceToken = mDeviceToken
        this@ProfileFragment.mValue = mValue ?: ""
        // The hash has to be set before requestToken, which later calls back onTokenReceived on
        // this fragment.
        IntegrityTokenFetcher.setRequestHash(mAuthToken)
        IntegrityTokenFetcher.requestToken(requireContext(),this)
    }

    /**
     * Collects the edited profile fields and photo, then calls updateProfile API.
     */
    private suspend fun buildAndSendProfile() {
        // Can be null if the fragment is detached; sendProfileUpdate then returns without sending
        // anything.
        val mContext = activity
        Utils.hideSoftKeyboard(mContext)

        val token = sharedPrefs?.getSecureString(mContext, "USER_TOKEN")
        val deviceToken = sharedPrefs?.getSecureString(mContext, "DEVICE_TOKEN")
        val appVersion = Utils.getVersionCodeName(mContext, false)
        val appType = getString(StringIds.app_type)

        // The body takes every editable field as it is now. The photo field holds only the file
        // name, or an empty string when no file has been saved.
        val body = UserProfileBody.UserProfileBodyBuilder()
            .setFirstName(mEditTextFirstName.text.toString())
            .setLastName(mEditTextLastName.text.toString())
            .setPhoto(if (photoPath.isBlank()) "" else File(photoPath).name)
            .setGender(mTextViewGender.text.toString())
            .setDob(dateOfBirth)
            .setStreet(mEditTextStreet.text.toString())
            .setCity(mEditTextTownCity.text.toString())
            .setZip(mEditTextZipCode.text.toString())
            .setState(mEditTextState.text.toString())
            .setCountry(countryCode)
            .build()

        // Kept so that a later photo removal can send it again.
        profileBody = body
        if (!isAdded) return
        // The local file path is passed for upload only while a new photo is pending; otherwise
        // the photo argument is null.
        sendProfileUpdate(mContext,"id123", appVersion, appType, token, deviceToken, "update", body, if (isPhotoPending) photoPath else null)
    }

    /**
     * Makes actual API call to update profile, passing all user data + region.
     */
    private suspend fun sendProfileUpdate(
        context: Context?, appId: String, appVersion: String, appType: String,
        userToken: String?, deviceToken: String?, action: String,
        profileBody: UserProfileBody?, photo: String?
    ) {

        // A missing context or blank tokens end the update with only a log entry, so no response
        // reaches the subscribers.
        if (context == null || userToken.isNullOrBlank() || deviceToken.isNullOrBlank()) {
            Timber.e("Invalid parameters: context or tokens are missing")
            return
        }

        // The stored photo and thumb URLs are sent with every update.
        val profilePhoto = sharedPrefs?.getSecureString(activity, "USER_PROFILE_PHOTO") ?: ""
        val profileThumb = sharedPrefs?.getSecureString(activity, "USER_PROFILE_THUMB_PHOTO") ?: ""
        val defaultRegion = sharedPrefs?.getSecureString(context, "DEFAULT_REGION")

        if (defaultRegion.isNullOrBlank()) {
            Timber.e("Default region not set — aborting profile update")
            return
        }

        // Runs on IO under lifecycleScope, so it is cancelled when the fragment's lifecycle is
        // destroyed. The fragment is passed as the listener, and the subscribers below handle
        // responses of type ProfileResponseHolder and ProfileErrorEvent.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                profileUpdater.updateProfile(
                    context, appId, appVersion, appType,
                    userToken, deviceToken, action,
                    profileBody, profilePhoto, profileThumb, photo,
                    this@ProfileFragment,
                    defaultRegion
                )
                Timber.d("Profile update initiated successfully.")
            } catch (e: Exception) {
                Timber.e(e, "Exception in profile update coroutine")
            }
        }
    }

    /**
     * Expands/collapses alternate email list with animation and accessibility updates.
     */
    private fun toggleAlternateEmails() {
        // The current visibility decides the next state: a visible list is hidden with the arrow
        // at 90 degrees, and a hidden one is shown with the arrow at -90 degrees.
        val isVisible = rvAdditionalEmailAddress.visibility == View.VISIBLE

        rvAdditionalEmailAddress.visibility = if (isVisible) View.GONE else View.VISIBLE
        mImageViewEmailArrow.rotation = if (isVisible) 90f else -90f

        // The accessibility announcement and the row description are set on the main thread
        // afterwards.
        lifecycleScope.launch(Dispatchers.Main) {
            val status = if (isVisible) StringIds.collapsed else StringIds.expanded
            val emailReader = getString(StringIds.email_address) + getString(status)

            mTableRowEditEmail.announceForAccessibility(emailReader)
            UtilsNew.delegateAccessibility(
                mTableRowEditEmail,
                emailReader,
                AccessibilityRolesEnum.BUTTON.role,
                Button::class.java.name
            )
        }
    }

    /**
     * Exits photo edit mode and restores original profile view.
     */
    private fun cancelEditMode() {
        // Reset image + flags
        mImageTakeProfile.setImageBitmap(null)
        // 360 degrees returns the preview to its unrotated look after any use of the rotate
        // buttons.
        mImageTakeProfile.rotation = 360f
        isPhotoPending = false

        // Switch back to read-only mode
        mScrollViewProfile.visibility = View.VISIBLE
        mLinearLayoutUpdate.visibility = View.GONE
        // optionsMenu!! requires onCreateOptionsMenu to have run already; otherwise this line
        // throws.
        setHasOptionsMenu(true)
        optionsMenu!!.findItem(ResourceIds.menu_update).isVisible = false

        // Update toolbar title
        val title = requireActivity().resources.getString(StringIds.edit_profile)
        setupToolbar(title)
    }

    /**
     * Reads country result from selection activity and updates UI.
     */
    private fun handleCountryResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Index 0 holds the country code and index 3 the name. A shorter list gives empty
            // strings, so a two-element list shows a blank country name.
            val result = data.getStringArrayListExtra("KEY_ARRAY_DATA")
            if (result != null) {
                countryName = result.getOrNull(3) ?: ""
                countryCode = result.getOrNull(0) ?: ""
                mTextViewCountryName.text = countryName
            }
        }
    }

    /**
     * Displays profile image: reads from DB, or loads from URL if needed.
     */
    private fun displayProfileImage(profilePhoto: String?, isFromApiForImage: Boolean) {
        // Clears any rotation left on the profile view.
        mImageViewProfileImage.rotation = 360f
        // On the stored path, database bytes win, and the URL is loaded only when no bytes are
        // saved, posted so the view has its size. On the API path, or with a null photo, only a
        // pending removal does anything.
        if (profilePhoto != null && !isFromApiForImage) {
            dbHelper?.getUserImageByteArray("user_photo_byte_array")?.let { photoByteArray ->
                val bitmapProfileImage = Utils.getImage(photoByteArray)
                mImageViewProfileImage.setImageBitmap(bitmapProfileImage)
            } ?: run {
                mImageViewProfileImage.post {
                    loadProfileImage(profilePhoto)
                }
            }
        } else if (isPhotoRemoved) {
            isPhotoRemoved = false
            // The flag is cleared before the folder is deleted, so each removal is handled once
            // before the default icon is shown.
            Utils.deleteFolder(activity)
            mImageViewProfileImage.setImageResource(DrawableIds.ic_account_circle)
        }
    }

    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an inflater no view exists and all setup is skipped.
        val view = inflater?.inflate(LayoutIds.fragment_profile, parent, false) ?: return null

        // The preference store and the database helper must exist before any listener or load uses
        // them. The helper is given the application context rather than the activity.
        sharedPrefs = PreferenceStore()
        dbHelper = DatabaseHelperDashBoardInfo.getInstance(requireContext().applicationContext)

        // Views are bound first because every later step reads the lateinit views, and
        // setupToolbar needs the toolbar found there.
        onViewInflated(view)
        setupToolbar(getString(StringIds.my_account))
        setupDeleteAccountButton()
        setupEditTextClicks()
        setupContentDescriptions()
        setHasOptionsMenu(true)
        addTextWatchers()
        setClickListeners()
        // Loading starts on IO; loadProfileData moves to the main thread by itself for view
        // updates.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                syncProfile()
            }
        }

        return view
    }

    /**
     * Loads the saved profile into the screen.
     */
    private suspend fun syncProfile() {
        loadProfileData()
    }

    override fun onClick(v: View) = handleClick(v)

    override fun onViewInflated(view: View?) {
        // A null view skips binding, which leaves the lateinit views unset.
        view ?: return
        val context = requireContext()

        // region View Initialization
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)

        mEditTextFirstName = view.findViewById(ResourceIds.first_name_text)
        mEditTextLastName = view.findViewById(ResourceIds.last_name_text)
        mTableRowEditEmail = view.findViewById(ResourceIds.table_layout_edit_email)
        mTableRowEditPhone = view.findViewById(ResourceIds.table_layout_edit_phone)
        mLinearLayoutGender = view.findViewById(ResourceIds.gender_linear_layout)
        mTableRowLayoutAddress = view.findViewById(ResourceIds.address_table_layout)
        mLinearLayoutAddressComplete = view.findViewById(ResourceIds.address_complete_layout)
        mTableRowLayoutCountry = view.findViewById(ResourceIds.table_layout_country)

        mTextViewUserEmail = view.findViewById(ResourceIds.user_email)
        mTextViewUserPhone = view.findViewById(ResourceIds.user_phone)
        mImageViewProfileImage = view.findViewById(ResourceIds.profile_image)
        mTextViewGender = view.findViewById(ResourceIds.gender_text)
        mTextViewDateOfBirth = view.findViewById(ResourceIds.date_of_birth_text)
        mTextViewCountryName = view.findViewById(ResourceIds.country_name)

        mCoordinatorLayout = view.findViewById(ResourceIds.coordinatorLayout)

        // === Bottom sheet controls
        mImageTakeProfile = view.findViewById(ResourceIds.take_profile)
        mLinearRotateLeft = view.findViewById(ResourceIds.linear_rotate_left)
        mLinearRotateRight = view.findViewById(ResourceIds.linear_rotate_right)
        mTextCancelButton = view.findViewById(ResourceIds.text_cancel)
        mTextAcceptButton = view.findViewById(ResourceIds.text_accept)

        mTextProfileData = view.findViewById(ResourceIds.tv_profile_data)
        mTextChangeButton = view.findViewById(ResourceIds.text_change)
        mTextViewUpdateButton = view.findViewById(ResourceIds.update_button)
        mLinearLayoutUpdate = view.findViewById(ResourceIds.layout_update)

        // === Address fields
        mEditTextStreet = view.findViewById(ResourceIds.street_text)
        mEditTextTownCity = view.findViewById(ResourceIds.town_city_text)
        mEditTextZipCode = view.findViewById(ResourceIds.zip_code_text)
        mEditTextState = view.findViewById(ResourceIds.state_text)

        // === Arrows / Icons
        mImageArrowSignButton = view.findViewById(ResourceIds.arrow_sign)
        mImageArrowIconButton = view.findViewById(ResourceIds.arrow_icon)
        mImageViewEmailArrow = view.findViewById(ResourceIds.img_email_arrow_icon)

        mScrollViewProfile = view.findViewById(ResourceIds.scroll_view_profile)
        mImageLockIcon = view.findViewById(ResourceIds.icon_lock)

        // === Name section
        mLinearLayoutUserName = view.findViewById(ResourceIds.linear_name)
        mViewFullNameBottom = view.findViewById(ResourceIds.full_name_bottom_view)
        mTextViewFullName = view.findViewById(ResourceIds.full_name_text)
        mTableRowLayoutFullName = view.findViewById(ResourceIds.full_name_table_layout)
        mImageViewLockIconCamera = view.findViewById(ResourceIds.icon_camera)

        // === Alternate Emails
        rvAdditionalEmailAddress = view.findViewById(ResourceIds.rv_additional_email_address)
        tvDeleteAccount = view.findViewById(ResourceIds.tv_delete_account)
        // endregion

        // region Accessibility Descriptions
        Utils.delegateAccessibility(mTableRowEditPhone, getString(StringIds.phone_number) + getString(StringIds.double_tap_to_edit))
        Utils.delegateAccessibility(mTableRowLayoutCountry, getString(StringIds.country) + getString(StringIds.double_tap_to_edit))
        Utils.delegateAccessibility(mImageViewProfileImage, getString(StringIds.profile_photo) + getString(StringIds.double_tap_to_change))
        Utils.delegateAccessibility(mTableRowLayoutFullName, getString(StringIds.full_name) + getString(StringIds.collapsed))
        // endregion

        // region Common
        val content = SpannableString(getString(StringIds.delete_app_account))
        // Underlines the delete-account label along its whole length.
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        tvDeleteAccount.text = content
        //endregion

        // region Email RecyclerView Setup
        alternateEmails = ArrayList()
        // The email list scrolls vertically in a linear layout.
        rvAdditionalEmailAddress.layoutManager = LinearLayoutManager(context)
        // endregion

        // region Profile Name Load
        lifecycleScope.launch {
            // Reads the stored full name off the main thread. This runs alongside the profile load
            // started in createView, and both write the name views.
            val name = withContext(Dispatchers.IO) {
                FullNameLoader(requireContext()).load()
            }

            mTextViewFullName.text = name
            // Splits on single spaces: the first word becomes the first name and the rest the last
            // name, so "Mary Ann Lee" gives "Mary" and "Ann Lee". An empty name leaves both fields
            // empty.
            val parts = name.split(" ")
            mEditTextFirstName.setText(parts.firstOrNull().orEmpty())
            mEditTextLastName.setText(parts.drop(1).joinToString(" "))
        }
        // endregion

    }

    /**
     * Adds nothing beyond the default behaviour.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first prevents duplicate items when the menu is rebuilt. The update item stays
        // hidden, and the menu is kept so cancelEditMode can reach it.
        menu.clear()
        inflater.inflate(MenuResources.menu_profile, menu)
        optionsMenu = menu
        super.onCreateOptionsMenu(menu, inflater)
        Utils.getIncreasedSizeMenuItemText(activity, menu)
        menu.findItem(ResourceIds.menu_update).isVisible = false
    }

    @Subscribe
    fun onCheckUserServerEvent(c: CheckUserResponseWrapper) {
        val response = c.checkUserResponse

        // Only a response that requires authentication continues the unlink; any other response is
        // ignored.
        if (response.authenticationRequired) {
            lifecycleScope.launch {
                try {
                    // The new auth token is stored, then read back together with the user and
                    // device tokens for the request.
                    sharedPrefs?.putString(requireContext(), "AUTH_TOKEN", response.data.authToken)
                    val mAuthToken = sharedPrefs?.getSecureString(requireContext(), "AUTH_TOKEN") ?: ""
                    val mUserToken = sharedPrefs?.getSecureString(requireContext(), "USER_TOKEN") ?: ""
                    val mDeviceToken = sharedPrefs?.getSecureString(requireContext(), "DEVICE_TOKEN") ?: ""

                    // Continues the removal chain with the email chosen in
                    // onAlternateEmailSelected as the request value.
                    startEmailUnlink(
                        activity,
                        "id123",
                        Utils.getVersionCodeName(activity, false),
                        getString(StringIds.app_type),
                        mAuthToken,
                        DeviceID().getDeviceId(activity),
                        mUserToken,
                        mDeviceToken,
                        selectedEmail
                    )
                } catch (e: Exception) {
                    Timber.e(e, "Error in onCheckUserServerEvent")
                }
            }
        }
    }

    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: TokenPair) {
        lifecycleScope.launch {
            // UserErrorHandler decides whether to show the error, and it runs in the fragment's
            // lifecycle scope.
            UserErrorHandler(loginPhoneDataErrorEvent, this@ProfileFragment).handle()
        }
    }

    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResult) {
        try {
            // On success an "attempt" analytics event is recorded and the OTP screen opens under
            // request code 33, whose result reaches handleVerifyRequest. Any other status is
            // ignored, and an exception is only logged.
            if (unLinkResponseEvent.unlinkData.status.equals("success", ignoreCase = true)) {
                AnalyticsTracker.trackEvent(AnalyticsTracker.ALTERNATE_EMAIL_EVENT, "status", "attempt")
                val bundle = Bundle().apply {
                    putString("TEMP_ALTERNATE_EMAIL_ADDRESS", selectedEmail)
                    // The bundle carries the selected email, a timestamp from DateFormats and the
                    // sign-in type.
                    putString("OTP_TIME_STAMP", ( DateFormats().formatToUtcPlus4Iso8601()))
                    putString("SIGN_IN_TYPE", SignInType.NOTA.type)
                }
                Utils.startActivityResult(activity, EmailVerifyCodeActivity::class.java, bundle, "CLASS_TAG", LOG_TAG, 33, true)
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        lifecycleScope.launch {
            ChangeEmailErrorHandler(unlinkErrorEvent, this@ProfileFragment).handle()
        }
    }

    /**
     * Requests camera permission dialog.
     */
    override fun onAskPermissionDialogForCamera() {
        // true asks for camera permission; the gallery variant below passes false.
        AskPermission(requireActivity(), true)
    }

    /**
     * Requests gallery permission dialog.
     */
    override fun onAskPermissionDialogForGallery() {
        AskPermission(requireActivity(), false)
    }

    /**
     * Triggers remove profile photo process.
     */
    override fun doRemoveProfilePhoto() {
        // The flag is set before the attach check so that displayProfileImage acts on the next
        // API-driven refresh. If the tokens are blank, sendProfileUpdate sends nothing and the
        // flag stays set.
        isPhotoRemoved = true
        // Ask the API to remove the photo
        if (!isAdded) return
        lifecycleScope.launch {
            try {
                // Tokens are read off the main thread, and each loader returns an empty string
                // when the preference store is missing.
                val userToken = withContext(Dispatchers.IO) { UserTokenLoader(this@ProfileFragment).load() }
                val deviceToken = withContext(Dispatchers.IO) { DeviceTokenLoader(this@ProfileFragment).load() }

                // Sends the action "unlink-photo" with no photo file and the last built body,
                // which may still be null.
                sendProfileUpdate(
                    activity,
                    "id123",
                    Utils.getVersionCodeName(activity, false),
                    getString(StringIds.app_type),
                    userToken,
                    deviceToken,
                    "unlink-photo",
                    profileBody,
                    null
                )

            } catch (e: Exception) {
                Timber.e(e, "Error removing profile photo")
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ResourceIds.menu_update) {
            // Performs the same save as the update button, but without setting isUpdateClicked, so
            // no success snackbar follows.
            lifecycleScope.launch { buildAndSendProfile() }
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ProfileErrorEvent) {
        lifecycleScope.launch {
            // UnlinkDeviceTask handles the failed update, in the fragment's lifecycle scope.
            UnlinkDeviceTask(profileErrorEvent, this@ProfileFragment).run()
        }
    }

    @Subscribe
    @SuppressLint("StaticFieldLeak")
    fun onProfileUpdateResponseEvent(c: ProfileResponseHolder) {
        // Uses its own main scope rather than the fragment's. Preference and database writes start
        // on IO first, and the views are refreshed only if the fragment is still added.
        CoroutineScope(Dispatchers.Main)
            .launch {
                withContext(Dispatchers.IO) {
                    saveProfileResponse(c)
                }
                if (isAdded) populateProfile(c)
            }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The store is created here if a result arrives before createView has set it.
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceStore()
        }
        when (requestCode) {
            33 -> {
                // Request 33 is the OTP verification started in onChangeEmailEvent.
                Timber.tag(LOG_TAG).d("onActivityResult: %s", data?.getStringExtra("VERYFY_OTP_SUCCESS_MSG"))
                handleVerifyRequest(resultCode, data)
            }
            18 -> handleCountryResult(resultCode, data)
            // The photo taken with the camera overlay (2) or chosen in the gallery (1) shows in the
            // preview, saved as the file the next update sends.
            1, 2 -> if (resultCode == Activity.RESULT_OK) {
                // Request 2 takes the preview bitmap from SessionState, while request 1 decodes
                // the gallery URI. Both rely on the values asserted non-null with !!.
                isFromLibrary = requestCode == 1
                mImageTakeProfile.setImageBitmap(
                    if (requestCode == 2) SessionState.getInstance()!!.getPreviewBitmap()
                    else requireActivity().contentResolver.openInputStream(data!!.data!!)?.use { BitmapFactory.decodeStream(it) }
                )
                // Switches to the update layout and marks the photo as pending, so the next update
                // uploads the saved file.
                mScrollViewProfile.visibility = View.GONE
                mLinearLayoutUpdate.visibility = View.VISIBLE
                isPhotoPending = true
                saveProfileImage(mImageTakeProfile)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable) {
        // Only the after-change callback does any work; TextWatcher requires the other two.
        checkFieldChanged(editable)
    }

    companion object {
        /**
         * JvmField exposes the tag to Java callers as a plain static field.
         */
        @JvmField
        var LOG_TAG = "ProfileFragment"
    }

    /**
     * The chosen email is stored before the confirmation dialog opens, because the dialog and the
     * rest of the chain read it.
     */
    override fun onAlternateEmailSelected(position: Int, email: String) {
        try {
            selectedEmail = email
            showDeleteEmailDialog()
        }catch (e: Exception){
            Timber.d(e)
        }
    }

    override fun onEmailItemClick(position: Int) {
        // Position 0 is the primary email and opens the change-email screen. The last position is
        // the marker row and opens the add-alternate screen. Alternates in between do nothing
        // here, and a list holding only the marker matches both checks at position 0.
        if (position == 0) {
            val changeEmailFragment = ChangeEmailFragment()
            val fragmentTag = ChangeEmailFragment.FRAGMENT_TAG
            replaceFragment(changeEmailFragment, fragmentTag)
        }
        if (position == alternateEmails!!.size - 1) {
            val addAlternateEmailFragment = AddAlternateEmailFragment()
            val fragmentTag = AddAlternateEmailFragment.screenName
            replaceFragment(addAlternateEmailFragment, fragmentTag)
        }
    }

    override fun onTokenReceived(integrityToken: String) {
        try {
            // IntegrityTokenFetcher calls this after startEmailUnlink, so the lateinit request
            // fields must already be set.
            val defaultRegion = sharedPrefs?.getSecureString(requireContext(), "DEFAULT_REGION")
            if (defaultRegion.isNullOrEmpty()) {
                Timber.e("Region is null or empty. Cannot proceed.")
                return
            }

            // Responses of type UnlinkResult and UnlinkErrorEvent are handled in
            // onChangeEmailEvent and onChangeEmailEventError.
            integrityManager.authenticateUser(
                requireContext(),
                mApp,
                mAppVersion,
                mAppType,
                mAuthToken,
                mAction.actionName,
                mDeviceId,
                mUserToken,
                mDeviceToken,
                mValue,
                this,
                integrityToken,
                defaultRegion
            )

        } catch (e: Exception) {
            Timber.e(e, "Error in onIntegrityTokenResponse")
        }
    }

    /**
     * Reads the device token through the fragment's preference store on the Default dispatcher.
     */
    class DeviceTokenLoader(private val profile: ProfileFragment) {
        /**
         * Returns "" when sharedPrefs is null. requireContext throws if the fragment is not
         * attached.
         */
        suspend fun load(): String = withContext(Dispatchers.Default) {
            val tokenPref = profile.sharedPrefs
            tokenPref?.getSecureString(profile.requireContext(), /* Device Token */ "DEVICE_TOKEN") ?: ""
        }
    }

    /**
     * Works like DeviceTokenLoader but for the user token: it returns an empty string without a
     * preference store, and requireContext throws when the fragment is detached.
     */
    class UserTokenLoader(private val profile: ProfileFragment) {
        suspend fun load(): String = withContext(Dispatchers.Default) {
            val tokenPref = profile.sharedPrefs
            tokenPref?.getSecureString(profile.requireContext(), /* User Token */ "USER_TOKEN") ?: ""
        }
    }

    /**
     * Gets the database helper from its own context; a missing helper or value gives an empty
     * string.
     */
    class FullNameLoader(private val context: Context) {
        suspend fun load(): String = withContext(Dispatchers.Default) {
            DatabaseHelperDashBoardInfo.getInstance(context)?.getUserInfo("full_name") ?: ""
        }
    }

    /**
     * Shows the mapped error unless the code is in the default-device list and SUCCESS_DASHBOARD
     * holds a value. For example, a listed code with a stored value shows nothing, while an
     * unlisted code always shows.
     */
    class ChangeEmailErrorHandler(private val event: UnlinkErrorEvent, private val profile: ProfileFragment) {
        suspend fun handle() {
            try {
                val errorCode = event.errorCode
                val errorMessage = event.errorMessage
                val idsForDefaultDeviceError = ErrorCodeJson.getErrorsCodeList().contains(errorCode)
                val errorMsgMap = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(profile.getActivity(), errorCode, errorMessage)
                val ef = profile.sharedPrefs
                val repo_succ = ef?.getSecureString(profile.requireContext(), "SUCCESS_DASHBOARD") ?: ""
                
                // The snackbar is skipped only when both conditions hold, the code is listed and
                // the stored value is non-empty.
                if (!idsForDefaultDeviceError || repo_succ.length <= 0) {
                    Utils.showSnackBar(profile.mCoordinatorLayout, errorMsgMap, true)
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error in onChangeEmailEventError")
            }
        }
    }

    /**
     * Follows the same rule as ChangeEmailErrorHandler, but the code comes from the pair's
     * accessToken and the message from its refreshToken.
     */
    class UserErrorHandler(private val token: TokenPair, private val profile: ProfileFragment) {
        suspend fun handle() {
            try {
                val errorCode = token.accessToken
                val errorMessage = token.refreshToken
                val errorMsgMap = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(profile.getActivity(), errorCode, errorMessage)
                val idsForDefaultDeviceError = ErrorCodeJson.getErrorsCodeList().contains(errorCode)
                val ef = profile.sharedPrefs
                val repo_succ = ef?.getSecureString(profile.requireContext(), "SUCCESS_DASHBOARD") ?: ""
                
                if (!idsForDefaultDeviceError || repo_succ.length <= 0) {
                    Utils.showSnackBar(profile.mCoordinatorLayout, errorMsgMap, true)
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error in onCheckUserErrorEvent")
            }
        }
    }

    /**
     * Runs loadProfileData, which switches threads itself for the view updates.
     */
    class ProfileSyncer(private val profile: ProfileFragment) {
        suspend fun sync() {
            profile.loadProfileData()
        }
    }

    /**
     * Handles a failed profile update. A code in the default-device list sets the dashboard action
     * and runs the device-unlink helper; any other code shows the mapped message in a snackbar.
     */
    class UnlinkDeviceTask(private val event: ProfileErrorEvent, private val profile: ProfileFragment) {
        suspend fun run() {
            val errorCode = event.errorCode
            val errorMessage = event.errorMessage
            // The saved first name is compared with the typed one ignoring case; the result picks
            // which shared map and which event are logged.
            val savedFirstName = UserFirstNameLoader(profile).load()
            val typedFirstName = profile.mEditTextFirstName.text.toString().trim()
            val idsForDefaultDeviceError = ErrorCodeJson.getErrorsCodeList().contains(errorCode)
            
            if (idsForDefaultDeviceError) {
                Constants.actionEnum = ActionEnum.OPEN_DASHBOARD
                Utils.unLinkDeviceFromOtherDevice(profile.context, profile.sharedPrefs, errorCode, errorMessage, profile.mCoordinatorLayout)
            } else {
                val errorMsgMap = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(profile.getActivity(), errorCode, errorMessage)
                Utils.showSnackBar(profile.mCoordinatorLayout, errorMsgMap, true)
            }
            
            val errorMsgMap = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(profile.getActivity(), errorCode, errorMessage)
            // The chosen map keeps keys from earlier calls; only status and cause are overwritten
            // each time.
            val map: HashMap<String, String> = if (savedFirstName.equals(typedFirstName, ignoreCase = true)) {
                profile.cachedValues.apply {
                    put("status", "failure")
                    put("cause", errorMsgMap)
                }
            } else {
                profile.pendingValues.apply {
                    put("status", "failure")
                    put("cause", errorMsgMap)
                }
            }
            
            if (savedFirstName.equals(typedFirstName, ignoreCase = true)) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_SUCCESS, map)
            } else {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_FAILURE, map)
            }
        }
    }

    /**
     * Reads the saved first name through the fragment's preference store on IO.
     */
    class UserFirstNameLoader(private val profile: ProfileFragment) {
        /**
         * Unlike the token loaders, this returns null rather than "" when sharedPrefs is null.
         */
        suspend fun load(): String? = withContext(Dispatchers.IO) {
            profile.sharedPrefs?.getSecureString(profile.getActivity(), /* User first name */ "USER_FIRST_NAME")
        }
    }

    /**
     * Writes the response to preferences at once; its database writes keep running on their own IO
     * scope after run returns.
     */
    class InitSessionTask(private val profile: ProfileFragment, private val holder: ProfileResponseHolder) {
        suspend fun run() {
            profile.saveProfileResponse(holder)
        }
    }

    /**
     * value is the default region, checked as non-empty in showDeleteEmailDialog and passed on to
     * checkUser.
     */
    class UnlinkDialogListener(private val profile: ProfileFragment, private val context: FragmentActivity, private val value: String) : IDialogBoxListener {
        override fun onDialogOkPressed() {
            // Compression is switched off in the session state before the check starts.
            SessionState.getInstance()?.setCompressed(false)
            val lm = profile.loginManager
            // Checks the selected address as an "email" account, with this fragment as the
            // listener. Replies of type CheckUserResponseWrapper and TokenPair are handled in
            // onCheckUserServerEvent and onCheckUserErrorEvent.
            lm.checkUser(
                context,
                "id123",
                Utils.getVersionCodeName(context, false),
                profile.getString(StringIds.checkUserText),
                profile.selectedEmail,
                "email",
                DeviceID().getDeviceId(context),
                profile,
                value
            )
        }

        override fun onDialogCancelPressed() { }
        override fun getInputData(input: CharSequence) { }
        override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) { }
    }
}
