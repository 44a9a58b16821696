/*
 * Hosts the behaviour shared by the dashboard screens, while subclasses supply card loading, sync
 * calls and fragment housekeeping through the abstract methods. Incoming intents pass from
 * setupScreen or onNewIntent into handleDeepLink, which dispatches on the URI host, its full text
 * or its path, or else on widget extras; most accepted links end in navigateToDashboard, which
 * reads the extras and posts CardIssueFragment. Lock state is shared through Constants flags and
 * the companion's static fields: onPause sets Constants.isLocked unless the move came from within
 * the app, and onResume reads the stored lock preferences to launch PassCodeActivity or show the
 * set-PIN dialog. Back presses reach handleBackStack, which picks per fragment type between
 * closing an inner panel, popping the back stack and a double-press exit. setupScreen must run
 * before any back press on AddCardFieldsFragment, because that path uses dialogViewModel, which
 * only setupScreen assigns.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.camera.overlay.CameraOverlayActivity
import com.telsanor.DashboardStateListener
import com.telsanor.model.submodel.Card
import com.telsanor.util.DashboardViewModel
import com.telsanor.DashboardInteractor
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.AddCardFieldsFragment
import com.quarevex.CardConfirmFragment
import com.quarevex.LanleRiaFragment
import com.quarevex.CardIssueFragment
import com.quarevex.CardIssuanceFragment
import com.quarevex.CardReviewFragment
import com.quarevex.EditPhoneFragment
import com.quarevex.InvitationFragment
import com.quarevex.OrganizationResultFragment
import com.quarevex.SearchDirectoryFragment
import com.quarevex.VerifyEmailChangeFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.zenmedex.model.Organization
import com.utilities.ActionEnum
import com.utilities.AddCardEnum
import com.utilities.AskPermission
import com.utilities.Constants
import com.utilities.DialogBox
import com.utilities.DialogTwoButton
import com.utilities.DialogTwoButtonClickListener
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.IDialogPermissionListener
import com.utilities.LocaleManager
import com.utilities.Utils
import com.utilities.UtilsNew
import com.utilities.singleton.DataHolder
import app.keyexchange.JwtKeyUtils
import app.prefs.PreferenceStore
import regionlogin.RegionDetailFragment
import app.region.login.RegionLoginFragment
import app.about.AboutFragment
import app.about.AddPhoneFragment
import app.about.InfoWebViewFragment
import app.about.MyDevicesFragment
import app.about.SettingsFragment
import app.media.NotificationFragment
import app.media.PushNotificationFragment
import profile.ui.ProfileFragment
import dashboard.cards.MyCardsFragment
import region.OrganisationFlowListener
import region.RegionListFragment
import dialog.DialogViewModel
import auth.AuthHelper
import location.LocationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Locale
import java.util.TreeSet
import android.os.StrictMode
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import app.resources.ResourceIds

/**
 * Implements the login, dashboard-state, organisation-flow and auth listener interfaces so those
 * components can call back into the activity. The lock callbacks below either end the activity or
 * resume a deep link that was waiting on the unlock.
 */
abstract class BaseDashboardActivity : AppCompatActivity(), LoginCallbacks, LoginUrls,
    DashboardStateListener, OrganisationFlowListener, AuthHelper.Listener {

    /**
     * The companion's state outlives any single activity instance, so a flag set by a fragment or
     * by one dashboard instance is still visible to the next. These are plain vars with no
     * synchronization.
     */
    companion object {
        /**
         * Set true on every onPause and cleared in onRestart, after its sync check, and in
         * onActivityResult. onRestart uses it to tell a return from the background from other
         * restarts.
         */
        @JvmStatic var isFromPauseState: Boolean = false
        private var wasPaused: Boolean = false
        @JvmStatic var isPassCodeShowing: Boolean = false
        /**
         * Set true just before a sync is triggered from onRestart, and for the SSO card-activate
         * and sign-in links. Nothing in this class sets it back to false.
         */
        @JvmStatic var isSyncPending = false
        /**
         * simpleName is taken from BaseDashboardActivity itself, so subclasses log under the base
         * class name and not their own.
         */
        @JvmStatic private val logTag: String = BaseDashboardActivity::class.java.simpleName
        @JvmStatic var dashboardActivityName = "DashboardActivity"
        @JvmStatic var isActivityRecreating: Boolean = false
        private var mediaScreenOpen = false
        private var regionListOpen = false
        private var fragmentFlow = false
        private var loaderVisible = false
        /**
         * logoutVisible starts true, while the other flags start false. Each one changes only
         * through its setter below.
         */
        private var logoutVisible = true

        // The media viewer reports here when it closes.
        @JvmStatic
        fun setMediaScreenOpen(open: Boolean) {
            mediaScreenOpen = open
        }

        // The region list reports here when it closes.
        @JvmStatic
        fun setRegionListOpen(open: Boolean) {
            regionListOpen = open
        }

        // A Google sign-in started from a fragment is the same flag the dashboard checks as
        // Constants.isGoogleLoginClicked.
        @JvmStatic
        fun setGoogleLogin(googleLogin: Boolean) {
            // Writes through to Constants and not to a field here. initDashboard and
            // navigateToNativeDashboard also reset the Google sign-in state in Constants, and
            // showLoadingView reads Constants.isGoogleLoginClicked when it leaves the app settings
            // list.
            Constants.setGoogleLoginClicked(googleLogin)
        }

        // Set when an SSO sign-in was started from a fragment rather than from the dashboard.
        @JvmStatic
        fun setIsFragmentFlow(isFragmentFlow: Boolean) {
            fragmentFlow = isFragmentFlow
        }

        /**
         * showLoader and setLoading write the same flag, so whichever of them is called last
         * decides its value.
         */
        @JvmStatic
        fun showLoader(show: Boolean) {
            loaderVisible = show
        }

        @JvmStatic
        fun setLoading(loading: Boolean) {
            loaderVisible = loading
        }

        @JvmStatic
        fun showLogout(show: Boolean) {
            logoutVisible = show
        }
    }

    // Exit/backstack flow
    private var isExitPending = false
    /**
     * isExitPending is armed by the first back press when no fragment is attached, and a post
     * clears it 2000 ms later. Once isExitInProgress is set, handleBackStack ignores every further
     * press while finishAffinity waits to run.
     */
    private var isExitInProgress = false
    /**
     * Debounces handleBackStack. The first press takes the per-fragment branch, and any press in
     * the 500 ms before the delayed reset only pops the top entry.
     */
    private var isBackHandling = false
    /**
     * Set when a deep-link or institute screen is shown, and consumed by onUnlock or a passcode
     * result of -1, which then run navigateToDashboard again. OrganizationResultFragment's back
     * handling also reads it to decide whether to finish.
     */
    private var isLockCheckPending = false

    // Intent-derived fields
    private var instituteValue: String? = null
    /**
     * Filled from the HASH_MAP_KEY extra by readInstituteExtras and sent back out through
     * buildInstituteParams. organisationModel changes only when that map has the key, so an
     * earlier value survives a link that lacks it.
     */
    private var organisationModel: String? = null
    private var instituteName: String? = null
    private var organisationName: String? = null
    private var countryCode: String? = null
    private var zipCode: String? = null
    private var radius: String? = null
    private var userCountryShortName: String? = null
    private var phoneCountryShortName: String? = null
    /**
     * cardName, selectDataPosition, imagePath and fromPic are read through toString() in
     * readIntentExtras, so a missing extra becomes the text "null" and not a Kotlin null.
     */
    private var cardName: String? = null
    private var selectDataPosition: String? = null
    /**
     * Passed to CardIssueFragment by showDeepLinkFragment. It comes from the ORGANIZATION_MODEL
     * extra, falling back to DataHolder.organization.
     */
    private var organization: Organization? = null
    private var imagePath: String? = null
    private var fromPic: String? = null

    // Core dependencies
    private var isRegisteredToBus = false
    private var prefs = PreferenceStore()
    /**
     * Holds the cards found for a cid link. loadCardsByCardId replaces the list, and
     * loadMatchingCards then rewrites it in place.
     */
    private var cardList = ArrayList<Card>()
    /**
     * Null until initDashboard runs from onCreate. The deep-link paths dereference it with !!, so
     * they depend on onCreate having run first.
     */
    private var databaseHelper: DatabaseHelperDashBoardInfo? = null
    /**
     * Read from the token's region claim in handleDeepLink. The invite-only dialog listeners read
     * this field at click time, not a copy, so a later link can change the region they open.
     */
    private var regionAbbr = ""
    /**
     * Holds the token's jwt_type claim. It is reset to empty before each read, so a failed read
     * leaves it empty and neither the INVITE-ONLY nor the PUBLIC branch is taken.
     */
    private var jwtType = ""
    private var dashboardState: DashboardInteractor = DashboardInteractor()
    /**
     * Assigned only in setupScreen. onBackPressed and handleBackPress hand it to the
     * unsaved-changes dialog, so a back press on the add-card screen before setupScreen throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialogViewModel: DialogViewModel

    // Lazy AuthHelper
    private val authHelper: AuthHelper by lazy {
        // Built on first use, which happens in handleLockState when it checks for an
        // authentication already in progress. The activity fills both listener and host arguments.
        AuthHelper(applicationContext, this, this)
    }

    // ViewModel
    private val viewModel: DashboardViewModel by viewModels()

    // Activity result launcher
    private val passCodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onAppLockResult(result)
    }

    // --- Abstract methods to be implemented in subclasses ---
    abstract fun loadCardsData(prefs: PreferenceStore, cards: ArrayList<Card>)
    /**
     * Called after leaving the push notification or notification screen in handleBackStack.
     */
    abstract fun callSyncApi()
    /**
     * Called from onRestart after a background return with no fragments, and when the profile
     * screen is popped after an upload or the last organisation result entry is popped.
     */
    abstract fun callSyncApiOnDashboard()
    /**
     * handleSsoToken passes true as isEnhanced, the link's token as authToken, and its own
     * isFromOrganization as isShowDialog.
     */
    abstract fun checkCardExist(isEnhanced: Boolean, authToken: String, isShowDialog: Boolean)
    /**
     * Posted 100 ms after a link whose full text contains self.
     */
    abstract fun showSelfScreen()
    /**
     * onActivityResult calls removeAllFragmentsIfNeeded and then clearBackStack, after popping
     * every entry for a request 37 result of -1.
     */
    abstract fun clearBackStack()
    abstract fun removeAllFragmentsIfNeeded()
    /**
     * Runs before each fragment the deep-link and widget paths show, and in setupScreen when
     * fragments are already attached.
     */
    abstract fun prepareFragmentTransition()
    /**
     * Posted 100 ms after a link whose text contains otp and whose otp value passes the
     * Utils.isNull check.
     */
    abstract fun showOtpScreen()

    override fun onSuccess() {
    }

    /**
     * Resets the card action, then routes on whether SUCCESS_DASHBOARD is stored. With no value
     * the user goes to WelcomeAddIdCard; otherwise CURRENT_REGION is blanked and
     * DashboardNativeActivity opens. An exception is only logged, and the user stays on the
     * current screen.
     */
    override fun onFailure() {
        try {
            Constants.cardActionEnum = AddCardEnum.NONE
            if (prefs.getSecureString(this, "SUCCESS_DASHBOARD").isNullOrEmpty()) {
                Utils.openWelcomeIdCardActivity(this, WelcomeAddIdCard::class.java)
            } else {
                prefs.putString(this, "CURRENT_REGION", "")
                Utils.openWelcomeIdCardActivity(this, DashboardNativeActivity::class.java)
            }
        } catch (e: Exception) {
            Timber.e(e, "Error in isLoginFailed")
        }
    }

    /**
     * Ends the activity on a failed fingerprint check; onError2 below does the same for any auth
     * error code.
     */
    override fun onFingerprintFailed() {
        finish()
    }

    override fun onError2(errorCode: Int, error: String) {
        finish()
    }

    /**
     * Clears both lock flags. If a deep link was waiting on the lock, it runs navigateToDashboard
     * again so the link's screen opens now; onAppLockResult does the same on a passcode result of
     * -1.
     */
    override fun onUnlock() {
        Constants.appLocked = false
        Constants.isLocked = false
        if (isLockCheckPending) {
            isLockCheckPending = false
            navigateToDashboard()
        }
    }

    // --- Lifecycle ---
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets up prefs and databaseHelper before setupScreen or any deep-link handling, both of
        // which use them.
        initDashboard()
    }

    override fun onResume() {
        super.onResume()
        Timber.tag(logTag).d("onResume")
        // Resuming onto one of these screens clears Constants.isLocked, so the lock check in the
        // coroutine below does nothing while one of them is on top.
        val fragmentTypes = listOf(
            SettingsFragment::class,
            ProfileFragment::class,
            AddCardFieldsFragment::class,
            SearchDirectoryFragment::class,
            InfoWebViewFragment::class,
            MyCardsFragment::class
        )
        val fm = supportFragmentManager
        val currentFragment = fm.findFragmentById(R.id.fragment_container)
        if (currentFragment != null && fragmentTypes.any { it.isInstance(currentFragment) }) {
            Constants.isLocked = false
        }
        // Registers once per resume. onPause unregisters and resets the flag, so registration and
        // unregistration stay paired.
        if (!isRegisteredToBus) {
            Timber.tag(logTag).d("Registering to BusProvider")
            ServiceClientProvider.getClient().register(this)
            isRegisteredToBus = true
        }
        // Reads both lock preferences off the main thread, then decides on the main thread. The
        // passcode screen wins when KEY_IS_LOCKED is IS_LOCKED in any case. The PIN flow runs only
        // when that is not set but KEY_IS_DEVICE_PIN is. Example: KEY_IS_LOCKED "is_locked"
        // launches the passcode screen whatever KEY_IS_DEVICE_PIN holds.
        lifecycleScope.launch(Dispatchers.IO) {
            val lockPrefs = PreferenceStore()
            val ctx = applicationContext
            val isLocked = lockPrefs.getSecureString(ctx, "KEY_IS_LOCKED").equals("IS_LOCKED", true)
            val isDevicePin = lockPrefs.getSecureString(ctx, "KEY_IS_DEVICE_PIN").equals("IS_LOCKED", true)
            withContext(Dispatchers.Main) {
                // Constants.isLocked is read after the IO reads finish, so a change made in the
                // meantime, for example by onActivityResult, is honoured.
                if (Constants.isLocked) {
                    if (isLocked) {
                        launchPassCodeActivity()
                    } else if (isDevicePin) {
                        handleLockState(lockPrefs)
                    }
                }
            }
        }
    }

    override fun onPause() {
        Timber.tag(logTag).d("onPause: ")
        super.onPause()
        if (isRegisteredToBus) {
            ServiceClientProvider.getClient().unregister(this)
            isRegisteredToBus = false
        }
        isFromPauseState = true
        wasPaused = true
        Utils.stopService(this)
        // Locks on every pause that isFromWithinApp did not excuse, then consumes that flag so the
        // excuse covers one pause only. Example: navigateToNativeDashboard sets it true, so the
        // following pause leaves isLocked false; a pause from leaving the app finds it false and
        // locks.
        Constants.isLocked = !Constants.isFromWithinApp
        Constants.isFromWithinApp = false
    }

    override fun onRestart() {
        super.onRestart()
        try {
            Timber.tag(logTag).d("onRestart")
            // A sync runs only when a dashboard has succeeded before, the restart follows a pause,
            // no fragment is attached and CURRENT_REGION is empty. isFromPauseState is cleared
            // first, so a later restart without a new pause skips all of this.
            if (!Utils.isNull(prefs.getSecureString(this, "SUCCESS_DASHBOARD"))) {
                Timber.tag(logTag).d("onRestart: Success Dashboard")
                if (isFromPauseState) {
                    Timber.tag(logTag).d("onRestart: isFromPauseState")
                    isFromPauseState = false
                    val fragmentCount = supportFragmentManager.fragments.size
                    val currentRegion = prefs.getSecureString(this, "CURRENT_REGION")
                    Timber.tag(logTag).d("Fragment count: $fragmentCount")
                    Timber.tag(logTag).d("Current region: $currentRegion")
                    // Example: returning from the background with two fragments attached skips the
                    // sync. With none attached and no region selected, isSyncPending is set and
                    // the subclass syncs.
                    if (fragmentCount == 0 && currentRegion.isEmpty()) {
                        isSyncPending = true
                        Timber.tag(logTag).d("No fragments and empty region: triggering sync API")
                        Timber.tag(DashboardNativeActivity.TAG).i("--> callSyncApiOnDashboard called from onRestart")
                        callSyncApiOnDashboard()
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception in onRestart")
        }
    }

    override fun onStart() {
        try {
            Timber.tag(logTag).d("onStart")
            super.onStart()
            // Opens the passcode screen when the user is not registered, has no PIN set, and has
            // KEY_IS_LOCKED equal to IS_NOT_LOCKED in any case. All three must hold.
            val isNotRegistered = prefs.getBoolean(this, "IS_NOT_REGISTERED")
            val isPinNotSet = prefs.getBoolean(this, "IS_PIN_NOT_SET")
            val keyIsLocked = prefs.getSecureString(this, "KEY_IS_LOCKED")
            val isNotLocked = keyIsLocked != null && keyIsLocked.equals("IS_NOT_LOCKED", true)
            if (isNotRegistered && isPinNotSet && isNotLocked) {
                Utils.callPassCodeActivity(this, false, prefs)
            }
            // Every start clears the premium flag on the session, if a session exists and has it
            // set.
            val session = SessionState.getInstance()
            if (session != null && session.isPremium()) {
                SessionState.getInstance()?.setPremium(false)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception in onStart")
        }
    }

    /**
     * Replaces the activity's intent before handling it, because handleDeepLink and the extras
     * readers all read intent and not the parameter.
     */
    override fun onNewIntent(mIntent: Intent) {
        super.onNewIntent(mIntent)
        intent = mIntent
        handleDeepLink()
    }

    override fun attachBaseContext(newBase: Context) {
        try {
            // Wraps the base context in resources for the saved language, so strings loaded by
            // this activity follow that locale.
            super.attachBaseContext(LocaleManager.updateResources(newBase, LocaleManager.getLanguage(newBase)))
        } catch (e: Exception) {
            Timber.tag(logTag).d(e, "Error in updating base context: %s", e.message)
        }
    }

    /**
     * Any returned result counts as coming back from within the app, for example from the gallery
     * or CameraOverlayActivity started by the permission handler. Both lock flags are therefore
     * cleared, and onResume does not ask for the passcode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Constants.isLocked = false
        isFromPauseState = false
        // For request 37 with result -1, one pop is queued per back stack entry. popBackStack is
        // asynchronous, so the entries are gone only after the fragment manager runs its pending
        // work; the subclass then removes fragments and clears its own stack.
        if (requestCode == 37 && resultCode == -1) {
            val fm = supportFragmentManager
            val backStackCount = fm.backStackEntryCount
            for (i in 0 until backStackCount) {
                fm.popBackStack()
            }
            removeAllFragmentsIfNeeded()
            clearBackStack()
        }
        // Forwards the result to every attached fragment of the listed types, so two of them
        // attached together both receive it. Fragments of any other type get nothing from this
        // loop.
        supportFragmentManager.fragments.forEach { fragment ->
            when (fragment) {
                is AboutFragment,
                is SettingsFragment,
                is MyDevicesFragment,
                is ProfileFragment,
                is AddPhoneFragment,
                is CardIssuanceFragment,
                is AddCardFieldsFragment,
                is EditPhoneFragment,
                is SearchDirectoryFragment,
                is RegionLoginFragment,
                is OrganizationResultFragment,
                is CardIssueFragment -> {
                    fragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Handles three request codes: 7 for storage, 8 for camera and 9 for location, as the lists
     * passed to AskPermission show. Each code runs the same loop over the results, then acts on a
     * grant, sends a permanent refusal to app settings, or asks again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            7 -> {
                // An enhanced session always gets the storage-permission text, and every other
                // case gets the photo-selection text, whatever screen is on top.
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                val message = if (SessionState.getInstance()!!.isEnhanced()) {
                    resources.getString(R.string.write_storage_permission)
                } else if (currentFragment is AddCardFieldsFragment) {
                    if (SessionState.getInstance()!!.isEnhanced())
                        resources.getString(R.string.write_storage_permission)
                    else
                        resources.getString(R.string.permission_to_select_a_photo)
                } else {
                    resources.getString(R.string.permission_to_select_a_photo)
                }
                // A refused permission stops the check, with or without rationale
                var permanentlyDenied = false
                // allGranted is set after each granted permission and cleared by a rationale.
                // Example: [A, B] both granted ends true. A granted and B refused without
                // rationale ends with permanentlyDenied true. An empty array leaves both false, so
                // the request is made again.
                var allGranted = false
                for (permission in permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        allGranted = false
                        break
                    } else {
                        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                            permanentlyDenied = true
                            break
                        }
                        allGranted = true
                    }
                }
                // Only the add-card and profile screens open the gallery, with request code 1. A
                // grant on any other screen does nothing more.
                if (allGranted) {
                    if (currentFragment is AddCardFieldsFragment || currentFragment is ProfileFragment) {
                        Utils.galleryOpen(this, 1)
                    }
                } else if (permanentlyDenied) {
                    val title = resources.getString(R.string.need_multiple_permissions)
                    val desc = resources.getString(R.string.go_to_settings)
                    val ok = resources.getString(R.string.cancel)
                    // OK opens the system settings page for this package so the user can grant the
                    // permission by hand. Cancel and the input callbacks do nothing.
                    DialogBox(this, title, message, desc, ok, object : IDialogBoxListener {
                        override fun onDialogOkPressed() {
                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))
                            intent.addCategory("android.intent.category.DEFAULT")
                            intent.addFlags(268435456)
                            startActivity(intent)
                        }
                        override fun onDialogCancelPressed() {}
                        override fun getInputData(input: CharSequence) {}
                        override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                    })
                } else {
                    // A refusal that can still show a rationale asks again through AskPermission
                    // with the same code 7, so the answer comes back into this method.
                    AskPermission(Constants.storagePermissionsRequired, 7, this, true, getString(R.string.grant_storage_access), message, object : IDialogPermissionListener {
                        override fun onDialogAllowPressed() {}
                        override fun onDialogDenyPressed() {}
                    })
                }
            }
            8 -> {
                var permanentlyDenied = false
                var allGranted = false
                for (permission in permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        allGranted = false
                        break
                    } else {
                        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                            permanentlyDenied = true
                            break
                        }
                        allGranted = true
                    }
                }
                // activeRequest goes from 1 to 2 on a grant and from any other value to 0.
                // CameraOverlayActivity then starts for a result with request code 2, and
                // onActivityResult receives that result.
                if (allGranted) {
                    if (AddCardFieldsFragment.activeRequest == 1) {
                        AddCardFieldsFragment.activeRequest = AddCardFieldsFragment.activeRequest + 1
                    } else {
                        AddCardFieldsFragment.activeRequest = 0
                    }
                    Utils.startActivityResult(this, CameraOverlayActivity::class.java, 2, true)
                } else if (permanentlyDenied) {
                    val title = resources.getString(R.string.grant_camera_access)
                    val desc = resources.getString(R.string.camera_scanner_permission)
                    val ok = resources.getString(R.string.go_to_settings)
                    // The same settings shortcut as for storage, with the camera-scanner
                    // explanation as the message.
                    DialogBox(this, title, desc, ok, resources.getString(R.string.cancel), object : IDialogBoxListener {
                        override fun onDialogOkPressed() {
                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))
                            intent.addCategory("android.intent.category.DEFAULT")
                            intent.addFlags(268435456)
                            startActivity(intent)
                        }
                        override fun onDialogCancelPressed() {}
                        override fun getInputData(input: CharSequence) {}
                        override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                    })
                } else {
                    // Asks again with code 8 while the system can still show a rationale for the
                    // camera.
                    AskPermission(Constants.cameraPermissionsRequired, 8, this, true, getString(R.string.grant_camera_access), resources.getString(R.string.camera_scanner_permission), object : IDialogPermissionListener {
                        override fun onDialogAllowPressed() {}
                        override fun onDialogDenyPressed() {}
                    })
                }
            }
            9 -> {
                var permanentlyDenied = false
                var allGranted = false
                for (permission in permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        allGranted = false
                        break
                    } else {
                        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                            permanentlyDenied = true
                            break
                        }
                        allGranted = true
                    }
                }
                // Writes the coordinates into the shared Utils.latLong array in place, latitude at
                // index 0 and longitude at index 1, but only when LocationHelper reports a
                // location available. Otherwise the array keeps its earlier values.
                if (allGranted) {
                    val locationHelper = LocationHelper(this)
                    if (locationHelper.isAvailable()) {
                        val latLong = Utils.latLong
                        latLong[0] = locationHelper.getLatitude()
                        latLong[1] = locationHelper.getLongitude()
                    }
                } else if (permanentlyDenied) {
                    val title = resources.getString(R.string.need_multiple_permissions)
                    val desc = resources.getString(R.string.needs_location_permission)
                    val ok = resources.getString(R.string.go_to_settings)
                    DialogBox(this, title, desc, ok, resources.getString(R.string.cancel), object : IDialogBoxListener {
                        override fun onDialogOkPressed() {
                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))
                            intent.addCategory("android.intent.category.DEFAULT")
                            intent.addFlags(268435456)
                            startActivity(intent)
                        }
                        override fun onDialogCancelPressed() {}
                        override fun getInputData(input: CharSequence) {}
                        override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                    })
                } else {
                    // Asks again with code 9. If the user allows but location services are off, a
                    // settings alert follows.
                    AskPermission(Constants.locationPermissionsRequired, 9, this, true, getString(R.string.need_multiple_permissions), resources.getString(R.string.needs_location_permission), object : IDialogPermissionListener {
                        override fun onDialogAllowPressed() {
                            if (!Utils.isLocationEnabled(this@BaseDashboardActivity)) {
                                Utils.showSettingsAlert(this@BaseDashboardActivity)
                            }
                        }
                        override fun onDialogDenyPressed() {}
                    })
                }
            }
        }
    }

    /**
     * On the add-card screen, back first closes an open field list, then warns about editing or
     * unsaved changes, and only a clean screen goes back through super. Every other screen is
     * handled by handleBackStack.
     */
    override fun onBackPressed() {
        Constants.cardActionEnum = AddCardEnum.NONE
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Timber.tag(logTag).d("currentFragment $currentFragment")
        when (currentFragment) {
            is AddCardFieldsFragment -> {
                if (currentFragment.isEditing() && currentFragment.isFieldListOpen()) {
                    currentFragment.setFieldListOpen(false)
                    currentFragment.closeFieldList()
                } else if (currentFragment.isEditing() || currentFragment.hasUnsavedChanges()) {
                    UtilsNew.showUnsavedChangesDialog(supportFragmentManager, currentFragment, this, dialogViewModel)
                } else {
                    super.onBackPressed()
                }
            }
            else -> handleBackStack(this)
        }
    }

    /**
     * Back handler for the OnBackPressedCallback registered in setupScreen. It matches
     * onBackPressed except that a clean add-card screen pops the back stack directly.
     */
    private fun handleBackPress() {
        Constants.cardActionEnum = AddCardEnum.NONE
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Timber.tag(logTag).d("currentFragment $currentFragment")
        when (currentFragment) {
            is AddCardFieldsFragment -> {
                if (currentFragment.isEditing() && currentFragment.isFieldListOpen()) {
                    currentFragment.setFieldListOpen(false)
                    currentFragment.closeFieldList()
                } else if (currentFragment.isEditing() || currentFragment.hasUnsavedChanges()) {
                    UtilsNew.showUnsavedChangesDialog(supportFragmentManager, currentFragment, this, dialogViewModel)
                } else {
                    supportFragmentManager.popBackStack()
                }
            }
            else -> handleBackStack(this)
        }
    }

    // --- ViewModel ---
    private fun getDashboardViewModel(): DashboardViewModel = viewModel

    /**
     * Runs on the dialog view model's cancel event. It only logs, so cancelling the
     * unsaved-changes dialog leaves the screen unchanged.
     */
    private fun handleNegativeButtonClick() {
        Timber.tag(logTag).d("handleNegativeButtonClick")
    }

    private fun navigateBackInStack() {
        try {
            val fm = supportFragmentManager
            val backStackCount = fm.backStackEntryCount
            // Entry names are compared with simple class names, so only entries added under those
            // names count as card issuing screens. Example: [Search, CardReviewFragment] pops back
            // to Search, while [Search, ProfileFragment] clears both entries.
            if (backStackCount >= 2) {
                val current = fm.getBackStackEntryAt(backStackCount - 1)
                val previous = fm.getBackStackEntryAt(backStackCount - 2)
                val currentName = current.name ?: ""
                val previousName = previous.name ?: ""
                Timber.d("Current: ${current.name}, Previous: $previousName")
                // Only the card issuing screens step back one entry; others return to the root
                if (currentName != CardIssuanceFragment::class.java.simpleName
                    && currentName != CardReviewFragment::class.java.simpleName
                    && currentName != CardConfirmFragment::class.java.simpleName
                ) {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    return
                }
                fm.popBackStack()
                return
            }
            if (backStackCount == 1) {
                fm.popBackStack()
                return
            }
            Timber.d("No fragments in back stack")
        } catch (e: Exception) {
            Timber.tag(logTag).e(e, "Error handling back stack")
        }
    }

    // --- Backpress/back stack logic ---
    private fun handleBackStack(context: Context) {
        try {
            // Clears SHOW_PASS_LOCK and hides the keyboard on every press, including one that is
            // then ignored because an exit is already under way.
            Constants.SHOW_PASS_LOCK = false
            Utils.hideSoftKeyboard(context)
            if (isExitInProgress) return
            val fm = supportFragmentManager
            if (fm.fragments.isEmpty()) {
                // A second back press within two seconds closes the app
                if (isExitPending) {
                    // Before exiting, the region selection and refresh flag are cleared and the
                    // theme panel is marked closed. finishAffinity runs 600 ms later, and
                    // isExitInProgress makes presses in that gap do nothing.
                    prefs.remove(this, "CURRENT_REGION")
                    prefs.putBoolean(this, "IS_REFRESH", false)
                    SettingsFragment.isThemeSettingsOpen = false
                    isExitInProgress = true
                    Handler().postDelayed({ finishAffinity() }, 600)
                    return
                } else {
                    // Example: presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms show
                    // the hint twice, because the first window had already been reset.
                    isExitPending = true
                    Utils.showMessage(context.getString(R.string.press_back_again_to_exit), context, false)
                    Handler().postDelayed({ isExitPending = false }, 2000)
                }
            } else if (isBackHandling) {
                isExitPending = false
                fm.popBackStack()
                prefs.remove(this, "CURRENT_REGION")
                prefs.putBoolean(this, "IS_REFRESH", false)
                SettingsFragment.isThemeSettingsOpen = false
            } else {
                isBackHandling = true
                val currentFragment = fm.findFragmentById(R.id.fragment_container)
                when (currentFragment) {
                    is RegionLoginFragment -> {
                        // With one entry left in the fragment's own navigation stack, the
                        // organisation listener hears a failure and the screen closes: to
                        // WelcomeAddIdCard when no dashboard has succeeded, otherwise by a pop. A
                        // deeper stack steps back inside the fragment.
                        if (currentFragment.getNavigationStack() != null && !currentFragment.getNavigationStack()
                                .empty()
                        ) {
                            if (currentFragment.getNavigationStack().size == 1) {
                                currentFragment.getOrganisationListener()?.onFailure()
                                if (prefs.getSecureString(this, "SUCCESS_DASHBOARD")
                                        .isNullOrEmpty()
                                ) {
                                    finishAffinity()
                                    Utils.openWelcomeIdCardActivity(
                                        this,
                                        WelcomeAddIdCard::class.java
                                    )
                                } else {
                                    prefs.putString(this, "CURRENT_REGION", "")
                                    fm.popBackStack()
                                }
                            } else {
                                Timber.tag(logTag).d("currentFragment.onBack()")
                                currentFragment.navigateBack()
                            }
                        } else if (prefs.getSecureString(this, "SUCCESS_DASHBOARD")
                                .isNullOrEmpty()
                        ) {
                            finishAffinity()
                            Utils.openWelcomeIdCardActivity(this, WelcomeAddIdCard::class.java)
                        } else {
                            prefs.putString(this, "CURRENT_REGION", "")
                            currentFragment.getOrganisationListener()?.onFailure()
                            fm.popBackStack()
                        }
                    }

                    is SettingsFragment -> {
                        Timber.tag(logTag).d("currentFragment is SettingsFragment")
                        val settingsLayout = findViewById<LinearLayout>(R.id.settings_layout)
                        val appThemeLayout = findViewById<LinearLayout>(R.id.app_theme_layout)
                        val enhancementLayout = findViewById<LinearLayout>(R.id.enhancement_layout)
                        val appInfoLayout = findViewById<LinearLayout>(R.id.app_info_layout)
                        val progressLayout = findViewById<RelativeLayout>(R.id.progress_layout)
                        val actionBarTitle = supportActionBar!!.title.toString()
                        // The action bar title shows which settings panel is open. Each inner
                        // panel returns to the app settings list by swapping layout visibility and
                        // restoring the bold title, and the app theme panel is handed back to the
                        // fragment. Only the else branch pops the fragment.
                        when {
                            actionBarTitle.equals(resources.getString(R.string.settings_options), true) -> {
                                settingsLayout.visibility = View.GONE
                                appInfoLayout.visibility = View.VISIBLE
                                val spannableTitle = SpannableString(getString(R.string.app_settings))
                                spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, 0x21)
                                supportActionBar!!.setTitle(spannableTitle)
                                SettingsFragment.isSettingsOptionsOpen = false
                            }
                            actionBarTitle.equals(resources.getString(R.string.app_theme), true) -> {
                                currentFragment.onBackFromAppTheme()
                            }
                            actionBarTitle.equals(resources.getString(R.string.display_settings), true) -> {
                                appThemeLayout.visibility = View.GONE
                                appInfoLayout.visibility = View.VISIBLE
                                val spannableTitle = SpannableString(getString(R.string.app_settings))
                                spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, 0x21)
                                supportActionBar!!.setTitle(spannableTitle)
                                SettingsFragment.isThemeSettingsOpen = false
                                prefs.putBoolean(this, "IS_REFRESH", false)
                            }
                            actionBarTitle.equals(resources.getString(R.string.enhancements), true) -> {
                                enhancementLayout.visibility = View.GONE
                                appInfoLayout.visibility = View.VISIBLE
                                val spannableTitle = SpannableString(getString(R.string.app_settings))
                                spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, 0x21)
                                supportActionBar!!.setTitle(spannableTitle)
                                SettingsFragment.isEnhancementOpen = false
                            }
                            else -> {
                                // Outside any panel the region is removed. A filtered session is
                                // unfiltered on the way out, and the app settings title also
                                // disarms the exit hint. All three cases pop.
                                prefs.remove(this, "CURRENT_REGION")
                                if (SessionState.getInstance()!!.isFiltered()) {
                                    SessionState.getInstance()!!.setFiltered(false)
                                    fm.popBackStack()
                                } else if (actionBarTitle.equals(resources.getString(R.string.app_settings), true)) {
                                    isExitPending = false
                                    fm.popBackStack()
                                } else {
                                    fm.popBackStack()
                                }
                            }
                        }
                    }

                    is ProfileFragment -> {
                        // With OPEN_DASHBOARD pending, showLoadingView handles the press. After an
                        // upload the profile is popped and the dashboard re-synced. Otherwise the
                        // title decides between leaving edit mode and popping.
                        if (Constants.actionEnum == ActionEnum.OPEN_DASHBOARD) {
                            Timber.tag(logTag).d("currentFragment is ProfileFragment: callSyncApiOnDashboard0")
                            showLoadingView(currentFragment)
                        } else if (SessionState.getInstance()!!.isUploaded()) {
                            SessionState.getInstance()?.setUploaded(false)
                            fm.popBackStack()
                            Timber.tag(logTag).d("currentFragment is ProfileFragment: callSyncApiOnDashboard")
                            callSyncApiOnDashboard()
                        } else {
                            val actionBarTitle = supportActionBar!!.title.toString()
                            if (actionBarTitle.equals(resources.getString(R.string.edit_profile), true)) {
                                // Leaving edit mode brings back the scroll view and the edit
                                // action, if the menu exists, and hides the details layout, all
                                // without popping.
                                val profileDetailsLayout = findViewById<LinearLayout>(R.id.profile_details_layout)
                                findViewById<ScrollView>(R.id.profile_scroll_view).visibility = View.VISIBLE
                                if (currentFragment.optionsMenu != null) {
                                    currentFragment.optionsMenu!!
                                        .findItem(R.id.action_edit).isVisible = true
                                }
                                profileDetailsLayout.visibility = View.GONE
                                supportActionBar!!.setTitle(resources.getString(R.string.my_profile))
                            } else {
                                fm.popBackStack()
                            }
                        }
                    }

                    is VerifyEmailChangeFragment -> {
                        if (fm.backStackEntryCount == 3) fm.popBackStack()
                        else fm.popBackStack()
                    }

                    is RegionListFragment -> {
                        // Pops and restores the bold More title that the list replaced.
                        fm.popBackStack()
                        val title = SpannableString(getString(R.string.more))
                        title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, 0x21)
                        supportActionBar!!.setTitle(title)
                    }

                    is OrganizationResultFragment -> {
                        // An open overlay is closed first and the region removed. A screen opened
                        // from an institute link with no earlier dashboard ends the activity.
                        // Otherwise it pops, and when that was the last entry the dashboard is
                        // re-synced. Example: one entry pops and syncs, three entries pop only.
                        if (currentFragment.getOverlayLayout()!!.visibility == View.VISIBLE) {
                            prefs.remove(this, "CURRENT_REGION")
                            currentFragment.getOverlayLayout()!!.visibility = View.GONE
                        } else if (isLockCheckPending && Utils.isNull(prefs.getSecureString(this, "SUCCESS_DASHBOARD"))) {
                            finish()
                        } else if (fm.backStackEntryCount >= 2) {
                            fm.popBackStack()
                        } else {
                            fm.popBackStack()
                            Timber.tag(logTag).d("currentFragment is OrganizationResultFragment: callSyncApiOnDashboard")
                            callSyncApiOnDashboard()
                        }
                    }

                    is RegionDetailFragment -> {
                        // Applies the same region, theme and refresh cleanup as the exit path,
                        // then pops. Its own catch logs a failure without leaving the when.
                        try {
                            prefs.remove(this, "CURRENT_REGION")
                            SettingsFragment.isThemeSettingsOpen = false
                            prefs.putBoolean(this, "IS_REFRESH", false)
                            fm.popBackStack()
                        } catch (e: Exception) {
                            Timber.e(e, "Error occurred while handling back press")
                        }
                    }

                    is CardIssuanceFragment -> {
                        // When the entry below is CardIssueFragment, matched by TAG ignoring case,
                        // back marks the lock as opened, gates the session and relaunches the
                        // dashboard instead of returning to the issue screen.
                        if (fm.backStackEntryCount >= 2 &&
                            fm.getBackStackEntryAt(fm.backStackEntryCount - 2).name.equals(CardIssueFragment.TAG, true)
                        ) {
                            Constants.IS_LOCK_OPENED = true
                            SessionState.getInstance()?.setGated(true)
                            UtilsNew.launchDashboard(this)
                        } else {
                            fm.popBackStack()
                        }
                    }

                    is AddCardFieldsFragment -> {
                        // Same test as for CardIssuanceFragment, but a match only sets the
                        // lock-opened and gated flags and does not navigate.
                        if (fm.backStackEntryCount >= 2 &&
                            fm.getBackStackEntryAt(fm.backStackEntryCount - 2).name.equals(CardIssueFragment.TAG, true)
                        ) {
                            Constants.IS_LOCK_OPENED = true
                            SessionState.getInstance()?.setGated(true)
                        } else {
                            fm.popBackStack()
                        }
                    }

                    is SearchDirectoryFragment -> {
                        // An open filter is hidden first. With no earlier dashboard the user goes
                        // to WelcomeAddIdCard, otherwise the screen pops.
                        if (currentFragment.isFilterVisible()) {
                            currentFragment.hideFilter(true)
                        } else if (prefs.getSecureString(this, "SUCCESS_DASHBOARD").isNullOrEmpty()) {
                            Utils.openWelcomeIdCardActivity(this, WelcomeAddIdCard::class.java)
                        } else {
                            fm.popBackStack()
                        }
                    }

                    is PushNotificationFragment -> {
                        // Goes to the dashboard through UtilsNew.callDashboard without popping,
                        // then syncs; the notification screen below pops before its sync.
                        UtilsNew.callDashboard(prefs, this, false)
                        callSyncApi()
                    }

                    is NotificationFragment -> {
                        fm.popBackStack()
                        callSyncApi()
                    }

                    is InvitationFragment -> {
                        // Clears IS_FROM_DEEP_LINK_FOR_LOCK before popping, as the
                        // LanleRiaFragment branch also does.
                        prefs.putBoolean(this, "IS_FROM_DEEP_LINK_FOR_LOCK", false)
                        fm.popBackStack()
                    }

                    is AboutFragment -> {
                        val title = SpannableString(getString(R.string.more))
                        title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, 0x21)
                        supportActionBar!!.setTitle(title)
                        fm.popBackStack()
                    }

                    is InfoWebViewFragment -> {
                        // When the web view is showing, back hides it and clears the static flag
                        // but keeps the fragment. The next press restores the More title and pops.
                        if (InfoWebViewFragment.isWebViewActive) {
                            currentFragment.view?.findViewById<WebView>(R.id.web_view)?.visibility = View.GONE
                            InfoWebViewFragment.isWebViewActive = false
                        } else {
                            val title = SpannableString(getString(R.string.more))
                            title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, 0x21)
                            supportActionBar!!.setTitle(title)
                            fm.popBackStack()
                        }
                    }

                    is LanleRiaFragment -> {
                        prefs.putBoolean(this, "IS_FROM_DEEP_LINK_FOR_LOCK", false)
                        fm.popBackStack()
                    }

                    else -> fm.popBackStack()
                }
            }
            // Ends the debounce window 500 ms after this press, so the next press takes the
            // per-screen branch again.
            Handler().postDelayed({ isBackHandling = false }, 500)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    // --- DeepLink/Intent/Widgets logic ---
    private fun handleDeepLink() {
        // URI intents are tested in order: sso host, full text containing otp, full text
        // containing self, the dashboard123 host (no action), then any path other than /view. The
        // first match wins. Example: an sso link never reaches the otp test, even when its query
        // contains otp. Intents without data fall through to the widget extras.
        val deepLinkUri = intent.data
        if (deepLinkUri != null) {
            val host = intent.data!!.host?.lowercase(Locale.getDefault())
            val path = deepLinkUri.path!!.lowercase(Locale.getDefault())
            Timber.tag(logTag).d("callDeepLinkingAndWidgetsIntent: $host")
            Timber.tag(logTag).d("callDeepLinkingAndWidgetsIntent: $path")
            Timber.tag(logTag).d("callDeepLinkingAndWidgetsIntent: $deepLinkUri")
            when {
                // Every sso path needs a token. /create-card opens the deep-link screen.
                // /card/activate passes the token to handleSsoToken with isFromOrganization true.
                // /sign-in passes it with false only when no dashboard exists yet and the session
                // is queued; otherwise it opens the deep-link screen.
                host != null && host.equals("sso", true) -> {
                    if (!Utils.isNull(Utils.getDeepLinkingDataFromUri(this, "token"))) {
                        if (path.equals("/create-card", true)) {
                            Timber.tag(CardIssueFragment.TAG).d("sso-create-card")
                            navigateToDashboard()
                        } else if (path.equals("/card/activate", true) && Utils.getDeepLinkingDataFromUri(this, "token") != null) {
                            Timber.tag(CardIssueFragment.TAG).d("sso-card-activate")
                            isSyncPending = true
                            val token: String = Utils.getDeepLinkingDataFromUri(this, "token")
                            handleSsoToken(token, true)
                        } else if (path.equals("/sign-in", true)) {
                            Timber.tag(CardIssueFragment.TAG).d("sso-sign-in")
                            isSyncPending = true
                            if (prefs.getSecureString(this, "SUCCESS_DASHBOARD").isEmpty()) {
                                if (SessionState.getInstance()!!.isQueued()) {
                                    SessionState.getInstance()?.setQueued(false)
                                    val token: String = Utils.getDeepLinkingDataFromUri(this, "token")
                                    handleSsoToken(token, false)
                                } else {
                                    navigateToDashboard()
                                }
                            } else {
                                navigateToDashboard()
                            }
                        }
                    }
                }
                // intent.data.toString() is the whole URI, so otp or self anywhere in it,
                // including the host or the query, selects these branches.
                intent.data.toString().contains("otp") -> {
                    if (!Utils.isNull(Utils.getDeepLinkingDataFromUri(this, "otp"))) {
                        Handler().postDelayed({ showOtpScreen() }, 100)
                    }
                }
                intent.data.toString().contains("self") -> {
                    Handler().postDelayed({ showSelfScreen() }, 100)
                }
                host != null && host.equals("dashboard123", true) -> {
                }
                // Any path other than /view, ignoring case, lands here. Unless the session is
                // locked, every attached fragment is first removed, each in its own commit.
                !intent.data!!.path.equals("/view", true) -> {
                    if (!SessionState.getInstance()!!.isLocked()) {
                        for (frag in supportFragmentManager.fragments) {
                            if (frag != null) supportFragmentManager.beginTransaction().remove(frag).commit()
                        }
                    }
                    // /institute or /institutes reads the HASH_MAP_KEY map, and when
                    // INSTITUTE_VALUE is present the organisation results open 100 ms later.
                    if (intent.data!!.path!!.equals("/institute", true) || intent.data!!.path.equals("/institutes", true)) {
                        readInstituteExtras()
                        if (instituteValue != null) {
                            Handler().postDelayed({ showInstituteFragment(this) }, 100)
                        }
                    } else {
                        // A cid loads the stored rows for that card id. When any exist, the list
                        // is rebuilt from the region's card JSON and its first element opens in
                        // AddCardFieldsFragment. If no stored card matches, that element is the
                        // blank Card that loadMatchingCards appends.
                        if (!Utils.isNull(Utils.getDeepLinkingDataFromUri(this, "cid"))) {
                            val cardId: String = Utils.getDeepLinkingDataFromUri(this, "cid")
                            loadCardsByCardId(cardId)
                            if (cardList.size != 0) {
                                cardList = loadMatchingCards(databaseHelper!!, cardList)
                                val card = cardList[0]
                                Utils.setIssueCardResponseFragment(
                                    AddCardFieldsFragment(),
                                    this,
                                    logTag,
                                    Bundle(),
                                    0,
                                    null,
                                    null,
                                    card,
                                    card.apiToken,
                                    false,
                                    card.cardName,
                                    true
                                )
                            }
                        } else if (Utils.getDeepLinkingDataFromUri(this, "token") == null &&
                            Utils.getDeepLinkingDataFromUri(this, "ctid") != null &&
                            Utils.getDeepLinkingDataFromUri(this, "iid") != null
                        ) {
                            navigateToDashboard()
                        } else if (JwtKeyUtils.isJwtExpired(Utils.getDeepLinkingDataFromUri(this, "token"))) {
                            Utils.showMessage(resources.getString(R.string.link_expired), this, true)
                            if (prefs.getSecureString(this, "SUCCESS_DASHBOARD").isNullOrEmpty()) {
                                Utils.startActivityFinishAfterLogout(this, WelcomeAddIdCard::class.java)
                            } else {
                                Utils.removeAllFragments(supportFragmentManager)
                            }
                        } else {
                            var sourceName: String? = null
                            try {
                                // The token's email claim, lower-cased with the root locale so the
                                // match does not depend on device language, decides the rest. An
                                // email already authenticated here goes straight to the dashboard
                                // as the source name.
                                sourceName = JwtKeyUtils.getJwtClaim(
                                    Utils.getDeepLinkingDataFromUri(this, "token"), "email"
                                )?.lowercase(Locale.ROOT)
                                if (UtilsNew.getAuthenticatedEmails(this, prefs).contains(sourceName)) {
                                    SessionState.getInstance()?.setSourceName(sourceName.toString())
                                    navigateToDashboard()
                                    return
                                }
                                jwtType = ""
                                try {
                                    jwtType = JwtKeyUtils.getJwtClaim(
                                        Utils.getDeepLinkingDataFromUri(this, "token"), "jwt_type"
                                    )!!
                                } catch (e2: Exception) {
                                    e2.localizedMessage
                                }
                                // A stored draft error with code GE041 is shown once, using the
                                // message from the assets error table. Both draft keys are then
                                // blanked and all fragments removed, which ends the link.
                                if (prefs.getSecureString(this, "ERROR_MESSAGE_CODE_DRAFT").equals("GE041", true)) {
                                    Utils.showMessage(
                                        ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                                            this,
                                            prefs.getSecureString(this, "ERROR_MESSAGE_CODE_DRAFT"),
                                            prefs.getSecureString(this, "ERROR_MESSAGE_DRAFT")
                                        ), this, true
                                    )
                                    prefs.putString(this, "ERROR_MESSAGE_CODE_DRAFT", "")
                                    prefs.putString(this, "ERROR_MESSAGE_DRAFT", "")
                                    Utils.removeAllFragments(supportFragmentManager)
                                    return
                                }
                                // With no dashboard yet, a token without email continues only as
                                // INVITE-ONLY, through the region dialog, or PUBLIC, to the
                                // dashboard; any other type returns with no change. A token with
                                // an email goes to the dashboard.
                                if (prefs.getSecureString(this, "SUCCESS_DASHBOARD").isEmpty()) {
                                    if (sourceName == null || sourceName.toString().isEmpty()) {
                                        if (jwtType.equals("INVITE-ONLY", true)) {
                                            regionAbbr = JwtKeyUtils.getJwtClaim(
                                                Utils.getDeepLinkingDataFromUri(this, "token"), "region"
                                            ).toString()
                                            // The dialog names the region by looking regionAbbr up
                                            // in the database. Both buttons focus the session and
                                            // open RegionLoginFragment with REGION set, so OK and
                                            // cancel lead to the same screen.
                                            val name = databaseHelper!!.getRegion(regionAbbr).name!!
                                            DialogBox(
                                                this,
                                                resources.getString(R.string.warning),
                                                resources.getString(R.string.invite_only_region_message, name),
                                                resources.getString(R.string.ok),
                                                object : IDialogBoxListener {
                                                    override fun onDialogOkPressed() {
                                                        SessionState.getInstance()!!.setFocused(true)
                                                        val args = Bundle()
                                                        args.putString("REGION", regionAbbr)
                                                        Utils.setFragment(
                                                            this@BaseDashboardActivity,
                                                            RegionLoginFragment(this@BaseDashboardActivity),
                                                            RegionLoginFragment.TAG,
                                                            args,
                                                            false,
                                                            null
                                                        )
                                                    }
                                                    override fun onDialogCancelPressed() {
                                                        SessionState.getInstance()!!.setFocused(true)
                                                        val args = Bundle()
                                                        args.putString("REGION", regionAbbr)
                                                        Utils.setFragment(
                                                            this@BaseDashboardActivity,
                                                            RegionLoginFragment(this@BaseDashboardActivity),
                                                            RegionLoginFragment.TAG,
                                                            args,
                                                            false,
                                                            null
                                                        )
                                                    }
                                                    override fun getInputData(input: CharSequence) {}
                                                    override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                                                }
                                            )
                                            return
                                        }
                                        if (jwtType.equals("PUBLIC", true)) {
                                            SessionState.getInstance()?.setSourceName(sourceName.toString())
                                            navigateToDashboard()
                                        }
                                        return
                                    }
                                    SessionState.getInstance()?.setSourceName(sourceName.toString())
                                    navigateToDashboard()
                                    return
                                }
                            } catch (e3: Exception) {
                                Timber.d(e3)
                                navigateToDashboard()
                                return
                            }
                            // Reached only when a dashboard already exists, GE041 is not pending
                            // and the email is not authenticated here. If the region claim fails
                            // to read, regionAbbr keeps its previous value.
                            try {
                                regionAbbr = JwtKeyUtils.getJwtClaim(
                                    Utils.getDeepLinkingDataFromUri(this, "token"), "region"
                                ).toString()
                            } catch (e: Exception) {
                            }
                            try {
                                // A token region outside the logged-in region list goes to the
                                // dashboard with no prompt. Inside the list, a non-empty email
                                // asks before switching account, and Proceed sets it as the source
                                // name. Example: an unknown region opens directly, while a listed
                                // region with an email shows the dialog.
                                if (regionAbbr != "") {
                                    val allLoginRegionAbbr = databaseHelper!!.allLoginRegionAbbr!!
                                    if (!allLoginRegionAbbr.contains(regionAbbr)) {
                                        SessionState.getInstance()?.setSourceName(sourceName.toString())
                                        navigateToDashboard()
                                        return
                                    }
                                }
                                if (sourceName != null && sourceName.toString().length > 0 && !Utils.isNull(sourceName)) {
                                    SessionState.getInstance()?.setAccountSwitchConfirmed(false)
                                    val title = resources.getString(R.string.warning)
                                    val message = resources.getString(R.string.switch_account_message, sourceName)
                                    val proceed = resources.getString(R.string.proceed)
                                    val cancel = resources.getString(R.string.cancel)
                                    DialogBox(this, title, message, proceed, cancel, object : IDialogBoxListener {
                                        override fun onDialogOkPressed() {
                                            SessionState.getInstance()?.setSourceName(sourceName.toString())
                                            navigateToDashboard()
                                        }
                                        override fun onDialogCancelPressed() {}
                                        override fun getInputData(input: CharSequence) {}
                                        override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                                    })
                                    return
                                }
                                SessionState.getInstance()?.setSourceName(sourceName.toString())
                                navigateToDashboard()
                            } catch (e4: Exception) {
                                Timber.d(e4)
                                navigateToDashboard()
                            }
                        }
                    }
                }
            }
        } else if (intent.extras != null) {
            val extras = intent.extras!!
            val fromWidgets = extras.getString("FROM_WIDGETS_PENDING_INTENT")
            val isCardView = extras.getBoolean("FROM_WIDGETS_PENDING_INTENT_CARD_VIEW")
            // A FROM_WIDGETS_PENDING_INTENT value other than FROM_WIDGETS is ignored. The
            // card-view flag is checked only when no widget source is present.
            if (fromWidgets != null) {
                if (fromWidgets.equals("FROM_WIDGETS", true)) {
                    if ("id123".equals("id123", true)) {
                        prepareFragmentTransition()
                        Utils.callFragmentWithoutBundle(SearchDirectoryFragment(), this, "Search Directory")
                    } else {
                        if (prefs.getSecureString(this, "SUCCESS_DASHBOARD").isNullOrEmpty()) {
                            Utils.openWelcomeIdCardActivity(this, WelcomeAddIdCard::class.java)
                        } else {
                            Utils.openWelcomeIdCardActivity(this, DashboardNativeActivity::class.java)
                        }
                    }
                }
            } else if (isCardView) {
                lifecycleScope.launch(Dispatchers.IO) {
                    val instance = DatabaseHelperDashBoardInfo.getInstance(applicationContext)
                    // This local list shadows the cardList field, which stays untouched. Card rows
                    // are read only when the stored JSON for DEFAULT_REGION is non-empty;
                    // otherwise, or on failure, loadCardsData gets an empty list on the main
                    // thread.
                    var cardList = ArrayList<Card>()
                    val cardJsonInfoData = instance.getCardJsonInfoData(prefs.getSecureString(this@BaseDashboardActivity, "DEFAULT_REGION"))
                    if (cardJsonInfoData != null && cardJsonInfoData.length() > 0) {
                        try {
                            cardList = UtilsNew.getCardFieldsData(this@BaseDashboardActivity, instance, cardList, prefs)
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to get card fields data")
                        }
                    }
                    withContext(Dispatchers.Main) {
                        loadCardsData(prefs, cardList)
                    }
                }
            } else {
                // Extras with neither a widget source nor the card-view flag show the invalid
                // SSO-state dialog.
                Utils.showDialogBoxWhenSSOStateInvalid(this, prefs)
            }
        }
    }

    // --- SSO/DeepLink helpers ---
    private fun handleSsoToken(token: String, isFromOrganization: Boolean) {
        // A queued session clears its queue flag, sets rotated and closes this activity without
        // using the token. Otherwise the subclass checks whether the card exists, using the token.
        if (SessionState.getInstance()!!.isQueued()) {
            Timber.tag(CardIssueFragment.TAG).d("postIssueCardCheckCardExist: isFromOrganization")
            SessionState.getInstance()!!.setQueued(false)
            SessionState.getInstance()!!.setRotated(true)
            finish()
        } else {
            Timber.tag(CardIssueFragment.TAG).d("postIssueCardCheckCardExist: isFromOrganization false")
            checkCardExist(true, token, isFromOrganization)
        }
    }

    // --- Fragment and UI helpers ---
    private fun navigateToDashboard() {
        // A pending theme change is consumed instead of navigating, so the first call after a
        // theme switch only resets both action enums. Otherwise the extras are read unless the
        // activity is destroyed, and CardIssueFragment is posted 50 ms later.
        if (Constants.actionEnum == ActionEnum.THEME_CHANGE) {
            Constants.actionEnum = ActionEnum.NONE
            Constants.cardActionEnum = AddCardEnum.NONE
        } else {
            // Passes a non-null Bundle, so readIntentExtras reads whenever the intent has both
            // data and extras.
            if (!isDestroyed) readIntentExtras(Bundle())
            Handler().postDelayed({ showDeepLinkFragment(this) }, 50)
        }
    }

    private fun showDeepLinkFragment(activity: BaseDashboardActivity) {
        // Setting isLockCheckPending lets an unlock or a passcode result of -1 run
        // navigateToDashboard again. The organisation read from the extras is handed to
        // CardIssueFragment.
        activity.isLockCheckPending = true
        activity.prepareFragmentTransition()
        Constants.IS_LOCK_OPENED = false
        Utils.setDeepLinkNavigationFragment(CardIssueFragment(), activity, activity.organization, Bundle())
    }

    private fun showInstituteFragment(activity: BaseDashboardActivity) {
        // instituteValue!! holds because handleDeepLink posts this only after checking the field
        // is non-null. The parameter map is rebuilt from the fields that readInstituteExtras
        // filled.
        activity.isLockCheckPending = true
        activity.prepareFragmentTransition()
        Utils.callFragmentWithHashMapPassData(
            OrganizationResultFragment(),
            activity,
            OrganizationResultFragment.TAG,
            Bundle(),
            activity.buildInstituteParams(
                activity.instituteValue!!,
                activity.instituteName,
                activity.organisationName,
                activity.countryCode,
                activity.zipCode,
                activity.radius,
                activity.organisationModel
            ),
            true
        )
    }

    private fun onAppLockResult(result: ActivityResult) {
        // Result -1 from the passcode screen unlocks as onUnlock does and resumes a waiting deep
        // link. Result 0 finishes the activity. Any other code changes nothing.
        when (result.resultCode) {
            -1 -> {
                Constants.appLocked = false
                Constants.isLocked = false
                if (isLockCheckPending) {
                    isLockCheckPending = false
                    navigateToDashboard()
                }
            }
            0 -> finish()
        }
    }

    private fun loadCardsByCardId(cardId: String) {
        // Replaces the field with the list the database returns for that id; handleDeepLink checks
        // its size before using it.
        cardList = databaseHelper!!.getCardInfoDataFromCardId(cardId)
    }

    private fun loadMatchingCards(
        dbHelper: DatabaseHelperDashBoardInfo,
        cards: ArrayList<Card>
    ): ArrayList<Card> {
        // Keeps stored cards whose cardId equals the first input card's id, ignoring case, then
        // removes duplicates by exact cardId through a TreeSet, which also sorts them. It refills
        // the same list and appends a blank Card. cards must be non-empty. On any exception the
        // input list is returned unchanged. Example: id "ab" with stored ab, AB, cd gives [AB, ab,
        // blank].
        return try {
            val cardJsonInfoData = dbHelper.getCardJsonInfoData(prefs.getSecureString(this, "DEFAULT_REGION"))
            val fetchedList = Gson().fromJson<ArrayList<Card>>(
                cardJsonInfoData.toString(),
                object : TypeToken<ArrayList<Card>>() {}.type
            ) as ArrayList<Card>
            val matchingCards = ArrayList<Card>()
            for (card in fetchedList) {
                if (cards[0].cardId.equals(card.cardId, true)) {
                    matchingCards.add(card)
                }
            }
            val uniqueCards = TreeSet<Card>(Comparator { first, second -> compareValues(first.cardId, second.cardId) })
            uniqueCards.addAll(matchingCards)
            cards.clear()
            cards.addAll(uniqueCards)
            cards.add(Card())
            cards
        } catch (e: Exception) {
            Timber.e(e, "Error while retrieving card fields data")
            cards
        }
    }

    private fun navigateToNativeDashboard() {
        // Marks the next pause as in-app so onPause does not lock, clears the Google sign-in flag,
        // closes every activity in the task and starts DashboardNativeActivity.
        Constants.cardActionEnum = AddCardEnum.NONE
        Constants.isFromWithinApp = true
        Constants.isGoogleLoginClicked = false
        finishAffinity()
        startActivity(Intent(this, DashboardNativeActivity::class.java))
    }

    // Intent/extras helpers
    private fun readIntentExtras(bundle: Bundle?) {
        // Reads only when the intent has both data and extras and the bundle is non-null; the
        // bundle's contents are not read. DataHolder.organization is cleared after every read, so
        // that fallback serves one read at most.
        if (intent.data != null && bundle != null && intent.extras != null) {
            val extras = intent.extras!!
            cardName = extras.getString("CARD_NAME").toString()
            selectDataPosition = extras.getString("SELECT_DATA_POSITION").toString()
            organization = extras.getParcelable<Organization>("ORGANIZATION_MODEL")
                ?: DataHolder.organization
            DataHolder.organization = null
            imagePath = extras.getString("IMAGE_PATH").toString()
            fromPic = extras.getString("FROM_PIC").toString()
        }
    }

    private fun readInstituteExtras() {
        // Missing keys leave each field null, except organisationModel, which keeps its earlier
        // value when ORGANISATION_MODEL is absent.
        val params = getExtrasMap()
        instituteValue = params["INSTITUTE_VALUE"]?.toString()
        instituteName = params["institute_name"]?.toString()
        organisationName = params["ORGANISATION_NAME"]?.toString()
        countryCode = params["ORGANISATION_COUNTRY_CODE"]?.toString()
        zipCode = params["ORGANISATION_ZIP_CODE"]?.toString()
        radius = params["ORGANISATION_RADIUS"]?.toString()
        userCountryShortName = params["USER_COUNTRY_SHORT_NAME"]?.toString()
        phoneCountryShortName = params["PHONE_COUNTRY_SHORT_NAME"]?.toString()
        if (params.containsKey("ORGANISATION_MODEL")) {
            organisationModel = params["ORGANISATION_MODEL"]?.toString()
        }
    }

    private fun buildInstituteParams(
        instituteValue: String,
        instituteName: String?,
        organisationName: String?,
        countryCode: String?,
        zipCode: String?,
        radius: String?,
        organisationModel: String?
    ): HashMap<String, String?> {
        // Latitude and longitude are always sent as empty strings. The two country short names
        // come from the fields, not from parameters.
        val params = HashMap<String, String?>()
        params["INSTITUTE_VALUE"] = instituteValue
        params["institute_name"] = instituteName
        params["ORGANISATION_NAME"] = organisationName
        params["ORGANISATION_COUNTRY_CODE"] = countryCode
        params["ORGANISATION_LATITUDE"] = ""
        params["ORGANISATION_LONGITUDE"] = ""
        params["ORGANISATION_ZIP_CODE"] = zipCode
        params["ORGANISATION_RADIUS"] = radius
        params["USER_COUNTRY_SHORT_NAME"] = userCountryShortName
        params["PHONE_COUNTRY_SHORT_NAME"] = phoneCountryShortName
        params["ORGANISATION_MODEL"] = organisationModel
        return params
    }

    private fun getExtrasMap(): HashMap<String, Any?> {
        // Returns an empty map when the intent has no extras or no HASH_MAP_KEY entry.
        var map = HashMap<String, Any?>()
        val extras = intent.extras
        if (extras != null && extras.getSerializable("HASH_MAP_KEY") != null) {
            @Suppress("UNCHECKED_CAST")
            map = extras.getSerializable("HASH_MAP_KEY") as HashMap<String, Any?>
        }
        return map
    }

    // App lock
    private fun handleLockState(pinPrefs: PreferenceStore) {
        // An authentication already in progress is cancelled and the session's lock requirement
        // dropped; otherwise the set-PIN dialog appears. In both cases isFromWithinApp is cleared.
        if (authHelper.isAuthInProgress()) {
            stopAuthFlow()
            SessionState.getInstance()?.setLockRequired(false)
        } else {
            showSetPinDialog(pinPrefs)
        }
        Constants.isFromWithinApp = false
    }

    private fun stopAuthFlow() {
        authHelper.cancelAuthentication()
    }

    private fun showSetPinDialog(pinPrefs: PreferenceStore) {
        // Both buttons clear IS_PIN_NOT_SET off the main thread, which also stops onStart from
        // opening the passcode screen for an unset PIN. The negative button also sets
        // OPEN_SECURITY_SETTINGS and posts the security-settings event through postValue, which
        // works from any thread.
        val title = getString(R.string.attention)
        val message = getString(R.string.set_pin_message)
        val continueText = getString(R.string.continue_text)
        val setAppPin = getString(R.string.set_app_pin)
        DialogTwoButton(
            this,
            title,
            message,
            continueText,
            setAppPin,
            true,
            1,
            R.drawable.ic_lock,
            object : DialogTwoButtonClickListener {
                override fun onPositiveClicked() {
                    lifecycleScope.launch(Dispatchers.IO) {
                        pinPrefs.putBoolean(applicationContext, "IS_PIN_NOT_SET", false)
                    }
                }

                override fun onNegativeClicked() {
                    lifecycleScope.launch(Dispatchers.IO) {
                        pinPrefs.putBoolean(applicationContext, "IS_PIN_NOT_SET", false)
                    }
                    Constants.actionEnum = ActionEnum.OPEN_SECURITY_SETTINGS
                    getDashboardViewModel().securitySettingsEvent.postValue(true)
                }
            }
        ).show(supportFragmentManager, null)
    }

    private fun launchPassCodeActivity() {
        // Starts PassCodeActivity through passCodeLauncher so its result reaches onAppLockResult.
        // The lock-required flag and isFromWithinApp are cleared right after the launch, before
        // any result arrives.
        val intent = Intent(applicationContext, PassCodeActivity::class.java)
        passCodeLauncher.launch(intent)
        SessionState.getInstance()?.setLockRequired(false)
        Constants.isFromWithinApp = false
    }

    /**
     * Handles a back press on ProfileFragment while OPEN_DASHBOARD is pending, repeating the
     * title-based settings panel handling of handleBackStack. The difference is that leaving the
     * app settings list after a Google sign-in opens the native dashboard instead of popping. The
     * fragment is used only in the app theme case, and only when it is a SettingsFragment.
     */
    private fun showLoadingView(fragment: Fragment) {
        val settingsLayout = findViewById<LinearLayout>(R.id.settings_layout)
        val appThemeLayout = findViewById<LinearLayout>(R.id.app_theme_layout)
        val enhancementLayout = findViewById<LinearLayout>(R.id.enhancement_layout)
        val appInfoLayout = findViewById<LinearLayout>(R.id.app_info_layout)
        val progressLayout = findViewById<RelativeLayout>(R.id.progress_layout)
        val actionBarTitle = supportActionBar?.title?.toString() ?: ""
        when {
            actionBarTitle.equals(getString(R.string.settings_options), true) -> {
                settingsLayout.visibility = View.GONE
                appInfoLayout.visibility = View.VISIBLE
                setActionBarTitle(this, R.string.app_settings)
                SettingsFragment.isSettingsOptionsOpen = false
            }
            actionBarTitle.equals(getString(R.string.app_theme), true) -> {
                if (fragment is SettingsFragment) {
                    fragment.onBackFromAppTheme()
                }
            }
            actionBarTitle.equals(getString(R.string.display_settings), true) -> {
                appThemeLayout.visibility = View.GONE
                appInfoLayout.visibility = View.VISIBLE
                setActionBarTitle(this, R.string.app_settings)
                SettingsFragment.isThemeSettingsOpen = false
                prefs.putBoolean(this, "IS_REFRESH", false)
            }
            actionBarTitle.equals(getString(R.string.enhancements), true) -> {
                enhancementLayout.visibility = View.GONE
                appInfoLayout.visibility = View.VISIBLE
                setActionBarTitle(this, R.string.app_settings)
                SettingsFragment.isEnhancementOpen = false
            }
            else -> {
                prefs.remove(this, "CURRENT_REGION")
                if (SessionState.getInstance()?.isFiltered() == true) {
                    SessionState.getInstance()!!.setFiltered(false)
                    supportFragmentManager.popBackStack()
                } else if (actionBarTitle.equals(getString(R.string.app_settings), true)) {
                    isExitPending = false
                    if (Constants.isGoogleLoginClicked) {
                        navigateToNativeDashboard()
                    } else {
                        supportFragmentManager.popBackStack()
                    }
                } else {
                    supportFragmentManager.popBackStack()
                }
            }
        }
    }

    private fun setActionBarTitle(activity: BaseDashboardActivity, strId: Int) {
        // Sets a bold title, and does nothing when there is no support action bar.
        val title = SpannableString(activity.getString(strId))
        title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, 0x21)
        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(title)
        }
    }

    /**
     * OK sets the source name and runs navigateToDashboard, cancel falls back to the native
     * dashboard, and the input and list callbacks are ignored.
     */
    class InputDialogListener(
        private val sourceName: String,
        private val activity: BaseDashboardActivity
    ) : IDialogBoxListener {

        override fun getInputData(input: CharSequence) {}
        override fun getListSelectData(
            i: Int,
            selectData: String,
            selectDataUrl: String,
            organization: Organization,
        ) {
        }
        override fun onDialogCancelPressed() {
            activity.navigateToNativeDashboard()
        }

        override fun onDialogOkPressed() {
            SessionState.getInstance()?.setSourceName(sourceName.toString())
            activity.navigateToDashboard()
        }

    }

    class CardIdComparator : Comparator<Card> {
        /**
         * compareValues puts a card with a null cardId before any card with an id. The ordering
         * matches the inline comparator in loadMatchingCards.
         */
        override fun compare(card1: Card, card2: Card): Int =
            compareValues(card1.cardId, card2.cardId)
    }

    class ViewModelFactoryProvider(
        private val activity: ComponentActivity
    ) : () -> ViewModelProvider.Factory {
        /**
         * Returns the activity's default factory each time the function is invoked.
         */
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ViewModelStoreProvider(
        private val activity: ComponentActivity
    ) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class CreationExtrasProvider(
        private val extrasProducer: (() -> CreationExtras)?,
        private val activity: ComponentActivity
    ) : () -> CreationExtras {

        /**
         * Uses the given producer when one is set, otherwise the activity's default creation
         * extras.
         */
        override fun invoke(): CreationExtras {
            return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
        }
    }

    class NoOpPermissionListener : IDialogPermissionListener {
        override fun onDialogAllowPressed() {}
        override fun onDialogDenyPressed() {}
    }

    class NoOpPermissionListenerAlt : IDialogPermissionListener {
        override fun onDialogAllowPressed() {}
        override fun onDialogDenyPressed() {}
    }

    /**
     * Subclassing TypeToken captures the ArrayList<Card> type so Gson can rebuild the list with
     * its element type.
     */
    class CardListTypeToken : TypeToken<ArrayList<Card>>()

    private fun refreshCards(cards: ArrayList<Card>) {
        /**
         * Removes all fragments, then hands the cards to the subclass's loadCardsData.
         */
        Utils.removeAllFragments(supportFragmentManager)
        loadCardsData(prefs, cards)
    }

    private fun initDashboard() {
        // Runs from onCreate. It creates a fresh preferences wrapper, takes the shared database
        // helper and resets the Google sign-in flag for this instance.
        prefs = PreferenceStore()
        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(applicationContext)
        Constants.setGoogleLoginClicked(false)
    }

    protected fun setupScreen() {
        // Wires the dialog events (OK pops the back stack, cancel only logs), window flags and VM
        // policy. It then replays the launch intent and registers the back callback that routes to
        // handleBackPress.
        dialogViewModel = ViewModelProvider(this)[DialogViewModel::class.java]
        dialogViewModel.okEvent.observe(this) { supportFragmentManager.popBackStack() }
        dialogViewModel.cancelEvent.observe(this) {
            handleNegativeButtonClick()
        }

        Utils.setWindowFlags(this)
        try {
            // Replace the VM policy with one built from an empty builder
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            builder.detectFileUriExposure()
        } catch (e: Exception) {
            Timber.tag(logTag).d(e.toString())
        }

        // When fragments are already attached, for example after the activity is recreated, the
        // subclass prepares its transition first.
        if (supportFragmentManager.fragments.isNotEmpty()) {
            prepareFragmentTransition()
        }

        val currentFragment = supportFragmentManager.findFragmentById(ResourceIds.fragmentContainer)
        // Skipping onNewIntent while SettingsFragment is on top keeps the launch link from being
        // handled again over that screen.
        if (currentFragment !is SettingsFragment) {
            onNewIntent(intent)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })
    }

    private fun checkLockState(
        launchPassCode: Boolean,
        handleLock: Boolean,
        prefs: PreferenceStore
    ) {
        // The passcode launch takes priority when both flags are set and the app is locked. When
        // neither applies, the session is marked unlocked.
        when {
            launchPassCode && Constants.isAppLocked() -> launchPassCodeActivity()
            handleLock && Constants.isAppLocked() -> handleLockState(prefs)
            else -> SessionState.getInstance()?.setLocked(false)
        }
    }

    private fun clearPinLock(prefs: PreferenceStore) {
        // Stores IS_NOT_LOCKED for the device-PIN key, which makes onResume's device-PIN test
        // false.
        prefs.putString(applicationContext, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
    }

    private fun clearPinLockAlt(prefs: PreferenceStore) {
        // Writes the same value as clearPinLock.
        prefs.putString(applicationContext, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
    }
}
