/*
 * Holds the system splash screen while it migrates stored preferences, sets up Microsoft sign-in
 * and the dashboard database, then uses the stored lock flags to choose between the pass code
 * screen with fingerprint auth, a set-PIN dialog, or the login check. The login check routes
 * unregistered users straight into handleSplashScreenFlow, which opens the welcome or dashboard
 * screen and finishes this one. For registered users it starts a region fetch or region
 * registration, and the subscriber methods below store what comes back and then resume the same
 * handleSplashScreenFlow. The shared state is prefsHelper, databaseHelperDashBoardInfo (assigned
 * before the lock check runs), the isReady flag polled by the splash screen, and the global
 * Constants lock flags.
 */
package com.dorbedex.dorbedex

import analytics.AnalyticsTracker
import analytics.UserStateTracker
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import auth.AuthHelper
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.login.LoginCallbacks
import com.login.OneTapSignInManager
import com.login.ServiceClientProvider
import com.utilities.Constants
import com.utilities.DialogTwoButton
import com.utilities.DialogTwoButtonClickListener
import com.utilities.LocaleManager
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import com.utilities.UtilsNew
import com.utilities.pushnotification.NotificationDataPayloadModel
import display.DisplaySetup
import org.greenrobot.eventbus.Subscribe
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import app.prefs.PreferenceStore
import app.prefs.SharedPrefMigrator
import region.GetRegionsDataResponseEvent
import region.GetRegionsErrorEvent
import region.RegionErrorInfo
import region.RegionRegistrationHolder
import region.RegionRepository
import timber.log.Timber
import com.telsanor.model.submodel.User
import com.utilities.ActionEnum
import com.utilities.DateFormats
import com.utilities.DeviceID
import java.util.Date

/**
 * Implements LoginCallbacks for the progress dialog and error hooks and AuthHelper.Listener for
 * fingerprint results; the suppressed lint check is the one raised for custom splash screen
 * activities.
 */
@SuppressLint("CustomSplashScreen")
class SplashScreen : AppCompatActivity(), LoginCallbacks, AuthHelper.Listener {

    /**
     * Only logs: it neither resumes navigation nor finishes the activity.
     */
    override fun onFingerprintFailed() {
        Timber.e("Fingerprint authentication failed")
    }

    /**
     * Created in onLearnMore; every other use first checks isInitialized, so callbacks that arrive
     * before creation do nothing.
     */
    private lateinit var mProgressDialogBox: ProgressDialogFragment
    /**
     * Assigned on the IO thread in initDatabaseSuspend; if getInstance throws it stays unassigned,
     * and any later read throws UninitializedPropertyAccessException, which checkLoginAndNavigate
     * catches and turns into its fallback.
     */
    internal lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo
    /**
     * Lazy, so the store is built on first use; the first use may be on an IO thread, which
     * Kotlin's default synchronized lazy allows.
     */
    internal val prefsHelper: PreferenceStore by lazy { PreferenceStore() }
    /**
     * Repository that sends the region fetch and registration requests and runs the region update
     * check.
     */
    internal val eventRegistry = RegionRepository()

    /**
     * Refers to the activity itself, not the application context.
     */
    private val appContext: Context by lazy { this }

    /**
     * Built on first access; a constructor failure is logged and the cached null keeps every later
     * fingerprint call a no-op.
     */
    private val authHelper: AuthHelper? by lazy {
        try {
            AuthHelper(appContext, this, this)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    // Keeps the system splash screen visible while true
    @Volatile
    internal var isReady = true

    /**
     * Wraps the base context with the stored language before any resource is read, so getString
     * calls in this activity use that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = LocaleManager.getLanguage(newBase)
        super.attachBaseContext(LocaleManager.updateResources(newBase, language))
    }

    /**
     * Dismisses only a dialog that was created and is currently added, and not while the activity
     * is finishing.
     */
    override fun onLoginSuccess() {
        try {
            if (!isFinishing && ::mProgressDialogBox.isInitialized && mProgressDialogBox.isAdded) {
                mProgressDialogBox.dismiss()
            }
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    /**
     * Any error code ends the splash; errorCode and error are only received, not read.
     */
    override fun onError2(errorCode: Int, error: String) {
        try {
            finish()
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    /**
     * Fingerprint success clears the lock flag and joins the same login path as a pass code
     * result.
     */
    override fun onUnlock() {
        Constants.isLocked = false
        checkLoginAndNavigate()
    }

    /**
     * The isAdded check keeps the same fragment instance from being shown twice.
     */
    override fun onRegisterClicked() {
        if (!isFinishing && ::mProgressDialogBox.isInitialized && !mProgressDialogBox.isAdded) {
            mProgressDialogBox.show(supportFragmentManager, "ProgressDialogFragment")
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 12 resumes the login check; screens launched through resultLauncher
        // report back through onLoginResultReceived instead.
        if (requestCode == 12) {
            checkLoginAndNavigate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, as the splash screen library requires.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        DisplaySetup.configure(this)

        Utils.setWindowFlags(this)
        AnalyticsTracker.initialize(this)

        // Runs on the main thread but suspends, so onCreate returns at once. The order matters:
        // preferences are migrated before anything reads them, and the database is assigned before
        // checkLockState can reach checkLoginAndNavigate.
        lifecycleScope.launch {
            SharedPrefMigrator.migrate(applicationContext)

            OneTapSignInManager.initMicrosoftAuth(applicationContext)
            initDatabaseSuspend()
            checkLockState()
        }

        // The library polls this condition while drawing, so the splash stays up until a later
        // step sets isReady to false.
        splash.setKeepOnScreenCondition { isReady }
    }

    private suspend fun initDatabaseSuspend() {
        withContext(Dispatchers.IO) {
            try {
                // CURRENT_REGION is cleared on each launch before any later step reads it.
                prefsHelper.remove(applicationContext, "CURRENT_REGION")

                // runCatching keeps a database failure from skipping the onLearnMore call below.
                runCatching {
                    databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(applicationContext)
                }.onFailure {
                    Timber.e(it, "Failed to init DB")
                }

                // The dialog fragment is created on the main thread.
                withContext(Dispatchers.Main) {
                    onLearnMore()
                }
            } catch (e: Exception) {
                Timber.e(e, "Splash Init Error")
            }
        }
    }

    /**
     * Registered as a property initializer, which is before the activity starts, as
     * registerForActivityResult requires. Both the lock path and the set-PIN path launch the pass
     * code screen through it.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onLoginResultReceived(result)
        }

    private fun onLoginResultReceived(result: ActivityResult) {
        // RESULT_OK continues to the login check and RESULT_CANCELED closes the splash. Any other
        // code is ignored, which leaves the flow waiting.
        when (result.resultCode) {
            Activity.RESULT_OK -> checkLoginAndNavigate()
            Activity.RESULT_CANCELED -> finish()
        }
    }

    /**
     * Both flags match "IS_LOCKED" case-insensitively, so a value of "is_locked" also counts. Any
     * other stored value reads as false.
     */
    private fun checkLockState() {
        try {
            // Runs synchronously before the preference reads start.
            Utils.checkCrashTracker()

            lifecycleScope.launch(Dispatchers.IO) {
                val hasPin = prefsHelper.getString(applicationContext, "KEY_IS_DEVICE_PIN")
                    .equals("IS_LOCKED", ignoreCase = true)

                val isLocked = prefsHelper.getString(applicationContext, "KEY_IS_LOCKED")
                    .equals("IS_LOCKED", ignoreCase = true)

                withContext(Dispatchers.Main) {
                    when {
                        // A locked app shows the lock screen (the pass code screen in its unlock
                        // mode) first; the 2 second delay starts fingerprint auth only after that
                        // screen is in place. onUnlock, or the screen's result, then resumes the
                        // login flow.
                        isLocked -> {
                            resultLauncher.launch(Intent(this@SplashScreen, PassCodeActivity::class.java))
                            Handler(Looper.getMainLooper()).postDelayed({
                                startFingerprintAuth()
                            }, 2000)
                        }

                        // No device PIN marker: the user is offered a PIN, and both dialog buttons
                        // later lead back into the login path.
                        !hasPin -> showSetPinDialog()

                        else -> checkLoginAndNavigate()
                    }
                }
            }
        } catch (e: Exception) {
            // Reached only when something throws before or while the coroutine is launched, not
            // from inside it; navigation then proceeds without a lock check.
            checkLoginAndNavigate()
            Timber.tag("SplashScreen").e(e)
        }
    }

    private fun startFingerprintAuth() {
        // authHelper is null when its constructor threw, and this call is then skipped.
        authHelper?.authenticate()
    }


    private fun checkLoginAndNavigate() {
        // The app lock flag is cleared before any navigation, so screens opened from here start
        // unlocked.
        Constants.setAppLocked(false)

        lifecycleScope.launch {
            try {
                val isRegistered = withContext(Dispatchers.IO) {
                    prefsHelper.getBoolean(applicationContext, SharedPreferenceConstants.KEY_IS_REGISTERED)
                }
                if (isRegistered) {
                    // User already logged in - refresh region info
                    supervisorScope {
                        // The stored region name is looked up in the region table. A known region
                        // is registered directly. Otherwise the region list is fetched first, and
                        // onGetRegionsSuccessServerEvent inserts it and then registers.
                        if (databaseHelperDashBoardInfo.isAvailableInDB(
                                prefsHelper.getString(applicationContext, SharedPreferenceConstants.KEY_REGION_NAME)
                            )
                        ) {
                            callRegionRegisterApi()
                        } else {
                            callRegionsApi()
                        }
                    }
                } else {
                    // handleSplashScreenFlow launches its own coroutine and returns immediately,
                    // so the 3 second delay runs alongside it. The splash is released 3 s after
                    // navigation starts.
                    handleSplashScreenFlow()
                    delay(3_000)
                    isReady = false
                }

            } catch (e: Exception) {
                // Rethrow CancellationException to allow proper coroutine cancellation
                if (e is kotlinx.coroutines.CancellationException) {
                    throw e
                }

                Timber.e(e, "Unexpected error in getRegionInfoIfUserIsAlreadyLogin")

                // Fallback to ensure user doesn't get stuck on splash
                try {
                    callRegionsApi()
                } catch (fallbackError: Exception) {
                    Timber.e(fallbackError, "callRegionsApi failed in error handler")
                }

                // delay throws CancellationException if the scope is cancelled; here that is
                // logged instead of rethrown, and isReady is still set to false.
                try {
                    delay(3_000L)
                } catch (delayError: Exception) {
                    Timber.e(delayError, "delay failed in error handler")
                }

                isReady = false
            }
        }
    }

    private fun showSetPinDialog() {
        // Both buttons turn the biometric preference off on the IO thread before continuing on the
        // main thread.
        DialogTwoButton(
            activity = this,
            title = getString(R.string.attention),
            subTitle = getString(R.string.set_pin_message),
            positiveText = getString(R.string.set_app_pin),
            negativeText = getString(R.string.continue_text),
            iconId = R.drawable.ic_pin,
            listener = object : DialogTwoButtonClickListener {

                // Opens the pass code screen; its result comes back through onLoginResultReceived.
                override fun onPositiveClicked() {
                    lifecycleScope.launch(Dispatchers.IO) {
                        prefsHelper.putBoolean(
                            applicationContext, SharedPreferenceConstants.KEY_IS_BIO_METRIC, false
                        )

                        withContext(Dispatchers.Main) {
                            resultLauncher.launch(Intent(this@SplashScreen, PassCodeActivity::class.java))
                        }
                    }
                }

                // Continues without setting a PIN.
                override fun onNegativeClicked() {
                    lifecycleScope.launch(Dispatchers.IO) {
                        prefsHelper.putBoolean(
                            applicationContext, SharedPreferenceConstants.KEY_IS_BIO_METRIC, false
                        )

                        withContext(Dispatchers.Main) {
                            checkLoginAndNavigate()
                        }
                    }
                }
            }).show(supportFragmentManager, null)
    }

    /**
     * Called from the login check, both region error events, the region success event and
     * storeRegistrations, and each call starts its own coroutine on the main thread.
     */
    internal fun handleSplashScreenFlow() {
        lifecycleScope.launch {
            try {
                val isRegistered = withContext(Dispatchers.IO) {
                    prefsHelper.getBoolean(applicationContext, SharedPreferenceConstants.KEY_IS_REGISTERED)
                }
                // This check, repeated after each suspending step, ends the flow once the
                // lifecycle scope has been cancelled.
                if (!isActive) return@launch
                if (!isRegistered) {
                    // Not registered: the welcome screen opens and the splash finishes.
                    Utils.startActivityFinish(
                        this@SplashScreen, WelcomeAddIdCard::class.java, null, true
                    )
                    return@launch
                }

                // Check linking status
                withContext(Dispatchers.IO) {
                    // Finishes before the stored credentials are read.
                    Utils.checkLinkingStatus(
                        this@SplashScreen, supportFragmentManager, lifecycleScope
                    )
                }
                if (!isActive) return@launch

                // Intent extras handling
                val updatedBundle = Bundle()
                val bundle = intent.extras
                // Only the push payload is copied, so any other extra in the launch intent is not
                // forwarded to the dashboard.
                bundle?.takeIf { it.containsKey("PUSH_NOTIFICATION_PAYLOAD") }
                    ?.getParcelable<NotificationDataPayloadModel>("PUSH_NOTIFICATION_PAYLOAD")
                    ?.let { payload ->
                        updatedBundle.putParcelable("PUSH_NOTIFICATION_PAYLOAD", payload)
                        Timber.d("NOTIFICATION::SplashScreen::Push Notification Payload: $payload")
                    }

                // Login credentials
                var loginMobile = ""
                var loginPassword = ""

                withContext(Dispatchers.IO) {
                    loginMobile = prefsHelper.getString(
                        applicationContext, SharedPreferenceConstants.KEY_MOBILE
                    ).orEmpty()
                    loginPassword = prefsHelper.getString(
                        applicationContext, SharedPreferenceConstants.KEY_PASSWORD
                    ).orEmpty()
                }
                if (!isActive) return@launch

                // orEmpty turns a missing value into "", so a missing mobile number or password
                // takes the not-logged-in branch.
                if (loginMobile.isNotEmpty() && loginPassword.isNotEmpty()) {
                    Utils.startActivityFinish(
                        this@SplashScreen, DashboardNativeActivity::class.java, updatedBundle, true
                    )
                    UserStateTracker.onUserLoggedIn(this@SplashScreen)
                    AnalyticsTracker.logEvent(
                        AnalyticsTracker.defaultEvent, "state", "User Already Logged in"
                    )
                } else {
                    withContext(Dispatchers.IO) {
                        // The registered flag is cleared before the dashboard opens in its
                        // not-registered mode.
                        prefsHelper.putBoolean(
                            applicationContext, SharedPreferenceConstants.KEY_IS_REGISTERED, false
                        )
                    }

                    UtilsNew.startActivityPassBoolean(
                        this@SplashScreen, DashboardNativeActivity::class.java,
                        updatedBundle, "IS_NOT_REGISTERED"
                    )
                    // finish runs after the start call, so the splash leaves the back stack once
                    // the dashboard is requested.
                    finish()
                    UserStateTracker.onUserNotLoggedIn(this@SplashScreen)
                    AnalyticsTracker.logEvent(
                        AnalyticsTracker.defaultEvent, "state", "User Not Logged in/Registered"
                    )

                }
            } catch (e: CancellationException) {
                // Cancellation ends the coroutine here and is only logged.
                Timber.w(e, "splashHandler: Cancelled by lifecycle or system")
            } catch (e: Exception) {
                Timber.e(e, "splashHandler: Unexpected error")
                // Any other failure sends the user to the welcome screen.
                Utils.startActivityFinish(
                    this@SplashScreen, WelcomeAddIdCard::class.java, null, true
                )
            }
        }
    }

    override fun onPause() {
        try {
            super.onPause()
            // Unregistering here pairs with the registration in onResume.
            ServiceClientProvider.client.unregister(this@SplashScreen)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onResume() {
        try {
            super.onResume()
            ServiceClientProvider.client.register(this@SplashScreen)
        } catch (e: Exception) {
            Timber.e(e)
        }

    }

    /**
     * Region failures still continue into the splash flow, so a failed request does not strand the
     * user. The event itself is not read.
     */
    @Subscribe
    fun onGetRegionsErrorServerEvent(errorResponseEvent: GetRegionsErrorEvent?) {
        // Keep continuity on registered user flow
        handleSplashScreenFlow()
    }

    @Subscribe
    fun onGetRegionsRegistrationErrorServerEvent(errorResponseEvent: RegionErrorInfo?) {
        // Same continuation as the fetch error above.
        handleSplashScreenFlow()
    }

    @Subscribe
    fun onGetRegionsRegistrationSuccessServerEvent(
        regionRegistrationsResponseEvent: RegionRegistrationHolder?
    ) {
        // Only a status of "success", in any case, is handled; other statuses and a null event do
        // nothing.
        if (regionRegistrationsResponseEvent != null &&
            regionRegistrationsResponseEvent.registrationBody.status.equals("success", ignoreCase = true)
        ) {
            // Offload DB work from UI thread
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response = regionRegistrationsResponseEvent.registrationBody
                    val regionName = response.name
                    // Picks the entry whose name matches the response's own name field; no match
                    // skips the update check.
                    val region = response.data.firstOrNull { it.name == regionName }

                    if (region != null) {
                        // A null result means no update dialog is shown.
                        val update = eventRegistry.updateCheckResultList(region)

                        // Post DB-unrelated work to main thread
                        withContext(Dispatchers.Main) {
                            update?.let {
                                // Only the first entry of the update list is shown in the dialog.
                                val requiredUpdate = it[0]
                                eventRegistry.updateAvailableDialog(
                                    applicationContext,
                                    requiredUpdate
                                )
                                Timber.d("checkRegionUpdate:: eventUpdate: $requiredUpdate dbUpdate: $region regionName : $regionName")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures in the lookup, the update check or the dialog, including an
                    // empty update list reaching it[0].
                    Timber.e(e, "Error updating region registration")
                }
                storeRegistrations(regionRegistrationsResponseEvent)
            }
        }
    }

    @Subscribe
    fun onGetRegionsSuccessServerEvent(getRegionsDataResponseEvent: GetRegionsDataResponseEvent?) {
        try {
            // A null event, a missing response or an empty region list does nothing, so this
            // handler does not continue the splash flow in that case.
            getRegionsDataResponseEvent?.response?.regions?.takeIf { it.isNotEmpty() }?.let { regionList ->
                // Offload database operations to IO thread
                lifecycleScope.launch(Dispatchers.IO) {
                    // The regions are inserted before both calls. Each call then launches its own
                    // coroutine, so the order of their later work is not fixed.
                    databaseHelperDashBoardInfo.insertRegionTable(regionList)
                    handleSplashScreenFlow()
                    callRegionRegisterApi()
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun callRegionRegisterApi() {
        val activity = this
        lifecycleScope.launch {
            try {
                val regionList = withContext(Dispatchers.IO) {
                    // Regions with a null abbr are dropped from the list that is sent.
                    databaseHelperDashBoardInfo.regionList.mapNotNullTo(ArrayList()) { it.abbr }
                }
                val deviceName = withContext(Dispatchers.IO) {
                    Utils.getDeviceName()
                }
                val deviceId = withContext(Dispatchers.IO) {
                    DeviceID().getDeviceId(activity)
                }
                // Read on the main thread, since getString needs only resources.
                val appType = getString(R.string.app_type)
                val regionName = withContext(Dispatchers.IO) {
                    prefsHelper.getString(activity, SharedPreferenceConstants.KEY_REGION_NAME)
                }
                val regionApis = withContext(Dispatchers.IO) {
                    prefsHelper.getString(activity, SharedPreferenceConstants.KEY_REGION_APIS)
                }
                val appVersion = withContext(Dispatchers.IO) {
                    Utils.getVersionCodeName(activity, false)
                }
                val fcmToken = withContext(Dispatchers.IO) {
                    prefsHelper.getString(activity, SharedPreferenceConstants.KEY_FCM_TOKEN)
                }

                withContext(Dispatchers.IO) {
                    eventRegistry.registerRegions(
                        activity, deviceName, appVersion, appType, regionApis,
                        fcmToken, deviceId, regionName, regionList, activity
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "callRegionRegisterAPI: Failed to register region info")
            }
        }
    }

    /**
     * Will call the getRegionInfo api to check the update
     */
    internal fun callRegionsApi() {
        // Collects device and app details on IO threads and passes them to fetchRegions.
        val activity = this
        lifecycleScope.launch {
            try {
                val deviceName = withContext(Dispatchers.IO) {
                    Utils.getDeviceName()
                }
                // The key read here is KEY_REGION_NAME stored into regionList, and the next read
                // stores KEY_REGION_APIS into regionName; these values are passed to
                // fetchRegions in that order.
                val regionList = withContext(Dispatchers.IO) {
                    prefsHelper.getString(applicationContext, SharedPreferenceConstants.KEY_REGION_NAME)
                }
                val regionName = withContext(Dispatchers.IO) {
                    prefsHelper.getString(applicationContext, SharedPreferenceConstants.KEY_REGION_APIS)
                }

                withContext(Dispatchers.IO) {
                    eventRegistry.fetchRegions(
                        activity, deviceName, Utils.getVersionCodeName(activity, false),
                        getString(R.string.app_type), regionList, regionName,
                        DeviceID().getDeviceId(activity), activity
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "callRegionsApi: Failed to fetch region data")
            }
        }
    }

    /**
     * Creates the dialog once and skips creation while finishing; onLoginSuccess and
     * onRegisterClicked depend on this.
     */
    override fun onLearnMore() {
        if (!isFinishing && !::mProgressDialogBox.isInitialized) {
            mProgressDialogBox = ProgressDialogFragment()
        }
    }

    /**
     * Each user is stored and the region of the newest registration is found. Regions are then
     * migrated and the splash flow resumes on the main thread. If any step throws, the error is
     * only logged and handleSplashScreenFlow is never reached.
     */
    private suspend fun storeRegistrations(regionResultObject: RegionRegistrationHolder) {
        try {
            // The set removes duplicate regions; mutableSetOf keeps insertion order for the
            // migration list.
            val regionsList = mutableSetOf<String>()
            var latestRegisteredAt: Date? = null
            var lastLoggedInRegion: String? = null
            regionResultObject.registrationBody.registrations?.forEach { item ->
                val region = item.region
                if (region != null) {
                    regionsList.add(region)
                }
                // The inner item shadows the outer one, and region still comes from the outer
                // registration. Example: A has users registered at t1 and t3 and B at t2; the
                // result is regions [A, B] and lastLoggedInRegion A.
                item.users?.forEach { item ->
                    val userItem = User().apply {
                        email = item.email
                    }
                    databaseHelperDashBoardInfo.insertUserInfo(userItem, null, region)

                    // A null date takes no part in the comparison below. Because the comparison
                    // uses a strict before, an equal timestamp keeps the region seen first.
                    val registeredAt = DateFormats().convertStringDateInToIsoFormat(item.registeredAt)
                    // Remember the region of the most recent registration
                    if (registeredAt != null && (latestRegisteredAt == null || latestRegisteredAt!!.before(registeredAt))) {
                        latestRegisteredAt = registeredAt
                        lastLoggedInRegion = region
                    }
                }
            }
            val regionsToMigrate = regionsList.toCollection(ArrayList())
            // Receives the regions in first-seen order plus the region of the newest registration,
            // which is null if no date was usable.
            prefsHelper.migrateRegions(
                this,
                regionsToMigrate,
                lastLoggedInRegion
            )
            // Switches back to the main thread before resuming the splash flow.
            withContext(Dispatchers.Main) { handleSplashScreenFlow() }
        } catch (e: Exception) {
            Timber.e(e, "Error processing region registration response")
        }
    }

    private fun openScreenAfterLockCheck(isPassCodeRequired: Boolean, isDeviceLockSet: Boolean) {
        if (isPassCodeRequired) {
            resultLauncher.launch(Intent(applicationContext, PassCodeActivity::class.java))
        } else if (isDeviceLockSet && authHelper?.isAvailable() == true) {
            startFingerprintAuth()
        } else if (isDeviceLockSet) {
            showSetPinDialog()
        } else {
            checkLoginAndNavigate()
        }
    }

    // Marks the device as not locked, then continues towards the security settings.
    private suspend fun openSecuritySettingsWithoutLock() {
        prefsHelper.putString(applicationContext, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
        withContext(Dispatchers.Main) {
            Constants.actionEnum = ActionEnum.OPEN_SECURITY_SETTINGS
            checkLoginAndNavigate()
        }
    }

    // Marks the device as not locked, then continues to the next screen.
    private suspend fun continueWithoutLock() {
        prefsHelper.putString(applicationContext, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
        withContext(Dispatchers.Main) {
            checkLoginAndNavigate()
        }
    }

    private fun addCrashlyticsKeys() {
        Utils.addCustomKeyToFirebaseCrashlytics(this, prefsHelper)
    }

    private fun readUserName(): Pair<String, String> {
        val firstName = prefsHelper.getString(this, "USER_FIRST_NAME")
        val lastName = prefsHelper.getString(this, "USER_LAST_NAME")
        return Pair(firstName, lastName)
    }

    private fun resetRegistrationFlags() {
        prefsHelper.putBoolean(this, "IS_PIN_NOT_SET", false)
        prefsHelper.putBoolean(this, "IS_NOT_REGISTERED", true)
    }

    private fun hasDashboardData(): Boolean {
        return prefsHelper.getString(this, "SUCCESS_DASHBOARD").length > 0
    }

}
