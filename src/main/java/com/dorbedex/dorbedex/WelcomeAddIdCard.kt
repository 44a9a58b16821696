/*
 * Runs the welcome screen for a user who is not signed in, offering sign-in, registration, email
 * or QR invites and a contact-sales link, and hosts fragments pushed into a shared container.
 * onCreate binds views and listeners, starts database setup on an IO coroutine, requests the
 * region list and runs a root check. The region list reply arrives as a subscribed event. Its
 * handler stores the regions, saves a default region, then registers the device's emails for that
 * region; a successful registration writes users back through the same database helper. Back-stack
 * changes show or hide the welcome views. Sign-in and register clicks open their activity only
 * once regions are stored.
 */
package com.dorbedex.dorbedex

import app.about.AboutFragment
import app.about.AddPhoneFragment
import app.about.AppStatsFragment
import app.about.InfoWebViewFragment
import app.about.MyDevicesFragment
import app.about.SettingsFragment
import analytics.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.AddCardFieldsFragment
import com.quarevex.AddRequestFragment
import com.quarevex.CardFeedBackTermsFragment
import com.quarevex.CardIssuanceFragment
import com.quarevex.CardIssueFragment
import com.quarevex.CardTemplateFragment
import com.quarevex.DigitalSignatureFragment
import com.quarevex.EditPhoneFragment
import com.quarevex.GetHelpFragment
import com.quarevex.OrganizationResultFragment
import com.quarevex.SearchDirectoryFragment
import com.quarevex.TermsConditionsFragment
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.zenmedex.model.Organization
import com.utilities.AESEncryptionHelper
import com.utilities.AccessibilityRolesEnum
import com.utilities.Constants
import com.utilities.CountryInfoJson
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.LocaleManager
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import com.utilities.UtilsNew
import profile.ui.AddAlternateEmailFragment
import profile.ui.ProfileFragment
import org.greenrobot.eventbus.Subscribe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.prefs.PreferenceStore
import app.prefs.SharedPrefMigrator
import region.RegionErrorInfo
import region.RegionListFragment
import region.RegionRegistrationHolder
import region.RegionRepository
import region.GetRegionsDataResponseEvent
import region.GetRegionsErrorEvent
import app.resources.AnimationIds
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import security.RootChecker
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap

/**
 * Implements View.OnClickListener so every tappable view shares one onClick that tells them apart
 * by view id, and LoginCallbacks, whose overrides below create, show and dismiss the progress
 * dialog.
 */
class WelcomeAddIdCard : AppCompatActivity(), View.OnClickListener, LoginCallbacks {

    private lateinit var tRegisterButton: TextView
    private lateinit var tLoginButton: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var mImageViewMenuIcon: ImageView
    private lateinit var mImageViewAppIcon: ImageView
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var layoutId123Logo: LinearLayout
    private lateinit var mTextContactSales: TextView
    private lateinit var mTvSignIn: TextView
    private lateinit var mLayoutWelcomeMenu: LinearLayout
    /**
     * Read and written with this activity as context; holds the email, token and region values,
     * under string keys, that the region calls read and write.
     */
    private var prefsManager: PreferenceStore = PreferenceStore()

    private var pendingRegistration = false
    private var pendingLogin = false
    private lateinit var relativeLayoutParent: RelativeLayout
    private lateinit var mLinearLayoutParent: LinearLayout
    /**
     * Time from SystemClock.elapsedRealtime of the last accepted debounced tap; a tap less than
     * 1000 ms later is ignored and does not move it. Taps at 5000, 5600 and 6000 ms open two
     * screens, because 5600 is rejected and 6000 minus 5000 equals the limit.
     */
    private var lastClickTime = 0L
    /**
     * Set only through updateToolbarState; while true the toolbar navigation button acts as back,
     * otherwise its clicks do nothing.
     */
    private var isMenuIconPressed = false
    /**
     * True while the directory search was opened from a widget intent; backing out of that search
     * clears it and sets the menu flag false.
     */
    private var isFromWidgets = false
    /**
     * Created only by onLearnMore, which is why onRegisterClicked checks isInitialized before
     * showing it.
     */
    private lateinit var mProgressDialogBox: ProgressDialogFragment
    private lateinit var mTextViewAppName: TextView
    private lateinit var mTextViewDigitalIdCards: TextView
    private lateinit var mTextViewCreateAccountMustHaveReceived: TextView
    private lateinit var mTextRegisterLearn: TextView
    private lateinit var mTextIdCards: TextView
    private lateinit var mRelativeLayoutLogin: RelativeLayout
    private lateinit var mRelativeLayoutRegister: RelativeLayout
    private lateinit var mRelativeReceivedEmailInvite: RelativeLayout
    private lateinit var mRelativeLayoutContactSales: RelativeLayout
    private lateinit var mRelativeQRInvite: RelativeLayout
    private lateinit var mClEmailInvite: ConstraintLayout
    private lateinit var mClQrInvite: ConstraintLayout
    private lateinit var mClRegisterAccount: ConstraintLayout
    private lateinit var mClContactSales: ConstraintLayout
    private lateinit var mTextDontHaveAccount: TextView
    /**
     * Assigned on an IO coroutine launched in onCreate rather than on the main thread; the click
     * handlers and region event handlers read it afterwards.
     */
    private lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo

    /**
     * Performs both the region list fetch and the region registration; both calls pass this
     * activity in as the callback.
     */
    private var registrationManager: RegionRepository = RegionRepository()
    private val aesEncryptionHelper = AESEncryptionHelper()
    /**
     * Filled with the device id and country on the root-check coroutine and sent as one analytics
     * event.
     */
    private val deviceInfoMap = HashMap<String, String>()

    /**
     * Log tag for the StrictMode and database setup failures in onCreate; readable anywhere,
     * settable only inside this class.
     */
    companion object {
        var TAG = "WelcomeAddIdCard"
            private set
    }

    /**
     * Forwards every back-stack change to applyFragmentVisibility, so the toolbar and welcome
     * views follow whichever fragment is now on top of the container.
     */
    private class WelcomeBackStackListener(private val activity: WelcomeAddIdCard) :
        FragmentManager.OnBackStackChangedListener {
        override fun onBackStackChanged() {
            activity.applyFragmentVisibility()
        }
    }

    /**
     * Updates the toolbar mode first, then hides the heading, the sign-in link and the welcome
     * menu while one of the listed fragments fills the container. Any other fragment, or an empty
     * container, shows them again.
     */
    private fun applyFragmentVisibility() {
        updateActionBarForFragment()
        val mFragment: Fragment? =
            supportFragmentManager.findFragmentById(ResourceIds.fragment_container)

        // Only these fragment types count as covering the welcome content; a fragment not named
        // here leaves the welcome views visible beneath it.
        val isFragmentVisible = mFragment is AboutFragment ||
                mFragment is InfoWebViewFragment ||
                mFragment is SearchDirectoryFragment ||
                mFragment is OrganizationResultFragment ||
                mFragment is TermsConditionsFragment ||
                mFragment is CardFeedBackTermsFragment ||
                mFragment is AddRequestFragment ||
                mFragment is AppStatsFragment ||
                mFragment is CardTemplateFragment ||
                mFragment is RegionListFragment ||
                mFragment is AddCardFieldsFragment ||
                mFragment is CardIssuanceFragment ||
                mFragment is DigitalSignatureFragment ||
                mFragment is GetHelpFragment

        val visibility = if (isFragmentVisible) View.GONE else View.VISIBLE

        // The menu icon is hidden in both cases, so only the three views below depend on the
        // fragment check.
        mImageViewMenuIcon.visibility = View.GONE
        mTextIdCards.visibility = visibility
        mTvSignIn.visibility = visibility
        mLayoutWelcomeMenu.visibility = visibility
    }

    /**
     * Builds and opens the email-client chooser popup for the email-invite option. It sets the
     * title, wires the client and cancel buttons, labels them for screen readers, then slides the
     * panel in. Each client button hides the popup before handing off to its mail app.
     */
    private fun setupRelativeLayoutAccessibility() {
        // The outer tap layer is kept out of focus and accessibility so screen readers land on the
        // popup title instead of the backdrop.
        relativeLayoutParent.isFocusable = false
        relativeLayoutParent.isFocusableInTouchMode = false
        relativeLayoutParent.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        val announcementText = getString(StringIds.open_email_client)
        val textTitle = findViewById<TextView>(ResourceIds.text_title)
        textTitle.text = announcementText
        textTitle.isFocusable = true
        textTitle.isFocusableInTouchMode = true
        textTitle.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // Runs on the lifecycle scope, so it is dropped if the activity is destroyed first. The
        // 500 ms delay makes the focus request and focused event come after the popup is made
        // visible at the end of this method.
        lifecycleScope.launch {
            delay(500)
            textTitle.requestFocus()
            textTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }

        UtilsNew.delegateAccessibility(
            textTitle,
            announcementText,
            null,
            TextView::class.java.name
        )

        val buttonOutlook = findViewById<TextView>(ResourceIds.button_open_outlook)
        val buttonEmail = findViewById<TextView>(ResourceIds.button_open_email)
        val buttonGmail = findViewById<TextView>(ResourceIds.button_open_gmail)
        val buttonCancel = findViewById<TextView>(ResourceIds.button_cancel)

        // Every client button closes both popup layers before launching, so returning to this
        // screen shows the welcome content rather than the chooser.
        buttonEmail.setOnClickListener {
            relativeLayoutParent.visibility = View.GONE
            mLinearLayoutParent.visibility = View.GONE
            Utils.callEmailApplications(this)
        }
        buttonOutlook.setOnClickListener {
            relativeLayoutParent.visibility = View.GONE
            mLinearLayoutParent.visibility = View.GONE
            Utils.callOutLookApplication(this)
        }
        buttonGmail.setOnClickListener {
            relativeLayoutParent.visibility = View.GONE
            mLinearLayoutParent.visibility = View.GONE
            Utils.callGmailApplication(this)
        }
        buttonCancel.setOnClickListener { onCancelClick() }

        val buttonAsciiText = getString(StringIds.open_email)
        UtilsNew.delegateAccessibility(
            buttonEmail,
            buttonAsciiText,
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )

        val gmailText = getString(StringIds.open_gmail)
        UtilsNew.delegateAccessibility(
            buttonGmail,
            gmailText,
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )

        val cancelText = getString(StringIds.cancel)
        UtilsNew.delegateAccessibility(
            buttonCancel,
            cancelText,
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )

        // The backdrop is made visible before the panel animates in. A tap on the backdrop outside
        // the panel dismisses both layers, the same as cancel.
        relativeLayoutParent.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(this, AnimationIds.slide_in)
        mLinearLayoutParent.startAnimation(animation)
        mLinearLayoutParent.visibility = View.VISIBLE
        relativeLayoutParent.setOnClickListener { onPopupDismissClick() }
    }

    /**
     * Hides both popup layers; the backdrop tap handler below does the same.
     */
    private fun onCancelClick() {
        relativeLayoutParent.visibility = View.GONE
        mLinearLayoutParent.visibility = View.GONE
    }

    private fun onPopupDismissClick() {
        relativeLayoutParent.visibility = View.GONE
        mLinearLayoutParent.visibility = View.GONE
    }

    /**
     * Gives each constraint-layout card one spoken label made of its title and subtitle strings
     * joined with no separator. Contact sales is announced as a link, the other three as buttons.
     */
    private fun setAccessibilityDelegates() {
        UtilsNew.delegateAccessibility(
            mClContactSales,
            getString(StringIds.contact_sales_title) + getString(StringIds.contact_sales_subtitle),
            AccessibilityRolesEnum.LINK.role,
            Button::class.java.name
        )
        UtilsNew.delegateAccessibility(
            mClQrInvite,
            getString(StringIds.qr_invite_title) + getString(StringIds.qr_invite_subtitle),
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
        UtilsNew.delegateAccessibility(
            mClEmailInvite,
            getString(StringIds.email_invite_title) + getString(StringIds.email_invite_subtitle),
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
        UtilsNew.delegateAccessibility(
            mClRegisterAccount,
            getString(StringIds.register_account_title) + getString(StringIds.register_account_subtitle),
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
    }

    /**
     * Routes every welcome control to onClick, which tells them apart by view id; a new clickable
     * view needs both a line here and a branch there.
     */
    private fun setClickListeners() {
        tLoginButton.setOnClickListener(this)
        tRegisterButton.setOnClickListener(this)
        mImageViewMenuIcon.setOnClickListener(this)
        mTextContactSales.setOnClickListener(this)
        mRelativeLayoutLogin.setOnClickListener(this)
        mRelativeLayoutRegister.setOnClickListener(this)
        mRelativeReceivedEmailInvite.setOnClickListener(this)
        mRelativeLayoutContactSales.setOnClickListener(this)
        mRelativeQRInvite.setOnClickListener(this)
        mClEmailInvite.setOnClickListener(this)
        mClQrInvite.setOnClickListener(this)
        mClRegisterAccount.setOnClickListener(this)
        mClContactSales.setOnClickListener(this)
        mTvSignIn.setOnClickListener(this)
    }

    /**
     * Resets the toolbar colour, hides the menu icon and records whether toolbar navigation should
     * act as back; called when a fragment is opened or left.
     */
    private fun updateToolbarState(isFromMenuIcon: Boolean) {
        toolbar.setBackgroundColor(ResourcesCompat.getColor(resources, ColorIds.toolbar_background, null))
        mImageViewMenuIcon.visibility = View.GONE
        isMenuIconPressed = isFromMenuIcon
    }

    /**
     * Applies one accessibility importance to the welcome header and buttons together, so screen
     * readers skip them all while a fragment covers the screen.
     */
    private fun setImportantForAccessibility(importantForAccessibility: Int) {
        tLoginButton.importantForAccessibility = importantForAccessibility
        mImageViewMenuIcon.importantForAccessibility = importantForAccessibility
        mImageViewAppIcon.importantForAccessibility = importantForAccessibility
        mTextViewAppName.importantForAccessibility = importantForAccessibility
        mTextViewDigitalIdCards.importantForAccessibility = importantForAccessibility
        layoutId123Logo.importantForAccessibility = importantForAccessibility
        tRegisterButton.importantForAccessibility = importantForAccessibility
    }

    /**
     * With an empty container, removes the up arrow, makes the toolbar unfocusable, clears its
     * title and exposes the welcome views to accessibility. With a fragment present, shows the up
     * arrow, makes the toolbar focusable, moves focus to it and hides the welcome views from
     * accessibility.
     */
    private fun updateActionBarForFragment() {
        val mFragment = supportFragmentManager.findFragmentById(ResourceIds.fragment_container)
        if (mFragment == null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            // Focus is cleared before focusability changes, so the toolbar does not keep focus it
            // can no longer hold; the later requestFocus on an unfocusable view does not take
            // focus.
            toolbar.clearFocus()
            toolbar.isFocusable = false
            toolbar.isFocusableInTouchMode = false
            toolbar.requestFocus()
            toolbar.title = null
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            toolbar.clearFocus()
            toolbar.isFocusable = true
            toolbar.isFocusableInTouchMode = true
            toolbar.requestFocus()
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
    }

    /**
     * Needs bindViews to have run, since it uses the toolbar field. The empty title leaves the
     * text to the activity's own views, and the toolbar is marked as an accessibility heading.
     */
    private fun setupToolbar() {
        toolbar.setBackgroundColor(ResourcesCompat.getColor(resources, ColorIds.toolbar_background, null))
        setSupportActionBar(toolbar)
        // The action bar was just set from the toolbar on the line above, which is why the
        // non-null assertions follow it.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.title = ""
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Starts the region list fetch on an IO coroutine tied to the activity lifecycle. Nothing is
     * returned here; the outcome arrives through the subscribed region events at the end of the
     * class.
     */
    private fun registerDevice(
        c: Context,
        deviceType: String,
        appVersion: String,
        appType: String,
        userToken: String,
        deviceId: String
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            registrationManager.fetchRegions(
                c,
                deviceType,
                appVersion,
                appType,
                userToken,
                "",
                deviceId,
                this@WelcomeAddIdCard
            )
        }
    }

    /**
     * Collects the device's email addresses and stored tokens and registers them with the saved
     * default region. It is called from the region list success handler after DEFAULT_REGION is
     * written, runs on IO, and logs any failure instead of throwing.
     */
    private fun callRegionRegisterApi() {
        Timber.tag("DashboardNativeActivity").d("callRegionRegisterAPI on splash")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Alternate emails are added first and the main address last, so the list reads
                // alternates then EMAIL_ID; an empty main address is left out.
                val emails = ArrayList<String>()

                // Try to read array
                try {
                    val altEmailSet = prefsManager.getStringList(this@WelcomeAddIdCard, "ALTERNATE_EMAILS")
                    if (altEmailSet.isNotEmpty()) {
                        emails.addAll(altEmailSet)
                    }
                } catch (e: Exception) {
                    // A failure reading the alternate list only drops those addresses;
                    // registration still goes ahead with the main email.
                    Timber.e(e, "Failed to parse alternate emails")
                }

                // Read main email
                val emailId = prefsManager.getString(this@WelcomeAddIdCard, "EMAIL_ID")
                if (emailId.length > 0) {
                    emails.add(emailId)
                }

                // Each value falls back to a placeholder when its source gives null, so the
                // registration call always receives non-null strings.
                val appVersion = Utils.getVersionCodeName(this@WelcomeAddIdCard, false) ?: "v0.0"
                val appType = getString(StringIds.app_type) ?: "unknown"

                val userToken =
                    prefsManager.getString(this@WelcomeAddIdCard, "USER_TOKEN") ?: ""
                val deviceToken =
                    prefsManager.getString(this@WelcomeAddIdCard, "DEVICE_TOKEN") ?: ""
                val deviceId = DeviceID().getDeviceId(this@WelcomeAddIdCard) ?: "unknown"
                val defaultRegion =
                    prefsManager.getString(this@WelcomeAddIdCard, "DEFAULT_REGION") ?: ""

                // Without both a user token and a default region the coroutine returns. For
                // example, when USER_TOKEN was never saved, it stops here even right after the
                // region list arrives.
                if (userToken.isEmpty() || defaultRegion.isEmpty()) {
                    Timber.e("Missing userToken or defaultRegion, skipping region registration")
                    return@launch
                }

                val appName = "sampleapp"
                // The email list may be empty at this point; registration still runs as long as
                // the token and region checks above passed.
                registrationManager.registerRegions(
                    this@WelcomeAddIdCard,
                    appName,
                    appVersion,
                    appType,
                    userToken,
                    deviceToken,
                    deviceId,
                    defaultRegion,
                    emails,
                    this@WelcomeAddIdCard
                )
            } catch (e: Exception) {
                Timber.e(e, "Error in callRegionRegisterAPI")
            }
        }
    }

    /**
     * Stores the given intent as the activity's intent, so later getRequestCode calls read its
     * extras. It then opens the directory search when the FROM_WIDGETS_PENDING_INTENT extra equals
     * FROM_WIDGETS, ignoring case.
     */
    private fun handleIntent(mIntent: Intent) {
        setIntent(mIntent)

        intent.extras?.let { extras ->
            val pendingIntentName = extras.getString("FROM_WIDGETS_PENDING_INTENT")
            if (pendingIntentName != null) {
                val notifyShortcutPendingIntent: String = "sampleapp"

                if (notifyShortcutPendingIntent.equals("sampleapp", ignoreCase = true) &&
                    pendingIntentName.equals("FROM_WIDGETS", ignoreCase = true)
                ) {
                    // The menu flag makes toolbar navigation act as back, and isFromWidgets lets
                    // leaving the search reset that flag to false.
                    updateToolbarState(true)
                    isFromWidgets = true
                    Utils.callFragmentWithoutBundle(
                        SearchDirectoryFragment(),
                        this,
                        "Search Directory"
                    )
                }
            }
        }
    }

    /**
     * On an IO coroutine, stores the root check result in a global flag and sends the device id
     * and country to analytics. If the device is rooted, it switches to the main thread to show a
     * dialog whose listener callbacks are all empty.
     */
    private fun checkRootAndDeviceInfo() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val rootedInfo = RootChecker(this@WelcomeAddIdCard).isRooted()
                // Constants.IS_DEVICE_ROOTED is global state shared with other code; it is written
                // from this background thread before analytics and the dialog.
                Constants.IS_DEVICE_ROOTED = rootedInfo

                val deviceUid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                deviceInfoMap["device-uuid"] = deviceUid

                // The country comes from the resource configuration's primary locale and may be an
                // empty string.
                val countryCode = resources.configuration.locale.country
                deviceInfoMap["country-locale"] = countryCode

                AnalyticsTracker.track(AnalyticsTracker.DEVICE_INFO, deviceInfoMap)

                if (rootedInfo) {
                    // DialogBox builds UI, so it is created on the main dispatcher; the coroutine
                    // returns to IO afterwards.
                    withContext(Dispatchers.Main) {
                        DialogBox(
                            this@WelcomeAddIdCard,
                            getString(StringIds.rooted_device_title),
                            getString(StringIds.rooted_device_message),
                            getString(StringIds.ok),
                            object : IDialogBoxListener {
                                override fun onDialogOkPressed() {}
                                override fun onDialogCancelPressed() {}
                                override fun getInputData(input: CharSequence) {}
                                override fun getListSelectData(
                                    position: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization
                                ) {
                                }
                            })
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Root check failed")
            }
        }
    }

    /**
     * Gathers the app version, app type and device id on the calling thread and starts the region
     * list fetch with an empty user token. Called from onCreate, and again from sign-in or
     * register taps when no regions are stored.
     */
    private fun getRegionFromApi2() {
        val appVersion = Utils.getVersionCodeName(this, false)
        val appType = resources.getString(StringIds.app_type)
        val mDeviceId = DeviceID().getDeviceId(this)

        registerDevice(
            this,
            "sampleapp",
            appVersion,
            appType,
            "",
            mDeviceId
        )
    }

    /**
     * Reads REQUEST_CODE from the current intent's extras. Bundle.getInt yields 0 when the key is
     * missing, and 0 is also returned without extras, so callers compare with 26 without a null
     * check.
     */
    private fun getRequestCode(): Int {
        try {
            // The return inside let exits getRequestCode itself, so the final 0 is reached only
            // without extras or after an exception.
            intent.extras?.let { extras ->
                return extras.getInt("REQUEST_CODE")
            }
        } catch (_: Exception) {
        }
        return 0
    }

    /**
     * Looks up every view field and sets spoken labels on the relative-layout options. It must run
     * before setClickListeners, setAccessibilityDelegates and setupToolbar, which dereference
     * these lateinit fields.
     */
    private fun bindViews() {
        tRegisterButton = findViewById(ResourceIds.register_button)
        tLoginButton = findViewById(ResourceIds.login_button)
        toolbar = findViewById(ResourceIds.toolbar)
        mImageViewMenuIcon = findViewById(ResourceIds.menu_icon)
        mImageViewAppIcon = findViewById(ResourceIds.app_icon)
        mTextViewAppName = findViewById(ResourceIds.app_name_text)
        mTextViewDigitalIdCards = findViewById(ResourceIds.digital_id_cards_text)
        mCoordinatorLayout = findViewById(ResourceIds.coordinatorLayout)
        layoutId123Logo = findViewById(ResourceIds.layout_id123_logo)

        mTextContactSales = findViewById(ResourceIds.text_contact_sales)
        mTvSignIn = findViewById(ResourceIds.txtSignIn)
        Utils.delegateAccessibility(
            mTvSignIn,
            getString(StringIds.sign_in) + getString(StringIds.accessibility_button)
        )
        mTextViewCreateAccountMustHaveReceived = findViewById(ResourceIds.tvRegisterAccountSubLabel)
        mTextRegisterLearn = findViewById(ResourceIds.text_register_learn)
        mTextIdCards = findViewById(ResourceIds.text_id_cards)

        if (!"sampleapp".equals("sampleapp", ignoreCase = true)) {
            mTextIdCards.text = getString(StringIds.id_cards_title)
        }

        // Marks the ID cards title as an accessibility heading so screen-reader heading navigation
        // stops on it.
        ViewCompat.setAccessibilityHeading(mTextIdCards, true)
        mRelativeLayoutLogin = findViewById(ResourceIds.relative_parent_login)
        mRelativeLayoutRegister = findViewById(ResourceIds.relative_parent_register)
        mRelativeReceivedEmailInvite = findViewById(ResourceIds.relative_received_an_email_invite)
        mRelativeLayoutContactSales = findViewById(ResourceIds.relative_parent_contact_sales)
        mRelativeQRInvite = findViewById(ResourceIds.relative_scan_qr)
        mClEmailInvite = findViewById(ResourceIds.cl_received_an_email_invite)
        mClQrInvite = findViewById(ResourceIds.cl_qr_invite)
        mClRegisterAccount = findViewById(ResourceIds.cl_register_account)
        mClContactSales = findViewById(ResourceIds.cl_contact_sales)
        mLayoutWelcomeMenu = findViewById(ResourceIds.layout_welcome_menu)

        // These two views make up the email-client popup: the outer one takes taps outside the
        // panel, and the inner one is the panel that slides in.
        relativeLayoutParent = findViewById(ResourceIds.relative_email_selection_popup)
        mLinearLayoutParent = findViewById(ResourceIds.linear_email_selection_popup)

        // Each relative-layout option is announced as one label joined with spaces and ending in
        // the button or link suffix; the constraint-layout cards get their labels in
        // setAccessibilityDelegates.
        Utils.delegateAccessibility(
            mRelativeReceivedEmailInvite,
            getString(StringIds.received_email_invite) + " " + getString(StringIds.email_invite_subtitle) + " " + getString(StringIds.email_invite_details) + getString(
                StringIds.accessibility_button
            )
        )

        Utils.delegateAccessibility(
            mRelativeQRInvite,
            getString(StringIds.scan_qr_label) + " " + getString(StringIds.scan_qr_title) + " " + getString(StringIds.scan_qr_subtitle) + getString(StringIds.accessibility_button)
        )

        Utils.delegateAccessibility(
            mRelativeLayoutLogin,
            getString(StringIds.sign_in) + getString(StringIds.accessibility_button)
        )

        Utils.delegateAccessibility(
            mRelativeLayoutRegister,
            getString(StringIds.register_account_title) + " " + getString(StringIds.register_account_subtitle) + " " + getString(StringIds.register_learn) + getString(
                StringIds.accessibility_button
            )
        )

        Utils.delegateAccessibility(
            mRelativeLayoutContactSales,
            getString(StringIds.contact_sales_title) + " " + getString(StringIds.contact_sales_subtitle) + " " + getString(StringIds.contact_sales_details) + getString(StringIds.accessibility_link)
        )

        mTextDontHaveAccount = findViewById(ResourceIds.tv_dont_have_acc)
        if (!"sampleapp".equals("sampleapp", ignoreCase = true)) {
            mTextContactSales.visibility = View.GONE
            mClRegisterAccount.visibility = View.VISIBLE
            mTextViewCreateAccountMustHaveReceived.text = resources.getString(StringIds.register_account_subtitle)
            mTextRegisterLearn.text = resources.getString(StringIds.register_learn)
        }

        // The sign-in text is appended rather than set, so any text the layout already gives this
        // view stays in front of it; the underline spans the whole appended string, from 0 to its
        // length.
        val str = SpannableString(getString(StringIds.sign_in))
        str.setSpan(UnderlineSpan(), 0, str.length, 0)
        mTvSignIn.append(str)
    }

    /**
     * Pads the view by the status bar height on top and the navigation bar height at the bottom,
     * with zero left and right, and returns the insets unchanged. For example, a 24 px status bar
     * and a 48 px navigation bar give padding 0, 24, 0, 48.
     */
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.setPadding(0, statusBarInsets.top, 0, navigationBarInsets.bottom)
        return insets
    }

    /**
     * Toolbar navigation acts as back only after the menu icon or a widget intent opened a
     * fragment; otherwise the tap is ignored.
     */
    private fun onToolbarNavigationClick(view: View) {
        if (isMenuIconPressed) onBackPressed()
    }

    /**
     * Wraps the base context with the stored language before the activity uses it, so every string
     * lookup in this class, including those in onCreate, resolves in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocaleManager.updateResources(
                newBase,
                LocaleManager.getLanguage(newBase)
            )
        )
    }

    /**
     * Dismisses the progress dialog when it is added; any exception, including one from a dialog
     * never created, is swallowed.
     */
    override fun onLoginSuccess() {
        try {
            if (mProgressDialogBox.isAdded) mProgressDialogBox.dismiss()
        } catch (_: Exception) {
        }
    }

    /**
     * Shows the progress dialog only after onLearnMore has created it, and only when it is not
     * already added, so repeated calls do not add it twice.
     */
    override fun onRegisterClicked() {
        if (this::mProgressDialogBox.isInitialized) {
            if (!mProgressDialogBox.isAdded) mProgressDialogBox.show(supportFragmentManager, "ProgressDialogFragment")
        }
    }

    /**
     * Creates the progress dialog on first call and keeps the same instance afterwards.
     */
    override fun onLearnMore() {
        if (!this::mProgressDialogBox.isInitialized) {
            mProgressDialogBox = ProgressDialogFragment()
        }
    }

    /**
     * Handles two request codes itself, each only on RESULT_OK. For 37 it pops the top fragment,
     * clears the scanned flag and starts DashboardNativeActivity through
     * Utils.startActivityFinish; for 26 it does the same pop and flag reset, then finishes. Every
     * result, whatever its code, is then passed on to the listed fragments.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 37) {
            if (resultCode == Activity.RESULT_OK) {
                // popBackStackImmediate runs synchronously, so the top fragment is gone before the
                // next activity starts or this one finishes.
                supportFragmentManager.popBackStackImmediate()
                SessionState.getInstance()?.setScanned(false)
                Utils.startActivityFinish(
                    this,
                    DashboardNativeActivity::class.java,
                    null,
                    false
                )
            }
        }
        if (requestCode == 26) {
            if (resultCode == Activity.RESULT_OK) {
                supportFragmentManager.popBackStackImmediate()
                SessionState.getInstance()?.setScanned(false)
                finish()
            }
        }
        // Loops over all attached fragments, not just the top one; a fragment type missing from
        // this list never receives the result.
        for (mFragment in supportFragmentManager.fragments) {
            if (mFragment is MyDevicesFragment || mFragment is SettingsFragment ||
                mFragment is ProfileFragment || mFragment is AddPhoneFragment ||
                mFragment is CardIssuanceFragment || mFragment is AddCardFieldsFragment ||
                mFragment is EditPhoneFragment || mFragment is SearchDirectoryFragment ||
                mFragment is AddAlternateEmailFragment || mFragment is CardIssueFragment ||
                mFragment is GetHelpFragment
            ) mFragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back behaviour depends on the fragment on top of the container. About resets the toolbar
     * state and pops, directory search chooses between dashboard, finishing or popping, and
     * anything else pops after possibly setting result 27.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(ResourceIds.fragment_container)
        when (fragment) {
            is AboutFragment -> {
                updateToolbarState(false)
                super.onBackPressed()
            }

            is SearchDirectoryFragment -> {
                // Runs in a lifecycle coroutine, so the back action happens after
                // SUCCESS_DASHBOARD is read. A stored value with the scanned flag set goes to the
                // dashboard and clears the flag; a stored value alone finishes; no stored value
                // pops the search.
                lifecycleScope.launch {
                    try {
                        val successDashboard = prefsManager.getString(
                            this@WelcomeAddIdCard,
                            "SUCCESS_DASHBOARD"
                        )
                        if (successDashboard.isNotEmpty() && SessionState.getInstance()?.isScanned() == true) {
                            SessionState.getInstance()?.setScanned(false)
                            Utils.startActivityFinish(
                                this@WelcomeAddIdCard,
                                DashboardNativeActivity::class.java,
                                null,
                                false
                            )
                        } else if (successDashboard.isNotEmpty()) {
                            finish()
                        } else {
                            // Leaving a widget-opened search clears the widget flag and sets the
                            // menu flag false; leaving a menu-opened search sets it true.
                            if (isFromWidgets) {
                                isFromWidgets = false
                                updateToolbarState(false)
                            } else {
                                updateToolbarState(true)
                            }
                            super.onBackPressed()
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Error during onBackPressed logic")
                        super.onBackPressed()
                    }
                }
            }

            else -> {
                // When this screen was started with REQUEST_CODE 26, result code 27 is set before
                // the normal back handling.
                if (getRequestCode() == 26) {
                    setResult(27)
                }
                super.onBackPressed()
            }
        }
    }

    /**
     * Dispatches taps by view id. The sign-in rows, sign-in link, register rows and the plain
     * login and register buttons are debounced through lastClickTime, while the invite,
     * contact-sales and menu branches are not. The sign-in and register branches open their
     * activity only when the region table has rows.
     */
    override fun onClick(view: View) {
        val id = view.id
        when (id) {
            ResourceIds.relative_parent_login -> {
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000L) {
                    lastClickTime = SystemClock.elapsedRealtime()
                    try {
                        val regionList = databaseHelperDashBoardInfo.regionList
                        Timber.tag("DashboardNativeActivity")
                            .d("Region List from welcome 1: $regionList")
                        // A REQUEST_CODE of 26 in the starting intent is passed on to the login
                        // activity as its request code, so the result returns through
                        // onActivityResult; any other code starts login normally.
                        if (!regionList.isNullOrEmpty()) {
                            if (getRequestCode() == 26) {
                                Utils.startActivityForResult(
                                    this,
                                    LoginEmailPhoneActivity::class.java,
                                    null,
                                    true,
                                    26,
                                    "Log In"
                                )
                            } else {
                                Utils.startActivity(
                                    this,
                                    LoginEmailPhoneActivity::class.java,
                                    null,
                                    true,
                                    "Log In"
                                )
                            }
                        } else {
                            // With no regions stored, the tap starts another region list fetch
                            // instead of opening login.
                            pendingLogin = true
                            getRegionFromApi2()
                        }
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }
            }

            ResourceIds.txtSignIn -> {
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000L) {
                    lastClickTime = SystemClock.elapsedRealtime()
                    try {
                        val regionList = databaseHelperDashBoardInfo.regionList
                        Timber.tag("DashboardNativeActivity")
                            .d("Region List from welcome 2: $regionList")
                        // Same flow as the sign-in row, reached from the underlined sign-in text.
                        if (databaseHelperDashBoardInfo.regionList.isNotEmpty()) {
                            if (getRequestCode() == 26) {
                                Utils.startActivityForResult(
                                    this,
                                    LoginEmailPhoneActivity::class.java,
                                    null,
                                    true,
                                    26,
                                    "Log In"
                                )
                            } else {
                                Utils.startActivity(
                                    this,
                                    LoginEmailPhoneActivity::class.java,
                                    null,
                                    true,
                                    "Log In"
                                )
                            }
                        } else {
                            pendingLogin = true
                            getRegionFromApi2()
                        }
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }
            }

            // Opens RegistrationActivity for a result with code 26 when that code came in,
            // otherwise as a normal start. With no regions stored, it starts a region fetch
            // instead.
            ResourceIds.relative_parent_register, ResourceIds.cl_register_account -> {
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000L) {
                    lastClickTime = SystemClock.elapsedRealtime()
                    try {
                        if (databaseHelperDashBoardInfo.regionList.isNotEmpty()) {
                            if (getRequestCode() == 26) {
                                Utils.startActivityForResult(
                                    this,
                                    RegistrationActivity::class.java,
                                    null,
                                    true,
                                    26,
                                    "Register"
                                )
                            } else if (!"sampleapp".equals("sampleapp", ignoreCase = true)) {
                                try {
                                    Utils.callBrowserOrAppByLink(
                                        this,
                                        LoginUrls.getRegisterUrl() + "?app=sampleapp" + Utils.urlParams()
                                    )
                                } catch (e: Exception) {
                                    Timber.d(e)
                                }
                            } else {
                                try {
                                    Utils.startActivity(
                                        this,
                                        RegistrationActivity::class.java,
                                        null,
                                        true,
                                        "Register"
                                    )
                                } catch (e: Exception) {
                                    Timber.d(e)
                                }
                            }
                        } else {
                            pendingRegistration = true
                            getRegionFromApi2()
                        }
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }
            }

            // Both email-invite views open the mail-client chooser popup rather than a new screen.
            ResourceIds.relative_received_an_email_invite, ResourceIds.cl_received_an_email_invite -> {
                setupRelativeLayoutAccessibility()
            }

            // Opens the QR invite screen with an empty bundle, without a debounce or a region
            // check.
            ResourceIds.relative_scan_qr, ResourceIds.cl_qr_invite -> {
                Utils.startActivity(
                    this,
                    QRCodeInviteActivity::class.java,
                    Bundle(),
                    true,
                    getString(StringIds.title_scan_qr)
                )
            }

            // The card and row variants open the contact-sales page with an app query parameter;
            // the text link below opens it without one.
            ResourceIds.relative_parent_contact_sales, ResourceIds.cl_contact_sales -> {
                Utils.callBrowserOrAppByLink(
                    this,
                    "https://sampleapp.example/app/contact-sales?app=sampleapp"
                )
            }

            ResourceIds.text_contact_sales -> {
                Utils.callBrowserOrAppByLink(this, "https://sampleapp.example/app/contact-sales")
            }

            // These plain buttons skip the region check and the request-code handling that the row
            // versions apply.
            ResourceIds.login_button -> {
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000L) {
                    lastClickTime = SystemClock.elapsedRealtime()
                    Utils.startActivity(
                        this,
                        LoginEmailPhoneActivity::class.java,
                        null,
                        true,
                        "Log In"
                    )
                }
            }

            ResourceIds.register_button -> {
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000L) {
                    lastClickTime = SystemClock.elapsedRealtime()
                    Utils.startActivity(
                        this,
                        RegistrationActivity::class.java,
                        null,
                        true,
                        "Register"
                    )
                }
            }

            // The menu flag is set true so toolbar navigation backs out of About; onBackPressed
            // sets it false again.
            ResourceIds.menu_icon -> {
                updateToolbarState(true)
                Utils.callFragmentWithoutBundle(
                    AboutFragment(),
                    this,
                    "App Info"
                )
            }
        }
    }

    /**
     * Undoes the service client registration made in onResume and hides both popup layers, so the
     * chooser is closed when the screen comes back.
     */
    override fun onPause() {
        super.onPause()
        ServiceClientProvider.getClient().unregister(this)
        relativeLayoutParent.visibility = View.GONE
        mLinearLayoutParent.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        SessionState.getInstance()!!.setCompressed(false)
        UtilsNew.resetVariables()
        ServiceClientProvider.getClient().register(this)
    }

    /**
     * The layout must be set before any findViewById. bindViews must come before the listener,
     * accessibility and toolbar setup that use its fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize services
        Utils.startService(this)
        Utils.setWindowFlags(this)

        setContentView(LayoutIds.activity_welcome_add_id_card)

        // Pad the content below the status bar and above the navigation bar
        val mainView = findViewById<View>(ResourceIds.main_content)
        ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, insets ->
            applyWindowInsets(v, insets)
        }

        // Initialize StrictMode and Database
        try {
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            builder.detectFileUriExposure()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "StrictMode setup failed")
        }
        // Preference migration runs before the database helper is fetched, both off the main
        // thread; the helper field stays unassigned until this coroutine reaches it.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                SharedPrefMigrator.migrate(applicationContext)
                databaseHelperDashBoardInfo =
                    DatabaseHelperDashBoardInfo.getInstance(applicationContext)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "DB init failed")
            }
        }

        // Call setup methods
        bindViews()
        setClickListeners()
        setAccessibilityDelegates()
        setupToolbar()
        // Passing the launch intent through onNewIntent applies the same widget handling to the
        // first launch and to intents delivered later.
        onNewIntent(intent) // Pass the initial intent to the handler
        toolbar.setNavigationOnClickListener { onToolbarNavigationClick(it) }
        // Added after setupToolbar because each back-stack change updates the action bar that
        // setupToolbar installs.
        supportFragmentManager.addOnBackStackChangedListener(WelcomeBackStackListener(this))
        Utils.showDialogBoxWhenSSOStateInvalid(this, prefsManager)

        // Final initial setup call
        Timber.tag("DashboardNativeActivity").d("getRegionFromApi() from welcome 1")
        // The region fetch starts on every creation, whether or not regions are already stored;
        // the root check runs alongside it on its own coroutine.
        getRegionFromApi2()
        checkRootAndDeviceInfo()
    }

    /**
     * Any region list error only shows a toast; no retry is made here.
     */
    @Subscribe
    fun onGetRegionsErrorServerEvent(errorResponseEvent: GetRegionsErrorEvent?) {
        Utils.showToastMessage(getString(StringIds.regions_error), this, true)
    }

    /**
     * Processes only a response whose status equals success, ignoring case. For each registration,
     * every user is stored as a new User with only its email copied, paired with that
     * registration's region, which may be null.
     */
    @Subscribe
    fun onGetRegionsRegistrationSuccessServerEvent(
        regionRegistrationsResponseEvent: RegionRegistrationHolder?
    ) {
        if (regionRegistrationsResponseEvent != null &&
            regionRegistrationsResponseEvent.registrationBody.status
                .equals("success", ignoreCase = true)
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val regionNames = mutableSetOf<String>()

                    regionRegistrationsResponseEvent.registrationBody.registrations
                        ?.forEach { reg ->

                            // Collect region name
                            reg.region?.let { regionNames.add(it) }

                            // Save users for each region
                            reg.users?.forEach { apiUser ->
                                val mUser = com.telsanor.model.submodel.User()
                                mUser.email = apiUser.email

                                databaseHelperDashBoardInfo.insertUserInfo(
                                    mUser,
                                    null,
                                    reg.region
                                )
                            }
                        }
                } catch (e: Exception) {
                    Timber.e(e, "Error processing region registration response")
                }
            }
        }
    }

    @Subscribe
    fun onGetRegionsRegistrationErrorServerEvent(
        errorResponseEvent: RegionErrorInfo?
    ) {
    }

    /**
     * Ignores a null event or response. Otherwise, on IO, it stores all regions, maps the device
     * country to a default region short code and saves that region's abbreviation as
     * DEFAULT_REGION, then starts registration, which reads that value. If no region matches, an
     * empty DEFAULT_REGION is saved and registration stops at its missing-region check.
     */
    @Subscribe
    fun onGetRegionsSuccessServerEvent(getRegionsDataResponseEvent: GetRegionsDataResponseEvent?) {
        try {
            val response = getRegionsDataResponseEvent?.response
                ?: run {
                    Timber.e("GetRegionsDataResponseEvent or its data is null")
                    return
                }
            // The helper is read on the calling thread before launching, so an unassigned helper
            // throws here and is caught by the surrounding try rather than inside the coroutine.
            val info = databaseHelperDashBoardInfo

            lifecycleScope.launch(Dispatchers.IO) {
                // Insert all regions
                info.insertRegionTable(response.regions)

                // Determine and store default region
                val handle = CountryInfoJson()
                val shortCode =
                    handle.getDefaultRegionShortCode(this@WelcomeAddIdCard, resources.configuration.locale.country)
                // A missing region or abbreviation gives an empty string rather than null, so
                // putString always stores a value.
                val regionName = info.getRegion(shortCode)?.abbr ?: ""
                prefsManager.putString(
                    this@WelcomeAddIdCard,
                    "DEFAULT_REGION",
                    regionName
                )

                // callRegionRegisterApi launches its own IO coroutine, so this one ends without
                // waiting for registration to finish.
                callRegionRegisterApi()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Handles both the launch intent passed in from onCreate and intents delivered later to an
     * existing instance.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

}
