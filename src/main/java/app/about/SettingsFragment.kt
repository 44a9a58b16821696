/*
 * Runs the settings screen: a main list of rows that open other fragments or dialogs, plus
 * sub-panels (security, my data, notifications, theme) shown by hiding that list and remembered
 * across view recreation through companion flags. Lock settings work as a small state machine: a
 * switch tap sets pendingPassType, PassCodeActivity (via passCodeLauncher) or AuthHelper (via its
 * Listener callbacks) confirms or rejects it, and applyPassTypeState writes the lock preferences,
 * syncs both switches and moves the result into currentPassType. Logout and dashboard refresh are
 * sent from coroutines, and their results come back through @Subscribe event methods.
 */
package app.about

import analytics.AnalyticsTracker
import app.resources.ArrayIds
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.auth.remote.AuthError
import app.auth.remote.AuthRepository
import app.auth.remote.LogoutResult
import auth.AuthHelper
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.telsanor.DashboardDataResult
import com.telsanor.DashboardErrorEvent
import com.telsanor.DashboardInteractor
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.quarevex.IdentityWidgetFragment
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.PassCodeActivity
import com.dorbedex.dorbedex.SessionState
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.zenmedex.model.Organization
import com.zalvenor.model.Region
import com.utilities.AccessibilityRolesEnum
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.LocaleManager
import com.utilities.NotificationType
import com.utilities.PassTypeEnum
import com.utilities.ThemeUtil
import com.utilities.Utils
import com.utilities.UtilsNew
import org.greenrobot.eventbus.Subscribe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.prefs.PreferenceStore
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects
import app.region.login.RegionSwitchMenuFragment
import app.media.NotificationFragment
import dashboard.cards.MyCardsFragment
import profile.ui.ProfileFragment

@Suppress("DEPRECATION")
class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener,
    AuthHelper.Listener {
    /**
     * Analytics parameters for a successful logout. The map is a field, so keys from an earlier
     * event stay until they are overwritten.
     */
    private val dashboardHeaders = HashMap<String, String>()
    /**
     * Analytics parameters for a failed logout, filled in onLogoutAfterErrorEvent.
     */
    private val logoutHeaders = HashMap<String, String>()
    /**
     * userPrefs and settingsPrefs are built the same way. Methods below read the same keys (for
     * example DEFAULT_REGION, USER_TOKEN) through one or the other.
     */
    private val userPrefs = PreferenceStore()
    /**
     * Sends the logout request from logOut.
     */
    private val myDeviceRepo = AuthRepository()
    private val settingsPrefs = PreferenceStore()

    /**
     * Lazy because requireContext and requireActivity throw before the fragment is attached; the
     * first use is in startDevicePinFlow. The JvmName keeps the delegated property's generated
     * getter from clashing on the JVM with the private getPassCodeHelper function below.
     */
    @get:JvmName("lazyPassCodeHelper")
    private val passCodeHelper: AuthHelper by lazy {
        AuthHelper(requireContext(), requireActivity(), this)
    }

    /**
     * Set by refreshDashboard and cleared by handleDashboardResponse and onResume. Dashboard
     * events that arrive while it is false are dropped, so only refreshes started from this screen
     * rewrite stored data.
     */
    private var isAwaitingDashboardResponse = false
    private lateinit var txtSecurity: TextView
    private lateinit var mLayoutTheme: LinearLayout
    private lateinit var toolbar: Toolbar
    private lateinit var mSelectedLang: TextView
    private lateinit var mLanguageArrayListValue: Array<String>
    private lateinit var mLanguageArrayList: Array<String>
    private lateinit var mLinearSettings: LinearLayout
    private lateinit var mLinearParentSettings: RelativeLayout
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mTableLayoutChangePass: TableRow
    private lateinit var mViewLayoutChangePassLine: View
    private lateinit var mTableRowMyDevices: TableRow
    private lateinit var mTableRowAccountRegions: TableRow
    private lateinit var mTableRowIdentity: TableRow
    private lateinit var mTableRowIdCard: TableRow
    private lateinit var mTableLogOut: TableRow
    private lateinit var mTableAboutId123: TableRow
    private lateinit var mTableAddInstitute: TableRow
    private lateinit var mTableClaimInstitute: TableRow
    private lateinit var mTableLayoutMyProfile: TableRow
    private lateinit var mViewLayoutProfileViewLine: View
    private lateinit var mTableLayoutPinCode: TableRow
    private lateinit var mTableFeedback: TableRow
    private lateinit var mTableClearCache: TableRow
    private lateinit var mTableRefresh: TableRow
    private lateinit var mTableMyData: TableRow
    private lateinit var mTableAppStats: TableRow
    private lateinit var mTableAppTheme: TableRow
    private lateinit var mTableLanguage: TableRow
    private lateinit var mTablePushNotificationAccount: TableRow
    private lateinit var mTableLayoutDeleteAccount: TableRow
    private lateinit var mTableLayoutPushNotification: TableRow
    private lateinit var mLinearFingerChangePin: LinearLayout
    private lateinit var mLinearMyData: LinearLayout
    private lateinit var mLayoutDevice: LinearLayout
    private lateinit var mLayoutAccount: LinearLayout
    private lateinit var mMyCards: TableRow
    private lateinit var mTableRowDevicePin: TableRow
    private lateinit var mMyAccount: TableRow
    private lateinit var mLinearPushNotificationEnable: LinearLayout
    private lateinit var tvMyDataDesc: TextView
    private lateinit var tvMyDataHeader: TextView
    private lateinit var llMyDataHeader: LinearLayout
    private lateinit var mTvRegion: TextView
    private lateinit var mTvRegionAccount: TextView
    /**
     * Region id used for region-scoped tokens and bundles. When it is null, logout, region lookups
     * and child screens fall back to the DEFAULT_REGION preference or open without a region
     * bundle.
     */
    private var currentRegion: String? = null
    /**
     * Loaded from the IS_PIN_NOT_SET preference in createView.
     */
    private var isPinNotSet = false
    private lateinit var scrollView: ScrollView
    private lateinit var tableMessages: TableRow
    /**
     * Assigned in setupViews before loadRegionName runs. Any earlier use throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo

    // Stores the user off the main thread, downloading the photo as bytes when one is set
    private fun saveUserInfo(result: DashboardDataResult, userId: String) {
        // A plain Thread, not a coroutine. It is not tied to the fragment lifecycle, so the insert
        // finishes even if the screen closes first.
        object : Thread() {
            override fun run() {
                // When the user has a photo URL, the image is fetched, converted to a bitmap and
                // then to bytes on this thread before the row is written. The return keeps the
                // photo-less insert below from also running.
                if (result.dashboardData.user?.photo != null) {
                    databaseHelperDashBoardInfo.insertUserInfo(
                        result.dashboardData.user,
                        Utils.getBytes(Utils.convertImageUrlToBitmap(result.dashboardData.user?.photo)),
                        userId
                    )
                    return
                }
                // With no photo, the user row is stored with a null image.
                databaseHelperDashBoardInfo.insertUserInfo(result.dashboardData.user, null, userId)
            }
        }.start()
    }

    /**
     * Of the four callbacks, only OK does anything: it opens the system notification settings.
     * activity!! throws if the fragment has detached before the dialog is confirmed.
     */
    private val notificationSettingsListener = object : IDialogBoxListener {
        override fun getInputData(input: CharSequence) {
        }

        override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {
        }

        override fun onDialogCancelPressed() {
        }

        override fun onDialogOkPressed() {
            Utils.openNotificationSettingScreen(activity!!)
        }
    }

    private lateinit var switchCompatSmsNotificationToggle: SwitchCompat
    private lateinit var switchCompatAppNotificationToggle: SwitchCompat
    private lateinit var switchCompatToggle: SwitchCompat
    private lateinit var switchDevicePinToggle: SwitchCompat
    private lateinit var switchDarkMode: SwitchCompat
    private lateinit var switchEnableText: SwitchCompat
    private lateinit var switchSystemDefaultDarkMode: SwitchCompat
    private lateinit var dividerDevicePin: View

    /**
     * Handles request code 15 from onActivityResult. An OK result clears the custom lock
     * (IS_NOT_LOCKED, PASS_CODE removed) and unchecks the switch. Any other result re-checks the
     * switch with its listener detached. In the OK branch the listener stays attached, but
     * onCheckedChanged ignores the change because the switch is not pressed.
     */
    private fun handleCustomPassResult(passCodeResult: String) {
        val accessToken = passCodeResult.equals("OK", ignoreCase = true)
        if (accessToken) {
            userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
            userPrefs.remove(activity, "PASS_CODE")
            switchCompatToggle.isChecked = false
            mTableLayoutChangePass.visibility = View.GONE
            mViewLayoutChangePassLine.visibility = View.GONE
        } else {
            switchCompatToggle.setOnCheckedChangeListener(null)
            switchCompatToggle.isChecked = true
            switchCompatToggle.setOnCheckedChangeListener(this)
            mTableLayoutChangePass.visibility = View.VISIBLE
            mViewLayoutChangePassLine.visibility = View.VISIBLE
        }
        // applyPassTypeState then commits whatever pendingPassType holds. If that is NONE, its
        // NONE branch resets both locks and switches to off.
        SessionState.getInstance()?.setTrimmed(false)
        applyPassTypeState()
    }

    /**
     * Handles request code 17. An OK result turns on the custom-passcode switch and the
     * change-passcode row and stores IS_LOCKED; any other result turns them off and stores
     * IS_NOT_LOCKED. The switch is set with its listener attached, and onCheckedChanged ignores
     * this because isPressed is false.
     */
    private fun handleDevicePinResult(passCodeResult: String) {
        val success = passCodeResult.equals("OK", ignoreCase = true)
        switchCompatToggle.isChecked = success
        mTableLayoutChangePass.visibility = if (success) View.VISIBLE else View.GONE
        mViewLayoutChangePassLine.visibility = if (success) View.VISIBLE else View.GONE
        userPrefs.putString(
            activity,
            "KEY_IS_LOCKED",
            if (success) "IS_LOCKED" else "IS_NOT_LOCKED"
        )
        SessionState.getInstance()?.setTrimmed(false)
        applyPassTypeState()
    }

    /**
     * The order matters. onViewInflated binds every lateinit view, onBaseReady then attaches click
     * listeners to them, and the database helper must exist before loadRegionName queries it.
     */
    private fun setupViews(rootView: View) {
        onViewInflated(rootView)
        onBaseReady()

        mLanguageArrayListValue = resources.getStringArray(ArrayIds.locale_values)
        mLanguageArrayList = resources.getStringArray(ArrayIds.locale_names)

        setSelectedLanguage()
        databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(requireActivity())
        loadRegionName()
        // Stored switch states are applied before the listeners are attached below, so restoring
        // them cannot start a lock flow.
        updatePassCodeSwitches()

        switchCompatToggle.setOnCheckedChangeListener(this)
        switchDevicePinToggle.setOnCheckedChangeListener(this)


        // The SMS and app notification switches are disabled here, and nothing in this class
        // enables them.
        switchCompatAppNotificationToggle.isEnabled = false
        switchCompatSmsNotificationToggle.isEnabled = false
    }


    private fun loadPinNotSetFlag() {
        isPinNotSet = settingsPrefs.getBoolean(
            requireContext(),
            "IS_PIN_NOT_SET"
        )
    }

    private fun openAppLink() {
        val uiStr: String
        val fname = userPrefs.getSecureString(activity, "USER_FIRST_NAME")
        val lname = userPrefs.getSecureString(activity, "USER_LAST_NAME")
        val email = userPrefs.getSecureString(activity, "EMAIL_ID")
        uiStr =
            "fname=" + fname + "&lname=" + lname + "&email=" + email
        val base64SrcData = Utils.convertStringToBase64(uiStr)
        val weblink =
            (LoginUrls.urlBuilder.claimInstitutionUrl() + "&app=id123"
                    + "&ui=" + base64SrcData + Utils.urlParams())
        // Utils decides whether the link opens in a browser or an app.
        Utils.callBrowserOrAppByLink(context, weblink)
    }

    private fun setupPushNotificationSwitch() {
        // The switch only shows system state. A tap opens the dialog instead of storing anything,
        // and refreshPushSwitch (here and in onResume) puts the displayed value back to what
        // NotificationManagerCompat reports.
        switchEnableText.setOnClickListener {
            showPushNotificationDialog()
        }
        refreshPushSwitch()
    }

    /**
     * Asks the user whether to open the system settings for push notifications.
     */
    private fun showPushNotificationDialog() {
        val context = requireContext()
        val title = resources.getString(StringIds.push_notifications)
        val message = resources.getString(StringIds.push_notification_dialog_message)
        val settingsTitle = resources.getString(StringIds.settings)
        val cancelTitle = resources.getString(StringIds.cancel)
        // The DialogBox instance is not kept. notificationSettingsListener is the only path from
        // the dialog back to this fragment.
        DialogBox(
            context,
            title,
            message,
            settingsTitle,
            cancelTitle,
            notificationSettingsListener
        )
    }


    /**
     * Runs from createView after setupViews, so both rows are already bound. mMyCards already got
     * a plain label in onViewInflated and is labelled again here with a button role through
     * UtilsNew.
     */
    private fun setupAccessibility() {
        UtilsNew.delegateAccessibility(
            mMyCards,
            getString(StringIds.my_cards),
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )

        UtilsNew.delegateAccessibility(
            tableMessages,
            getString(StringIds.messages),
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
    }

    private fun setAppTheme() {
        // Sub-panels share one pattern: set the companion flag, show the panel, hide
        // mLinearSettings, switch the parent background and retitle the toolbar.
        // onBackFromAppTheme reverses this for the theme panel.
        Timber.tag(TAG).d("setAppTheme: ")
        isThemeShown = true
        mLayoutTheme.visibility = View.VISIBLE
        mLinearSettings.visibility = View.GONE
        mLinearParentSettings.setBackgroundColor(resources.getColor(ColorIds.sub_settings_background))
        setToolbarTitle(resources.getString(StringIds.app_theme))
    }


    /**
     * Puts the screen title under INFO_KEY and an optional institute type under
     * INSTITUTE_TYPE_REQUEST. A null argument is stored as a null value in the Bundle, so the
     * opened fragment must accept a missing type.
     */
    private fun openFragmentWithInfo(
        fragment: Fragment,
        mInfo: String?,
        mInstituteType: String?
    ) {
        val bundle = Bundle()
        bundle.putString("INFO_KEY", mInfo)
        bundle.putString("INSTITUTE_TYPE_REQUEST", mInstituteType)
        UtilsNew.callFragmentWithBundle(
            fragment, requireActivity(), TAG, bundle
        )
    }


    private fun showMyData() {
        // Opening this panel also sets IS_REFRESH in preferences every time.
        isMyDataShown = true
        settingsPrefs.putBoolean(activity, "IS_REFRESH", true)
        mLinearMyData.visibility = View.VISIBLE
        mLinearSettings.visibility = View.GONE
        mLinearParentSettings.setBackgroundColor(resources.getColor(ColorIds.sub_settings_background))
        setToolbarTitle(resources.getString(StringIds.my_data))

        // The region name is both formatted into the description and passed to boldRegionText.
        // Example: if the description were "Stored in EU" with region "EU", indexOf gives 10 and
        // the bold span covers 10..12.
        val region = getDefaultRegionName()
        val desc = getString(StringIds.this_data_is_stored_in, region)
        val spannable = boldRegionText(desc, region)
        tvMyDataDesc.text = spannable
        // The header and the description are also given delayed accessibility announcements; the
        // description is announced as plain text without the bold span.
        UtilsNew.setDelayedAccessibility(
            llMyDataHeader,
            getString(StringIds.my_data_sub_heading),
            true
        )
        UtilsNew.setDelayedAccessibility(
            tvMyDataDesc,
            getString(StringIds.this_data_is_stored_in, region),
            true
        )
    }


    private fun setFingerPinSettings() {
        // Reached from the security row and from createView when Constants.actionEnum asks for the
        // security settings.
        isSecurityShown = true
        mLinearFingerChangePin.visibility = View.VISIBLE
        mLinearSettings.visibility = View.GONE
        mLinearParentSettings.setBackgroundColor(resources.getColor(ColorIds.sub_settings_background))
        setToolbarTitle(resources.getString(StringIds.security))
    }

    /**
     * Displays the Push Notification settings section and updates
     * the UI elements accordingly with relevant titles and backgrounds.
     */
    private fun showPushNotifications() {
        // The switch is refreshed first, so the panel opens showing the current system
        // notification permission.
        refreshPushSwitch()
        isNotificationsShown = true
        mLinearPushNotificationEnable.visibility = View.VISIBLE
        mLinearSettings.visibility = View.GONE
        mLinearParentSettings.setBackgroundColor(resources.getColor(ColorIds.sub_settings_background))
        setToolbarTitle(resources.getString(StringIds.notifications))
    }

    /**
     * Loads the current region name into the UI.
     * Tries to fetch the region from the database using the currentRegion or DEFAULT_REGION.
     */
    private fun loadRegionName() {
        // DEFAULT_REGION is preferred. CURRENT_REGION is read only when DEFAULT_REGION is empty.
        var savedRegion = userPrefs.getSecureString(activity, "DEFAULT_REGION")
        if (savedRegion.isEmpty()) {
            savedRegion = userPrefs.getSecureString(activity, "CURRENT_REGION")
        }

        // If currentRegion is set and its database row has a name, that name is shown and the
        // method returns. Otherwise the saved region is tried.
        currentRegion?.let { region ->
            val regionModel = databaseHelperDashBoardInfo.getRegion(region)
            regionModel?.name?.let {
                setRegionText(it)
                return
            }
        }

        val regionRows =
            databaseHelperDashBoardInfo.getRowCount("iDeeDashboardUserInfo")

        // The saved region is looked up only when the user-info table has more than one row.
        // Example: with 2 rows and a saved id whose row has a name, that name is shown; with 0 or
        // 1 rows, or no name, setRegionText receives an empty string and hides both labels.
        val name = when {
            regionRows > 1 -> {
                databaseHelperDashBoardInfo.getRegion(savedRegion)?.name
            }

            else -> null
        }

        setRegionText(name ?: "")
    }

    /**
     * Updates the passcode settings toggles based on saved user preferences.
     * Ensures the UI reflects current security settings.
     */
    private fun updatePassCodeSwitches() {
        // Both checks ignore case. The custom passcode wins: if both keys say IS_LOCKED, only the
        // custom switch is checked and currentPassType becomes CUSTOM. The switches are set before
        // their listeners are attached in setupViews, so no flow starts.
        val isPasscodeLocked =
            userPrefs.getSecureString(activity, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true)
        val isDevicePinncked =
            userPrefs.getSecureString(activity, "KEY_IS_DEVICE_PIN").equals("IS_LOCKED", ignoreCase = true)

        when {
            isPasscodeLocked -> {
                switchCompatToggle.isChecked = true
                switchDevicePinToggle.isChecked = false
                mTableLayoutChangePass.visibility = View.VISIBLE
                mViewLayoutChangePassLine.visibility = View.VISIBLE
                currentPassType = PassTypeEnum.CUSTOM
            }

            isDevicePinncked -> {
                switchCompatToggle.isChecked = false
                switchDevicePinToggle.isChecked = true
                mTableLayoutChangePass.visibility = View.GONE
                mViewLayoutChangePassLine.visibility = View.GONE
                currentPassType = PassTypeEnum.DEVICE
            }

            else -> {
                switchCompatToggle.isChecked = false
                switchDevicePinToggle.isChecked = false
                mTableLayoutChangePass.visibility = View.GONE
                mViewLayoutChangePassLine.visibility = View.GONE
                currentPassType = PassTypeEnum.NONE
            }
        }
    }

    /**
     * Processes the dashboard response in the background, then updates the UI on the main thread.
     */
    private fun launchDashboardResponse(
        dashboardResponseEvent: DashboardDataResult,
        iViews: LoginCallbacks,
        region: String
    ) {
        // CoroutineScope(Dispatchers.Default) is a new scope not tied to the fragment lifecycle,
        // so the work goes on even if the view is destroyed. iViews is not read here.
        CoroutineScope(Dispatchers.Default).launch {
            handleDashboardResponse(dashboardResponseEvent, region)
            // The Main child coroutine starts only after handleDashboardResponse returns, because
            // that call runs synchronously in the parent. The try/catch logs failures from
            // setRegionText, for example when the fragment or its views can no longer be used.
            launch(Dispatchers.Main) {
                try {
                    setRegionText(getDefaultRegionName())
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }
        }
    }

    /**
     * Sets the title in the Toolbar with a custom styled span.
     */
    private fun setToolbarTitle(mTitle: String) {
        // Reads the toolbar field, so onViewInflated must have run first.
        val activity = this.activity as? AppCompatActivity
        activity?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // The title is set once plain and then again with the styled span.
            setDisplayShowHomeEnabled(true)
            toolbar.setNavigationContentDescription(getString(StringIds.navigate_back))
            setTitle(mTitle)
            val spannableTitle = SpannableString(mTitle)
            // All three spans cover the whole title, 0..length. Example: "Security" (8 characters)
            // gets the toolbar_title colour, bold and 1.05× size over 0..8.
            spannableTitle.setSpan(
                ForegroundColorSpan(requireActivity().getColor(ColorIds.toolbar_title)),
                0,
                spannableTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            spannableTitle.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                spannableTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableTitle.setSpan(
                RelativeSizeSpan(1.05f),
                0,
                spannableTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setTitle(spannableTitle)
            // The content description and the heading flag let screen readers announce the title
            // as a heading.
            toolbar.contentDescription = mTitle
            ViewCompat.setAccessibilityHeading(
                toolbar,
                true
            )
        }
    }

    /**
     * Applies the pending pass type to the stored lock settings and the switches.
     */
    private fun applyPassTypeState() {
        // Each branch commits one pending transition. It writes the lock preferences, sets the
        // switches with their listeners removed and restored so onCheckedChanged is not
        // re-entered, shows the change-passcode row only when the custom lock ends up on, and
        // returns pendingPassType to NONE. The CUSTOM, DEVICE, NONE and DISABLE_CUSTOM branches
        // (and CUSTOM/DEVICE/else under CANCELLED) write preferences on Dispatchers.IO and update
        // switches at once, so the UI can change before the write completes.
        when (pendingPassType) {

            // PassCodeActivity confirmed turning the custom passcode on. Custom becomes the only
            // lock.
            PassTypeEnum.CUSTOM -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_LOCKED")
                    userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                }
                switchCompatToggle.setOnCheckedChangeListener(null)
                switchCompatToggle.isChecked = true
                switchCompatToggle.setOnCheckedChangeListener(this)

                mTableLayoutChangePass.visibility = View.VISIBLE
                mViewLayoutChangePassLine.visibility = View.VISIBLE

                switchDevicePinToggle.setOnCheckedChangeListener(null)
                switchDevicePinToggle.isChecked = false
                switchDevicePinToggle.setOnCheckedChangeListener(this)

                SessionState.getInstance()!!.setTrimmed(false)

                pendingPassType = PassTypeEnum.NONE
                currentPassType = PassTypeEnum.CUSTOM
            }
            // Device authentication confirmed turning the device PIN on. The device lock is set,
            // and the custom lock and the stored PASS_CODE are cleared.
            PassTypeEnum.DEVICE -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_LOCKED")
                    userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                    userPrefs.remove(activity, "PASS_CODE")
                }
                switchDevicePinToggle.setOnCheckedChangeListener(null)
                switchDevicePinToggle.isChecked = true
                switchDevicePinToggle.setOnCheckedChangeListener(this)

                switchCompatToggle.setOnCheckedChangeListener(null)
                switchCompatToggle.isChecked = false
                switchCompatToggle.setOnCheckedChangeListener(this)

                mTableLayoutChangePass.visibility = View.GONE
                mViewLayoutChangePassLine.visibility = View.GONE

                SessionState.getInstance()!!.setTrimmed(false)

                pendingPassType = PassTypeEnum.NONE
                currentPassType = PassTypeEnum.DEVICE
            }

            // This branch writes preferences on the calling thread. The custom switch itself is
            // left as it is; only the device switch is turned off.
            PassTypeEnum.CUSTOM_FROM_DEVICE -> {
                userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_LOCKED")
                mTableLayoutChangePass.visibility = View.VISIBLE
                mViewLayoutChangePassLine.visibility = View.VISIBLE
                SessionState.getInstance()!!.setTrimmed(false)

                userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                switchDevicePinToggle.setOnCheckedChangeListener(null)
                switchDevicePinToggle.isChecked = false
                switchDevicePinToggle.setOnCheckedChangeListener(this)

                currentPassType = PassTypeEnum.CUSTOM
                pendingPassType = PassTypeEnum.NONE
            }

            // Moves from custom to device: the device key is locked, the custom key unlocked, and
            // both switches are updated synchronously.
            PassTypeEnum.DEVICE_FROM_CUSTOM -> {
                userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_LOCKED")
                switchDevicePinToggle.setOnCheckedChangeListener(null)
                switchDevicePinToggle.isChecked = true
                switchDevicePinToggle.setOnCheckedChangeListener(this)

                userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                switchCompatToggle.setOnCheckedChangeListener(null)
                switchCompatToggle.isChecked = false
                switchCompatToggle.setOnCheckedChangeListener(this)

                mTableLayoutChangePass.visibility = View.GONE
                mViewLayoutChangePassLine.visibility = View.GONE

                SessionState.getInstance()!!.setTrimmed(false)

                currentPassType = PassTypeEnum.DEVICE
                pendingPassType = PassTypeEnum.NONE
            }

            // Only the device lock is turned off. The custom key and switch are untouched, yet
            // currentPassType becomes NONE.
            PassTypeEnum.DISABLE_DEVICE -> {
                userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                switchDevicePinToggle.setOnCheckedChangeListener(null)
                switchDevicePinToggle.isChecked = false
                switchDevicePinToggle.setOnCheckedChangeListener(this)

                currentPassType = PassTypeEnum.NONE
                pendingPassType = PassTypeEnum.NONE
            }

            // Also reached whenever nothing is pending, for example from handleCustomPassResult or
            // handleDevicePinResult. Calling this method with NONE therefore resets both locks,
            // removes PASS_CODE and unchecks both switches.
            PassTypeEnum.NONE -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                    userPrefs.remove(activity, "PASS_CODE")
                    userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                }

                switchDevicePinToggle.setOnCheckedChangeListener(null)
                switchDevicePinToggle.isChecked = false
                switchDevicePinToggle.setOnCheckedChangeListener(this)

                switchCompatToggle.setOnCheckedChangeListener(null)
                switchCompatToggle.isChecked = false
                switchCompatToggle.setOnCheckedChangeListener(this)
                mTableLayoutChangePass.visibility = View.GONE
                mViewLayoutChangePassLine.visibility = View.GONE

                currentPassType = PassTypeEnum.NONE
                pendingPassType = PassTypeEnum.NONE
            }

            // PassCodeActivity confirmed turning the custom passcode off. The device key is not
            // written here.
            PassTypeEnum.DISABLE_CUSTOM -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                    userPrefs.remove(activity, "PASS_CODE")
                }
                switchCompatToggle.setOnCheckedChangeListener(null)
                switchCompatToggle.isChecked = false
                switchCompatToggle.setOnCheckedChangeListener(this)

                mTableLayoutChangePass.visibility = View.GONE
                mViewLayoutChangePassLine.visibility = View.GONE

                currentPassType = PassTypeEnum.NONE
                pendingPassType = PassTypeEnum.NONE
            }
            // The attempt was cancelled or failed. Switches and preferences are restored from
            // currentPassType, which still holds the lock from before the attempt. Example: device
            // lock active (DEVICE), the user taps the custom switch and then cancels
            // PassCodeActivity; the custom switch goes back off and the device switch stays on.
            PassTypeEnum.CANCELLED -> {
                when (currentPassType) {
                    PassTypeEnum.CUSTOM -> {
                        lifecycleScope.launch(Dispatchers.IO) {
                            userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_LOCKED")
                            userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                        }
                        switchCompatToggle.setOnCheckedChangeListener(null)
                        switchCompatToggle.isChecked = true
                        switchCompatToggle.setOnCheckedChangeListener(this)

                        mTableLayoutChangePass.visibility = View.VISIBLE
                        mViewLayoutChangePassLine.visibility = View.VISIBLE
                        SessionState.getInstance()!!.setTrimmed(false)

                        switchDevicePinToggle.setOnCheckedChangeListener(null)
                        switchDevicePinToggle.isChecked = false
                        switchDevicePinToggle.setOnCheckedChangeListener(this)
                    }

                    PassTypeEnum.DEVICE -> {
                        lifecycleScope.launch(Dispatchers.IO) {
                            userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_LOCKED")
                            userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                            userPrefs.remove(activity, "PASS_CODE")
                        }
                        switchDevicePinToggle.setOnCheckedChangeListener(null)
                        switchDevicePinToggle.isChecked = true
                        switchDevicePinToggle.setOnCheckedChangeListener(this)

                        switchCompatToggle.setOnCheckedChangeListener(null)
                        switchCompatToggle.isChecked = false
                        switchCompatToggle.setOnCheckedChangeListener(this)


                        mTableLayoutChangePass.visibility = View.GONE
                        mViewLayoutChangePassLine.visibility = View.GONE
                        SessionState.getInstance()!!.setTrimmed(false)


                    }

                    else -> {
                        // Any other current type is treated as no lock, and currentPassType is set
                        // to NONE.
                        lifecycleScope.launch(Dispatchers.IO) {
                            userPrefs.putString(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                            userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                            userPrefs.remove(activity, "PASS_CODE")
                        }

                        switchDevicePinToggle.setOnCheckedChangeListener(null)
                        switchDevicePinToggle.isChecked = false
                        switchDevicePinToggle.setOnCheckedChangeListener(this)

                        switchCompatToggle.setOnCheckedChangeListener(null)
                        switchCompatToggle.isChecked = false
                        switchCompatToggle.setOnCheckedChangeListener(this)

                        mTableLayoutChangePass.visibility = View.GONE
                        mViewLayoutChangePassLine.visibility = View.GONE

                        SessionState.getInstance()!!.setTrimmed(false)
                        currentPassType = PassTypeEnum.NONE
                    }
                }
                pendingPassType = PassTypeEnum.NONE
            }

            PassTypeEnum.CHANGE_PIN -> {
                // A passcode change keeps the custom lock as the current type.
                pendingPassType = PassTypeEnum.NONE
                currentPassType = PassTypeEnum.CUSTOM
            }

            else -> {
            }
        }
    }

    private fun setupToolbar() {
        // The toolbar is made important for accessibility before its title is set to Settings.
        toolbar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        setToolbarTitle(toolbar.resources.getString(StringIds.settings))
    }

    /**
     * Resets the flag that tracks whether the app is waiting for a dashboard response.
     */
    private fun resetAwaitingResponse() {
        isAwaitingDashboardResponse = false
    }


    /**
     * Sets the region text in both the UI and the region display view.
     * Handles visibility based on whether region name is null or empty.
     */
    private fun setRegionText(regionName: String?) {
        // One visibility value drives both region labels. Any non-null name also rebuilds the
        // logout row's spoken label as logout, button suffix and the logged_in_region text
        // formatted with the name.
        val visibility = if (regionName.isNullOrEmpty()) View.GONE else View.VISIBLE
        mTvRegion.text = regionName
        mTvRegionAccount.text = regionName
        mTvRegion.visibility = visibility
        mTvRegionAccount.visibility = visibility
        regionName?.let {
            val formattedString =
                getString(StringIds.logout_) + getString(StringIds.button_suffix) + getString(
                    StringIds.logged_in_region,
                    it
                )
            Utils.delegateAccessibility(mTableLogOut, formattedString)
        }
    }

    private fun setSelectedLanguage() {
        // Finds the stored language code in locale_values and shows the entry at the same index in
        // locale_names, so the two arrays must stay parallel. Example: a code at index 2 shows
        // locale_names[2]. An unknown code (index -1) leaves the label and its spoken text
        // unchanged.
        val currentLanguage = LocaleManager.getLanguage(requireContext())
        val index = mLanguageArrayListValue.indexOf(currentLanguage)
        if (index != -1) {
            mSelectedLang.text = mLanguageArrayList[index]
            val languageHeader = (getString(StringIds.language) + getString(StringIds.button_suffix)
                    + getString(StringIds.selected)
                    + mSelectedLang.text)
            Utils.delegateAccessibility(mTableLanguage, languageHeader)
        }
    }


    override fun onViewInflated(view: View?) {

        // Binds every lateinit view used later. The toolbar comes from the activity layout, not
        // from the fragment's root.
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)

        // view!! throws on null. The caller here, setupViews, passes the inflated root.
        switchDarkMode = view!!.findViewById(ResourceIds.switch_dark_mode)
        Utils.delegateAccessibility(
            switchDarkMode, (getString(StringIds.dark_mode) + getString(StringIds.switch_suffix))
        )
        switchEnableText = view.findViewById(ResourceIds.switch_enable_text)
        Utils.delegateAccessibility(
            switchEnableText,
            (getString(StringIds.push_notifications) + getString(StringIds.switch_suffix))
        )

        switchSystemDefaultDarkMode = view.findViewById(ResourceIds.switch_system_setting)
        Utils.delegateAccessibility(
            switchSystemDefaultDarkMode,
            (getString(StringIds.system_default) + getString(StringIds.switch_suffix))
        )

        switchCompatToggle = view.findViewById(ResourceIds.switch_compat)
        switchDevicePinToggle = view.findViewById(ResourceIds.switch_device_pin)
        Utils.delegateAccessibility(
            switchCompatToggle,
            (getString(StringIds.passcode_lock)
                    + getString(StringIds.switch_suffix))
        )
        switchCompatSmsNotificationToggle = view.findViewById(ResourceIds.switch_compat_sms_notification)
        Utils.delegateAccessibility(
            switchCompatSmsNotificationToggle,
            (getString(StringIds.sms_notifications)
                    + getString(StringIds.switch_suffix))
        )
        switchCompatAppNotificationToggle = view.findViewById(ResourceIds.switch_compat_app_notification)
        Utils.delegateAccessibility(
            switchCompatAppNotificationToggle,
            (getString(StringIds.app_notifications)
                    + getString(StringIds.switch_suffix))
        )
        mTableLayoutChangePass = view.findViewById(ResourceIds.table_layout_change_pass)
        Utils.delegateAccessibility(
            mTableLayoutChangePass,
            getString(StringIds.change_passcode) + getString(StringIds.button_suffix)
        )
        mViewLayoutChangePassLine = view.findViewById(ResourceIds.table_layout_change_pass_line)
        mTableRowIdentity = view.findViewById(ResourceIds.identity_table)
        mTableRowIdCard = view.findViewById(ResourceIds.id_card_table)
        Utils.delegateAccessibility(
            mTableRowIdCard, getString(StringIds.id_card) + getString(StringIds.button_suffix)
        )
        mTableRowMyDevices = view.findViewById(ResourceIds.table_layout_my_devices)
        Utils.delegateAccessibility(
            mTableRowMyDevices, getString(StringIds.my_devices) + getString(StringIds.button_suffix)
        )
        mTableRowAccountRegions = view.findViewById(ResourceIds.table_layout_account_regions)
        Utils.delegateAccessibility(
            mTableRowAccountRegions, getString(StringIds.account_regions) + getString(StringIds.button_suffix)
        )
        mTableLogOut = view.findViewById(ResourceIds.table_logout)
        Utils.delegateAccessibility(
            mTableLogOut, getString(StringIds.logout_) + getString(StringIds.button_suffix)
        )
        mCoordinatorLayout = view.findViewById(ResourceIds.coordinatorLayout)
        mTableAboutId123 = view.findViewById(ResourceIds.table_about_app)
        Utils.delegateAccessibility(
            mTableAboutId123, getString(StringIds.about_app) + getString(StringIds.button_suffix)
        )
        mTableAddInstitute = view.findViewById(ResourceIds.table_add_request_institute)
        mTableClaimInstitute = view.findViewById(ResourceIds.table_claim_institute)

        mTableLayoutMyProfile = view.findViewById(ResourceIds.table_layout_my_profile)
        mViewLayoutProfileViewLine = view.findViewById(ResourceIds.table_layout_my_profile_view_line)
        // The my-profile row and its divider start hidden. The my-accounts row opens the same
        // ProfileFragment.
        mTableLayoutMyProfile.visibility = View.GONE
        mViewLayoutProfileViewLine.visibility = View.GONE

        mTableLayoutPinCode = view.findViewById(ResourceIds.table_layout_pin_code)
        Utils.delegateAccessibility(
            mTableLayoutPinCode,
            getString(StringIds.security) + getString(StringIds.button_suffix)
        )
        mTableLayoutDeleteAccount = view.findViewById(ResourceIds.table_delete_account)
        Utils.delegateAccessibility(
            mTableLayoutDeleteAccount,
            getString(StringIds.delete_app_account) + getString(StringIds.button_suffix)
        )
        mTablePushNotificationAccount = view.findViewById(ResourceIds.table_push_notification_account)
        mLinearFingerChangePin = view.findViewById(ResourceIds.linear_finger_change_pin)
        mLayoutTheme = view.findViewById(ResourceIds.layout_theme)

        mLayoutDevice = view.findViewById(ResourceIds.lnrDeviceSetting)
        Utils.delegateAccessibility(
            mLayoutDevice, (getString(StringIds.device_settings)
                    + getString(StringIds.heading_suffix))
        )
        mLayoutAccount = view.findViewById(ResourceIds.lnrAccountSetting)
        Utils.delegateAccessibility(
            mLayoutAccount, (getString(StringIds.account_settings)
                    + getString(StringIds.heading_suffix))
        )


        mLinearMyData = view.findViewById(ResourceIds.linear_my_data)
        mLinearPushNotificationEnable = view.findViewById(ResourceIds.linear_push_notification_enable)
        mLinearSettings = view.findViewById(ResourceIds.linear_settings)

        mLinearParentSettings = view.findViewById(ResourceIds.parent_setting_layout)

        mTableFeedback = view.findViewById(ResourceIds.table_feedback)
        mTableClearCache = view.findViewById(ResourceIds.table_clear_cache)
        Utils.delegateAccessibility(
            mTableClearCache, getString(StringIds.clear_card_cache) + getString(StringIds.button_suffix)
        )
        mTableRefresh = view.findViewById(ResourceIds.table_refresh)
        Utils.delegateAccessibility(
            mTableRefresh, getString(StringIds.refresh) + getString(StringIds.button_suffix)
        )
        mTableMyData = view.findViewById(ResourceIds.table_my_data)
        Utils.delegateAccessibility(
            mTableMyData, getString(StringIds.my_data) + getString(StringIds.button_suffix)
        )
        mTableAppStats = view.findViewById(ResourceIds.table_app_stats)
        mTableAppTheme = view.findViewById(ResourceIds.table_layout_app_theme)
        Utils.delegateAccessibility(
            mTableAppTheme, getString(StringIds.app_theme) + getString(StringIds.button_suffix)
        )
        mTableLanguage = view.findViewById(ResourceIds.table_layout_language)
        mTvRegion = view.findViewById(ResourceIds.tv_region)
        mTvRegionAccount = view.findViewById(ResourceIds.tv_region_account)
        mSelectedLang = view.findViewById(ResourceIds.txt_selected)
        txtSecurity = view.findViewById(ResourceIds.txtSecurity)
        Utils.delegateAccessibility(
            txtSecurity,

            txtSecurity.text.toString() + getString(StringIds.heading_suffix)
        )
        mTableLayoutPushNotification = view.findViewById(ResourceIds.table_layout_notification)
        Utils.delegateAccessibility(
            mTableLayoutPushNotification,
            getString(StringIds.notifications) + getString(StringIds.button_suffix)
        )
        mMyCards = view.findViewById(ResourceIds.table_my_cards)
        mMyAccount = view.findViewById(ResourceIds.table_my_accounts)

        Utils.delegateAccessibility(
            mMyCards,
            getString(StringIds.my_cards) + getString(StringIds.button_suffix)
        )

        Utils.delegateAccessibility(
            mMyAccount,
            getString(StringIds.my_account) + getString(StringIds.button_suffix)
        )


        // The theme row is offered only on API 28 (Android 9) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mTableAppTheme.visibility = View.VISIBLE
        } else {
            mTableAppTheme.visibility = View.GONE
        }

        scrollView = view.findViewById(ResourceIds.scrollview)
        tvMyDataDesc = view.findViewById(ResourceIds.tv_my_data_desc)

        tvMyDataHeader = view.findViewById(ResourceIds.tv_my_data_header)
        llMyDataHeader = view.findViewById(ResourceIds.ll_my_data_header)
        tableMessages = view.findViewById(ResourceIds.table_my_messages)
        mTableRowDevicePin = view.findViewById(ResourceIds.table_row_device_pin)
        dividerDevicePin = view.findViewById(ResourceIds.divider_device_pin)
    }


    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns null when no inflater is given, before any view setup.
        val root = inflater?.inflate(
            LayoutIds.fragment_settings,
            container, false
        ) ?: return null
        setupViews(root)
        setupToolbar()
        loadPinNotSetFlag()
        setupDarkModeSwitches()
        refreshPushSwitch()
        setupAccessibility()
        setupPushNotificationSwitch()

        // The panel flags live in the companion and outlive the view, so a recreated view reopens
        // the last sub-panel. If both flags are set, both panels are made visible.
        if (isMyDataShown) {
            showMyData()
        }

        // For getting last active section of settings page
        if (isNotificationsShown) {
            showPushNotifications()
        }

        // A one-shot request: the action is reset first so it fires only once. Then a click on the
        // security row is simulated, which opens the security panel through onClick.
        if (Constants.actionEnum == ActionEnum.OPEN_SECURITY_SETTINGS) {
            Constants.actionEnum = ActionEnum.NONE
            mTableLayoutPinCode.callOnClick()
        }
        return root
    }


    override fun onBaseReady() {
        // Every row listed here shares onClick, which dispatches on the view id. A row left out of
        // this array never reaches onClick.
        val clickableViews = arrayOf(
            mTableLayoutChangePass, mTableRowMyDevices, mTableRowAccountRegions,
            mTableRowIdentity, mTableRowIdCard, mTableLogOut, mTableAboutId123,
            mTableAddInstitute, mTableClaimInstitute, mTableFeedback,
            mTableLayoutMyProfile, mTableLayoutPinCode, mTableClearCache,
            mTableRefresh, mTableMyData, mTableLayoutDeleteAccount,
            mTableAppStats, mTableAppTheme, mTableLanguage, mTableLayoutPushNotification,
            mMyCards, mMyAccount, tableMessages
        )

        for (view in clickableViews) {
            view.setOnClickListener(this)
        }
    }

    override fun onError2(errorCode: Int, error: String) {
        // AuthHelper error path. Code 11 also shows the no_biometrics_enrolled message; every
        // error then rolls the pending change back through CANCELLED.
        if (errorCode == 11) {
            Utils.showMessage(getString(StringIds.no_biometrics_enrolled), activity, true)
        }
        pendingPassType = PassTypeEnum.CANCELLED
        applyPassTypeState()
    }

    override fun onFingerprintFailed() {

    }

    override fun onUnlock() {
        // Device authentication succeeded. For CUSTOM_FROM_DEVICE, the old custom lock and
        // PASS_CODE are cleared and PassCodeActivity is started through Utils to set a new one.
        // DISABLE_DEVICE and DEVICE are committed directly. Any other pending type is ignored
        // here.
        if (pendingPassType == PassTypeEnum.CUSTOM_FROM_DEVICE) {
            userPrefs.putString(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
            userPrefs.remove(activity, "PASS_CODE")
            Utils.callPassCodeActivity(activity, false, userPrefs)
        } else if (pendingPassType == PassTypeEnum.DISABLE_DEVICE) {
            applyPassTypeState()
        } else if (pendingPassType == PassTypeEnum.DEVICE) {
            applyPassTypeState()
        }

    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // A result path separate from passCodeLauncher. Only intents with a PASS_CODE_KEY extra
        // are handled: request code 15 goes to handleCustomPassResult and 17 to
        // handleDevicePinResult. Other codes, a null intent or a missing extra do nothing.
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val passCodeResult = data.getStringExtra("PASS_CODE_KEY")
            if (passCodeResult != null) {
                when (requestCode) {
                    15 -> {
                        handleCustomPassResult(passCodeResult)
                    }
                    17 -> {
                        handleDevicePinResult(passCodeResult)
                    }
                }
            }
        }
    }

    /**
     * Registered in a property initializer, so it happens while the fragment is constructed, as
     * the Activity Result API requires. RESULT_OK commits the pending change, and RESULT_CANCELED
     * turns it into CANCELLED so the previous state is restored. Other result codes are ignored
     * and leave pendingPassType set.
     */
    private val passCodeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        result.resultCode
        when (result.resultCode) {
            Activity.RESULT_OK -> applyPassTypeState()
            Activity.RESULT_CANCELED -> {
                pendingPassType = PassTypeEnum.CANCELLED
                applyPassTypeState()
            }
        }
    }

    override fun onCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // isPressed tells a user tap apart from a programmatic isChecked change, which arrives
        // with isPressed false and falls through both branches. That is what lets the rest of the
        // class set the switches without starting a flow.
        if (switchCompatToggle.isPressed) {


            if (switchCompatToggle.isChecked) {
                // Both directions of the custom switch go through PassCodeActivity. The pending
                // type tells applyPassTypeState what to commit when the result comes back.
                pendingPassType = PassTypeEnum.CUSTOM

                val intent = Intent(requireContext(), PassCodeActivity::class.java)
                passCodeLauncher.launch(intent)

            } else {

                pendingPassType = PassTypeEnum.DISABLE_CUSTOM

                val intent = Intent(requireContext(), PassCodeActivity::class.java)
                passCodeLauncher.launch(intent)
            }
        } else if (switchDevicePinToggle.isPressed) {
            // The result comes back through the AuthHelper.Listener methods. onUnlock applies
            // DEVICE and DISABLE_DEVICE, and onError2 turns the request into CANCELLED.
            // startDevicePinFlow calls authenticate().
            if (switchDevicePinToggle.isChecked) {
                pendingPassType = PassTypeEnum.DEVICE
                startDevicePinFlow()

            } else {

                pendingPassType = PassTypeEnum.DISABLE_DEVICE
                startDevicePinFlow()

            }
        }
    }

    private fun startDevicePinFlow() {
        // Goes through the lazy property, so the AuthHelper is created on first use.
        val deviceFlowHandler = getPassCodeHelper()
        deviceFlowHandler.authenticate()

    }


    /**
     * Handles the click events for various settings menu options like logout, My Profile etc..
     *
     * @param view The view that was clicked.
     */
    override fun onClick(view: View) {
        // Branches are keyed by layout id. A clicked view whose id has no branch is ignored.
        when (view.id) {
            ResourceIds.table_layout_change_pass -> {
                // A passcode change is offered only while the custom lock is on. KEY_IS_LOCKED is
                // removed and the session is marked trimmed before PassCodeActivity is launched
                // with CHANGE_PIN pending.
                if (userPrefs.getSecureString(activity, "KEY_IS_LOCKED")
                        .equals("IS_LOCKED", ignoreCase = true)
                ) {
                    SessionState.getInstance()!!.setTrimmed(true)
                    userPrefs.remove(activity, "KEY_IS_LOCKED")
                    pendingPassType = PassTypeEnum.CHANGE_PIN
                    val intent = Intent(requireContext(), PassCodeActivity::class.java)
                    passCodeLauncher.launch(intent)
                }
            }

            ResourceIds.table_layout_my_devices -> {
                // The region id is passed as CURRENT_REGION only when one is set; otherwise the
                // screen opens without a bundle. The id-card and my-cards rows below follow the
                // same rule.
                if (currentRegion != null) {
                    UtilsNew.callFragmentWithBundle(
                        MyDevicesFragment(),
                        requireActivity(),
                        "MyDevices",
                        Bundle().apply {
                            putString("CURRENT_REGION", currentRegion)
                        })

                } else {
                    UtilsNew.callFragmentWithoutBundle(
                        MyDevicesFragment(),
                        requireActivity(),
                        "MyDevices"
                    )
                }
            }

            ResourceIds.table_layout_account_regions -> {
                UtilsNew.callFragmentWithoutBundle(
                    RegionSwitchMenuFragment(),
                    requireActivity(),
                    "RegionSwitchMenuFragmen"
                )
            }

            ResourceIds.identity_table -> {
                UtilsNew.callFragmentWithoutBundle(
                    IdentityWidgetFragment(),
                    requireActivity(),
                    IdentityWidgetFragment.TAG
                )
            }

            ResourceIds.id_card_table -> {
                val fragment = IdCardWidgetFragment()
                val tag = IdCardWidgetFragment.TAG

                if (currentRegion != null) {
                    UtilsNew.callFragmentWithBundle(
                        fragment,
                        requireActivity(),
                        tag,
                        Bundle().apply {
                            putString("CURRENT_REGION", currentRegion)
                        }
                    )
                } else {
                    UtilsNew.callFragmentWithoutBundle(
                        fragment,
                        requireActivity(),
                        tag
                    )
                }
            }

            ResourceIds.table_my_accounts -> {
                UtilsNew.callFragmentWithoutBundle(
                    ProfileFragment(),
                    requireActivity(),
                    ProfileFragment.LOG_TAG
                )
            }

            ResourceIds.table_my_cards -> {
                val fragment = MyCardsFragment()
                if (currentRegion != null) {
                    UtilsNew.callFragmentWithBundle(
                        fragment,
                        requireActivity(),
                        "MyCardsFragment",
                        Bundle().apply { putString("CURRENT_REGION", currentRegion) }
                    )
                } else {
                    UtilsNew.callFragmentWithoutBundle(
                        fragment,
                        requireActivity(),
                        "MyCardsFragment"
                    )
                }
            }

            ResourceIds.table_logout -> {
                var message = resources.getString(StringIds.are_you_sure_you_want_logout)
                // The question is made region-specific only when the user-info table has rows and
                // the region row has a name. Example: 1 row and a named region give
                // logout_from_region formatted with that name, followed by
                // logout_confirmation_suffix.
                if (databaseHelperDashBoardInfo.getRowCount("iDeeDashboardUserInfo") > 0) {
                    val regionName = if (currentRegion != null) {
                        // If the region id has no matching row or the row has no name, the
                        // plain logout question is kept.
                        databaseHelperDashBoardInfo.getRegion(currentRegion)?.name
                    } else {
                        databaseHelperDashBoardInfo.getRegion(
                            userPrefs.getSecureString(
                                activity,
                                "DEFAULT_REGION"
                            )
                        )?.name
                    }
                    if (regionName != null) {
                        val logoutConfirmMessage = getString(StringIds.logout_from_region, regionName)
                        val logoutSuffix = getString(StringIds.logout_confirmation_suffix)
                        message = logoutConfirmMessage + logoutSuffix
                    }
                }

                val context = requireContext()
                val title = resources.getString(StringIds.logout_)
                val yesTitle = resources.getString(StringIds.yes)
                val noTitle = resources.getString(StringIds.no)

                val dialogLogout = object : IDialogBoxListener {

                    override fun onDialogOkPressed() {
                        AnalyticsTracker.logEvent(
                            AnalyticsTracker.LOGOUT,
                            "status", "attempt"
                        )

                        // With currentRegion set, the tokens are read from region-scoped storage;
                        // otherwise they come from the global secure keys. logOut resolves the
                        // region id again on its own.
                        if (currentRegion != null) {

                            logOut(
                                activity,
                                "id123",
                                Utils.getVersionCodeName(activity, false),
                                resources.getString(StringIds.app_type),
                                userPrefs.getRegionString(
                                    activity,
                                    "USER_TOKEN",
                                    currentRegion!!
                                ),
                                userPrefs.getRegionString(activity, "DEVICE_TOKEN", currentRegion!!)
                            )


                        } else {

                            logOut(
                                activity,
                                "id123",
                                Utils.getVersionCodeName(activity, false),
                                resources.getString(StringIds.app_type),
                                userPrefs.getSecureString(
                                    activity,
                                    "USER_TOKEN"
                                ),
                                userPrefs.getSecureString(activity, "DEVICE_TOKEN")
                            )


                        }
                    }

                    override fun getInputData(input: CharSequence) {

                    }

                    override fun onDialogCancelPressed() {}

                    override fun getListSelectData(
                        i: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {

                    }
                }

                DialogBox(
                    context,
                    title,
                    message,
                    yesTitle,
                    noTitle,
                    dialogLogout
                )
            }

            ResourceIds.table_about_app -> {
                Utils.callFragmentWithoutBundle(
                    AboutFragment(),
                    requireActivity(),
                    "App Info"
                )
            }

            ResourceIds.table_add_request_institute -> {
                val context = requireContext()
                val msg = resources.getString(StringIds.select_institution)
                // The institution choices come from Utils. Picking one opens the info web view
                // with the chosen value as the institute type.
                val inst_array: Array<String> =
                    Utils.getInstitutionArray(requireActivity())

                val dialogInst = object : IDialogBoxListener {

                    override fun onDialogOkPressed() {}

                    override fun onDialogCancelPressed() {}

                    override fun getInputData(input: CharSequence) {

                    }

                    override fun getListSelectData(
                        i: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                        openFragmentWithInfo(
                            InfoWebViewFragment(),
                            resources.getString(StringIds.request_to_add_an_institution),
                            selectData
                        )
                    }
                }
                DialogBox(context, msg, inst_array, dialogInst)
            }

            ResourceIds.table_claim_institute -> openAppLink()

            ResourceIds.table_feedback -> {
                openFragmentWithInfo(
                    InfoWebViewFragment(),
                    resources.getString(StringIds.feedback),
                    null
                )
            }

            ResourceIds.table_layout_my_profile -> {
                UtilsNew.callFragmentWithoutBundle(
                    ProfileFragment(),
                    requireActivity(),
                    ProfileFragment.LOG_TAG
                )
            }

            ResourceIds.table_layout_pin_code -> setFingerPinSettings()

            ResourceIds.table_refresh -> {
                refreshDashboard()
            }

            ResourceIds.table_clear_cache -> {
                val context = requireContext()
                val msg = resources.getString(StringIds.clear_card_cache)
                val address = resources.getString(StringIds.clear_cache_message)
                val msg1 = resources.getString(StringIds.ok)
                val action = resources.getString(StringIds.cancel)

                DialogBox(
                    context, msg, address, msg1, action,
                    object : IDialogBoxListener {
                        override fun onDialogOkPressed() {
                            // Clears in a fixed order: the two callbacks above, the WebView cache,
                            // the app cache through Utils, the image-loader cache, then the card
                            // image tables on the UI thread. The session is then marked filtered,
                            // and clearCacheDone runs 1000 ms later.
                            onLearnMore()
                            onRegisterClicked()
                            // A throwaway WebView on the application context exists only to call
                            // clearCache(true), which clears the app's shared WebView cache,
                            // including disk files.
                            val webView = WebView(activity!!.applicationContext)
                            webView.clearCache(true)
                            Utils.deleteCache(activity)
                            com.utilities.imageloader.cache.Utils.clearImageCache()
                            activity!!.runOnUiThread { clearCardCache(this@SettingsFragment) }
                            SessionState.getInstance()!!.setFiltered(true)
                            // A Handler built without a Looper binds to the looper of the calling
                            // thread.
                            val handler = Handler()
                            handler.postDelayed({ clearCacheDone(this@SettingsFragment) }, 1000)
                            AnalyticsTracker.logEvent(
                                AnalyticsTracker.CLEAR_CACHE, null, null
                            )
                        }

                        override fun onDialogCancelPressed() {}

                        override fun getInputData(input: CharSequence) {

                        }

                        override fun getListSelectData(
                            i: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {

                        }
                    })
            }

            ResourceIds.table_delete_account -> {
                openFragmentWithInfo(
                    InfoWebViewFragment(),
                    resources.getString(StringIds.delete_app_account),
                    null
                )
            }

            ResourceIds.table_layout_notification -> {
                isNotificationsShown = true
                showPushNotifications()
            }

            ResourceIds.linear_delete_account -> {
                openFragmentWithInfo(
                    InfoWebViewFragment(),
                    resources.getString(StringIds.delete_app_account),
                    null
                )
            }

            ResourceIds.linear_delete_app_account -> {
                openFragmentWithInfo(
                    InfoWebViewFragment(),
                    resources.getString(StringIds.delete_app_account),
                    null
                )
            }

            ResourceIds.table_app_stats -> {
                openFragmentWithInfo(
                    AppStatsFragment(),
                    resources.getString(StringIds.app_stats),
                    null
                )
            }

            ResourceIds.table_my_data -> {
                isMyDataShown = true
                showMyData()
            }

            ResourceIds.table_layout_app_theme -> setAppTheme()

            ResourceIds.table_layout_language -> {
                openFragmentWithInfo(
                    LanguageFragment(),
                    resources.getString(StringIds.language),
                    null
                )
            }

            ResourceIds.table_my_messages -> {
                // NOTIFICATION_TYPE set to the inbox type makes NotificationFragment open as the
                // message inbox.
                val logsMap = Bundle()
                logsMap.putString("NOTIFICATION_TYPE", NotificationType.MESSAGE_INBOX.type)
                Utils.setFragment(
                    requireContext(),
                    NotificationFragment(),
                    "My Messages",
                    logsMap,
                    false,
                    null
                )
            }
        }
    }

    private fun clearCardCache(settings: SettingsFragment) {
        // Deletes every row in the card-image and barcode-image tables. A failure is only logged,
        // so the first table can be cleared while the second is not.
        try {
            settings.databaseHelperDashBoardInfo.deleteRecordFromTable("iDeeDashboardCardImageCache")
            settings.databaseHelperDashBoardInfo.deleteRecordFromTable("iDeeDashboardBarCodeImageCache")
        } catch (exception: Exception) {
            Timber.d(exception)
        }
    }

    private fun clearCacheDone(settings: SettingsFragment) {
        // Runs 1 s after the cache clear. settings.activity!! throws if the fragment detached
        // during that delay.
        settings.onLoginSuccess()
        Utils.showMessage(
            settings.activity!!.resources.getString(StringIds.cache_cleared), settings.activity, false
        )
    }


    @Subscribe
    fun onDashboardDataErrorEvent(mDashboardErrorEvent: DashboardErrorEvent?) {
        // Every dashboard error calls onLoginSuccess, the same call clearCacheDone makes. A null
        // event throws at the !!.
        onLoginSuccess()
        if (mDashboardErrorEvent!!.errorCode == "ENO01") {
        }
    }

    @Subscribe
    fun onDashboardDataResponseEvent(mDashboardResponseEvent: DashboardDataResult) {
        // Every dashboard result is forwarded with its requestId used as the region.
        // handleDashboardResponse drops results that refreshDashboard did not ask for.
        launchDashboardResponse(
            mDashboardResponseEvent,
            this,
            mDashboardResponseEvent.requestId
        )
    }


    override fun onDestroy() {
        // CURRENT_REGION is cleared before super.onDestroy. Afterwards the host's toolbar icons
        // and dashboard title are restored; if the host is not DashboardNativeActivity, the cast
        // throws and the exception is only logged.
        userPrefs.putString(activity, "CURRENT_REGION", "")
        super.onDestroy()
        try {
            (activity as DashboardNativeActivity).setToolbarIcons()
            requireActivity().title = getString(StringIds.dashboard)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * This function will handle the error response for after click on confirm logout.
     */
    @Suppress("DEPRECATION")
    @Subscribe
    fun onLogoutAfterErrorEvent(myDeviceErrorEvent: AuthError) {
        try {
            // Codes listed by ErrorCodeJson get special handling. If the dashboard loaded before
            // (SUCCESS_DASHBOARD non-empty), Utils unlinks the device; otherwise only a snackbar
            // is shown. Unlisted codes also get a snackbar. In every case, a failure event with
            // the resolved message as its cause is logged.
            val contains = ErrorCodeJson.getErrorsCodeList().contains(
                (myDeviceErrorEvent.errorCode)
            )
            if (contains) {

                val dashboardSuccess =
                    userPrefs.getSecureString(activity, "SUCCESS_DASHBOARD")
                if (dashboardSuccess.isNotEmpty()) {
                    Utils.unLinkDeviceFromOtherDevice(
                        getActivity(), userPrefs, (myDeviceErrorEvent.errorCode),
                        myDeviceErrorEvent.errorMessage, mCoordinatorLayout
                    )

                } else {
                    Utils.showSnackBar(
                        mCoordinatorLayout, ErrorCodeJson
                            .getJsonErrorMsgFromAssetsFolderError(
                                getActivity(), (myDeviceErrorEvent.errorCode),
                                myDeviceErrorEvent.errorMessage
                            ),
                        true
                    )
                }
            } else {
                Utils.showSnackBar(
                    mCoordinatorLayout, ErrorCodeJson
                        .getJsonErrorMsgFromAssetsFolderError(
                            getActivity(), (myDeviceErrorEvent.errorCode),
                            myDeviceErrorEvent.errorMessage
                        ), true
                )
            }

            logoutHeaders["status"] = "failure"
            logoutHeaders["cause"] = ErrorCodeJson
                .getJsonErrorMsgFromAssetsFolderError(
                    getActivity(),
                    (myDeviceErrorEvent.errorCode), myDeviceErrorEvent.errorMessage
                )
            AnalyticsTracker.logEventWithParams(
                AnalyticsTracker.LOGOUT,
                logoutHeaders
            )
        } catch (e: Exception) {
            Timber.d(e)
        }

    }

    /**
     * Place to perform logout
     */
    @Suppress("DEPRECATION")
    @Subscribe
    fun onLogoutAfterResponseEvent(myDeviceResponseEvent: LogoutResult) {
        // Acts only when the status equals "success", ignoring case. Any other status does
        // nothing.
        if ((myDeviceResponseEvent.logoutData.status
                .equals(
                    "success",
                    ignoreCase = true
                ))
        ) {
            try {
                val notificationManager =
                    requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                Objects.requireNonNull(notificationManager)
                // cancelAll removes every notification this app has posted.
                notificationManager.cancelAll()
                // When region is logging out.
                val regionRows =
                    databaseHelperDashBoardInfo.getRowCount("iDeeDashboardUserInfo")


                // More than one user-info row means other regions stay signed in. Only this
                // region's SSO token and session are removed, and the app keeps running. With 0 or
                // 1 rows, the full logout in Utils.logOutSuccess runs instead.
                if (regionRows > 1) {
                    currentRegion?.let { region ->
                        databaseHelperDashBoardInfo.deleteCustomSsoTokenByRegion(region)

                        Utils.regionLogOutSuccess(
                            getActivity(),
                            myDeviceResponseEvent.logoutData.message,
                            userPrefs,
                            region
                        )
                    } ?: run {
                        // This local shadows the currentRegion field and holds the DEFAULT_REGION
                        // id.
                        val currentRegion =
                            userPrefs.getSecureString(activity, "DEFAULT_REGION")


                        databaseHelperDashBoardInfo.deleteCustomSsoTokenByRegion(currentRegion)

                        Utils.regionLogOutSuccess(
                            activity,
                            myDeviceResponseEvent.logoutData.message,
                            userPrefs,
                            userPrefs.getSecureString(activity, "DEFAULT_REGION")
                        )
                    }
                    SessionState.getInstance()!!.setDirty(true)
                    // When a region was chosen, its key is removed and this screen is popped.
                    // loadRegionName then refreshes the label from the remaining data.
                    currentRegion?.let {
                        userPrefs.remove(activity, "CURRENT_REGION")
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                    loadRegionName()
                } else {
                    Utils.logOutSuccess(
                        getActivity(), myDeviceResponseEvent.logoutData.message,
                        userPrefs, true
                    )
                }

                // The success analytics event carries the device id and is followed by
                // AnalyticsTracker.reset().
                val deviceID = DeviceID().getDeviceId(getActivity())
                dashboardHeaders["device-id"] = deviceID
                dashboardHeaders["status"] = "success"
                AnalyticsTracker.logEventWithParams(
                    AnalyticsTracker.LOGOUT,
                    dashboardHeaders
                )
                AnalyticsTracker.reset()
            } catch (e: Exception) {
                Timber.d(e)
            }
        }
    }

    override
    fun onResume() {
        super.onResume()
        // Clearing the flag means a refresh response that arrives after the user leaves and
        // returns is ignored. The notification switch is re-read in case it was changed in the
        // system settings.
        isAwaitingDashboardResponse = false
        refreshPushSwitch()
    }

    /**
     * Checks if push notifications are enabled for the app.
     * If enabled, it shows the notification toggle as active,
     * else it shows the notification toggle as inactive.
     */
    private fun refreshPushSwitch() {
        Timber.tag(TAG).d("checkPushNotificationsEnabled: ")
        switchEnableText.isChecked = NotificationManagerCompat.from(requireActivity()).areNotificationsEnabled()
    }

    /**
     * Initializes the dark mode switches based on stored user preferences.
     * Disables manual dark mode if system default mode is used.
     */
    private fun setupDarkModeSwitches() {
        val context = requireContext()

        // The stored values are applied before the listeners are attached below, so restoring them
        // neither rewrites preferences nor reapplies the theme.
        val systemDefaultDarkMode =
            userPrefs.getBoolean(context, "DARK_MODE_SYSTEM_DEFAULT")
        val manualDarkMode =
            userPrefs.getBoolean(context, "DARK_MODE")


        switchSystemDefaultDarkMode.isChecked = systemDefaultDarkMode
        switchDarkMode.isChecked = manualDarkMode

        switchDarkMode.isEnabled = !systemDefaultDarkMode
        switchDarkMode.isClickable = !systemDefaultDarkMode
        switchDarkMode.isFocusable = !systemDefaultDarkMode

        switchSystemDefaultDarkMode.setOnCheckedChangeListener { _, isChecked ->
            onSystemDefaultDarkModeChanged(context, isChecked)
        }

        switchDarkMode.setOnCheckedChangeListener { _, isChecked ->
            onDarkModeChanged(context, isChecked)
        }
    }

    private fun onSystemDefaultDarkModeChanged(context: Context, isChecked: Boolean) {
        // Turning system default on forces manual dark mode off. switchDarkMode.isChecked = false
        // fires onDarkModeChanged, which does nothing because system default is already checked.
        // In both directions, THEME_CHANGE is recorded and the theme is reapplied.
        userPrefs.putBoolean(context, "DARK_MODE_SYSTEM_DEFAULT", isChecked)
        if (isChecked) {
            userPrefs.putBoolean(context, "DARK_MODE", false)
            switchDarkMode.isChecked = false
        }
        switchDarkMode.isEnabled = !isChecked
        switchDarkMode.isClickable = !isChecked
        switchDarkMode.isFocusable = !isChecked
        Constants.actionEnum = ActionEnum.THEME_CHANGE
        ThemeUtil.applyTheme(context)
    }

    private fun onDarkModeChanged(context: Context, isChecked: Boolean) {
        // Ignored while system default is on. Setting the system-default switch to false here
        // triggers no listener when it is already false, because CompoundButton notifies only on
        // an actual change.
        if (!switchSystemDefaultDarkMode.isChecked) {
            userPrefs.putBoolean(context, "DARK_MODE", isChecked)
            userPrefs.putBoolean(context, "DARK_MODE_SYSTEM_DEFAULT", false)
            switchSystemDefaultDarkMode.isChecked = false
            Constants.actionEnum = ActionEnum.THEME_CHANGE
            ThemeUtil.applyTheme(context)
        }
    }


    private fun getPassCodeHelper(): AuthHelper {
        return passCodeHelper
    }

    /**
     * Sends a logout request for the current region.
     */
    private fun logOut(
        context: Context?, clientType: String, versionName: String,
        appType: String, userToken: String, deviceToken: String
    ) {
        // A null context stops the request before anything is sent. This fragment is handed to the
        // repository, and onLogoutAfterResponseEvent and onLogoutAfterErrorEvent handle the logout
        // outcomes.
        if (context == null) {
            Timber.e("Context is null in getLogOut()")
            return
        }
        // Runs in lifecycleScope, so it is cancelled if the fragment is destroyed first. The
        // region id is resolved here: currentRegion, else DEFAULT_REGION. A blank id stops the
        // request.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                val currentRegion =
                    currentRegion
                        ?: userPrefs.getSecureString(context, "DEFAULT_REGION")

                if (currentRegion.isNullOrBlank()) {
                    Timber.e("No region found for logout.")
                    return@launch
                }

                myDeviceRepo.logout(
                    context,
                    clientType,
                    versionName,
                    appType,
                    userToken,
                    deviceToken,
                    this@SettingsFragment,
                    currentRegion
                )


                Timber.d("Logout request sent successfully.")
            } catch (e: Exception) {
                Timber.e(e, "Exception occurred during logout.")
            }
        }
    }

    /**
     * Gets the name of the default region from the database using its stored ID.
     */
    private fun getDefaultRegionName(): String {
        // Reads through settingsPrefs. Returns an empty string when the id has no row or the row's
        // name is null or empty.
        val defaultRegionId: String =
            settingsPrefs.getSecureString(activity, "DEFAULT_REGION")

        val region: Region? = databaseHelperDashBoardInfo.getRegion(defaultRegionId)
        return region?.name.takeIf { !it.isNullOrEmpty() } ?: ""
    }

    /**
     * Applies bold styling to the region name parts in a given text string.
     *
     * This method takes the full text (`forBoldText`) and makes the occurrence
     * of the given `regionName` bold using SpannableString and StyleSpan.
     */
    private fun boldRegionText(forBoldText: String, regionName: String): SpannableString {
        // regionName must occur in forBoldText. The bold span runs from its first index to that
        // index plus its length. Example: "in EU" with "EU" bolds 3..5. Flag 0 sets no inclusive
        // or exclusive behaviour at the span edges.
        val spannable = SpannableString(forBoldText)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            forBoldText.indexOf(regionName),
            forBoldText.indexOf(regionName) + regionName.length,
            0
        )
        return spannable
    }


    /**
     * Triggers a dashboard refresh by sending a request with required user data and headers.
     */
    fun refreshDashboard() {
        // The flag is set before the request, so handleDashboardResponse accepts the matching
        // response. The request is sent only when the user token, device token and default region
        // are all non-empty; otherwise it is logged, and the flag stays set until onResume clears
        // it.
        isAwaitingDashboardResponse = true
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                val userToken = settingsPrefs.getSecureString(activity, "USER_TOKEN")
                val deviceToken = settingsPrefs.getSecureString(activity, "DEVICE_TOKEN")
                val defaultRegion =
                    settingsPrefs.getSecureString(activity, "DEFAULT_REGION")

                val platformInfo = Utils.getVersionCodeName(activity, false)
                val deviceId = resources.getString(StringIds.app_type)


                if (userToken.isNotEmpty() && deviceToken.isNotEmpty() && defaultRegion.isNotEmpty()) {
                    DashboardInteractor().fetchDashboard(
                        requireContext(),
                        "id123",
                        platformInfo,
                        deviceId,
                        userToken,
                        deviceToken,
                        this@SettingsFragment,
                        defaultRegion,
                    )
                } else {
                    Timber.tag(TAG)
                        .e("Missing required data for dashboard refresh")
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e("Error in refresh function: ${e.localizedMessage}")
            }
        }
    }


    /**
     * Handles the result of the dashboard refresh request.
     */
    private fun handleDashboardResponse(
        dashboardResponseEvent: DashboardDataResult,
        region: String
    ) {
        // Runs on Dispatchers.Default from launchDashboardResponse. Only the first response after
        // refreshDashboard is processed. The flag is cleared before the status check, so a
        // non-success response is also consumed.
        if (!isAwaitingDashboardResponse) return

        isAwaitingDashboardResponse = false

        // On success, profile fields are copied to preferences. A missing first, last or full name
        // is stored as an empty string and a missing alternate-email list as an empty list, while
        // a missing country, phone country or photo leaves the old value.
        if (dashboardResponseEvent.dashboardData.status
                ?.equals("success", ignoreCase = true) == true
        ) {

            val message = resources.getString(StringIds.dashboard_refreshed)
            Utils.showSnackBar(mCoordinatorLayout, message, false)

            // Update user preferences from dashboard response
            dashboardResponseEvent.dashboardData.user?.country?.let {
                settingsPrefs.putString(
                    activity, "COUNTRY_NAME",
                    Utils.getCountryName(dashboardResponseEvent.dashboardData.user?.country)
                )
            }

            dashboardResponseEvent.dashboardData.user?.phoneCountryShortname?.let {
                settingsPrefs.putString(
                    activity, "COUNTRY_ALPHABETIC_CODE",
                    dashboardResponseEvent.dashboardData.user?.phoneCountryShortname
                )
            }

            dashboardResponseEvent.dashboardData.user?.alternateEmailsList?.let {
                settingsPrefs.putList(
                    Id123Application.getInstance().applicationContext,
                    "ALTERNATE_EMAILS",
                    ArrayList(dashboardResponseEvent.dashboardData.user?.alternateEmailsList ?: emptyList())

                )
            } ?: settingsPrefs.putList(
                Id123Application.getInstance().applicationContext,
                "ALTERNATE_EMAILS",
                ArrayList<String>()
            )

            dashboardResponseEvent.dashboardData.user?.firstName?.let {
                settingsPrefs.putString(
                    activity, "USER_FIRST_NAME",
                    dashboardResponseEvent.dashboardData.user?.firstName
                )
            } ?: settingsPrefs.putString(
                activity, "USER_FIRST_NAME",
                ""
            )

            dashboardResponseEvent.dashboardData.user?.fullName?.let {
                settingsPrefs.putString(
                    activity, "USER_FULL_NAME",
                    dashboardResponseEvent.dashboardData.user?.fullName
                )
            } ?: settingsPrefs.putString(
                activity, "USER_FULL_NAME",
                ""
            )

            dashboardResponseEvent.dashboardData.user?.lastName?.let {
                settingsPrefs.putString(
                    activity, "USER_LAST_NAME",
                    dashboardResponseEvent.dashboardData.user?.lastName
                )
            } ?: settingsPrefs.putString(
                activity, "USER_LAST_NAME",
                ""
            )

            settingsPrefs.putString(
                activity, "PHONE_NUMBER",
                dashboardResponseEvent.dashboardData.user?.phone
            )
            settingsPrefs.putString(
                activity, "EMAIL_ID_DASHBOARD",
                dashboardResponseEvent.dashboardData.user?.email
            )
            settingsPrefs.putString(
                activity, "EMAIL_ID",
                dashboardResponseEvent.dashboardData.user?.email
            )

            dashboardResponseEvent.dashboardData.user?.photo?.let {
                settingsPrefs.putString(
                    activity, "USER_PROFILE_PHOTO",
                    dashboardResponseEvent.dashboardData.user?.photo
                )
            }


            // Device info is replaced: the old rows are deleted and the response's devices are
            // inserted under region.
            databaseHelperDashBoardInfo.deleteRecordFromTable(
                "iDeeDashboardDeviceInfo",
                settingsPrefs.getSecureString(activity, "DEFAULT_REGION")
            )
            databaseHelperDashBoardInfo.insertDeviceInfo(
                dashboardResponseEvent.dashboardData.devices,
                region
            )
            // The user row and photo are written on a separate thread by saveUserInfo, so they may
            // land after this method returns.
            saveUserInfo(dashboardResponseEvent, region)

            // A non-null, empty card list sets both no-card flags and clears the stored cards. A
            // null or non-empty list sets the no-card flag false and reinserts the cards after
            // Utils removes duplicates. Both paths store the card field data.
            if (dashboardResponseEvent.dashboardData.cards != null
                && dashboardResponseEvent.dashboardData.cards?.size == 0
            ) {
                databaseHelperDashBoardInfo.deleteRecordFromTable(
                    "iDeeDashboardCardInfo",
                    region
                )
                settingsPrefs.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD", true)
                settingsPrefs.putBoolean(
                    activity,
                    "ID_CARD_WIDGETS_NO_CARD_FIRST", true
                )
                Utils.storeCardWithFieldsData(
                    dashboardResponseEvent.dashboardData.cards,
                    databaseHelperDashBoardInfo,
                    region
                )

            } else {
                settingsPrefs.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD", false)

                databaseHelperDashBoardInfo.deleteRecordFromTable(
                    "iDeeDashboardCardInfo",
                    region
                )
                databaseHelperDashBoardInfo.insertCardInfo(
                    Utils.getCardArrayListRemoveDuplicateCard(
                        dashboardResponseEvent.dashboardData.cards
                    ), region
                )
                Utils.storeCardWithFieldsData(
                    dashboardResponseEvent.dashboardData.cards,
                    databaseHelperDashBoardInfo,
                    region
                )
            }
        }
    }

    fun onBackFromAppTheme() {
        // Reverses setAppTheme: it clears isThemeShown, shows the main list, restores
        // settings_background and retitles the toolbar as Settings. Unlike setToolbarTitle, the
        // title gets only a bold span and no colour or size span.
        Timber.tag(TAG).d("backFromAppTheme: ")
        isThemeShown = false
        mLayoutTheme.visibility = View.GONE
        mLinearSettings.visibility = View.VISIBLE
        val activity = activity as? AppCompatActivity
        val actionBar = activity?.supportActionBar
        if (actionBar != null) {
            val spannableTitle = SpannableString(getString(StringIds.settings))
            spannableTitle.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                spannableTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            actionBar.setTitle(spannableTitle)
        }
        mLinearParentSettings.setBackgroundColor(
            ContextCompat.getColor(requireContext(), ColorIds.settings_background)
        )
    }

    /**
     * Companion state outlives each fragment instance and its views, and every SettingsFragment
     * shares it. This is how createView reopens a panel and how the pass-type state survives the
     * round trip to PassCodeActivity or AuthHelper.
     */
    companion object SettingsStateAccessor {

        /**
         * Tag for logging within the SettingsFragment.
         */
        var TAG: String = "SettingsFragment"

        /**
         * Boolean flags indicating the visibility state of various settings sections.
         * These flags are used to show or hide relevant UI components in the settings UI.
         */
        var isMyDataShown: Boolean = false
        var isNotificationsShown: Boolean = false
        var isThemeShown: Boolean = false
        var isSecurityShown: Boolean = false

        /**
         * Flags for PassType Enum
         */
        var currentPassType: PassTypeEnum = PassTypeEnum.NONE
        /**
         * pendingPassType is the change awaiting confirmation, and currentPassType is the lock in
         * effect. The CANCELLED branch of applyPassTypeState restores from currentPassType.
         */
        var pendingPassType: PassTypeEnum = PassTypeEnum.NONE

        /**
         * Which sub-screen of the dashboard's settings is open; the dashboard clears them when the
         * user goes back from one.
         */
        var isSettingsOptionsOpen: Boolean = false
        var isThemeSettingsOpen: Boolean = false
        var isEnhancementOpen: Boolean = false

        /** Set while the help page's data is being fetched; a new app start clears it. */
        var isFetchInHelpInProgress: Boolean = false


    }
}
