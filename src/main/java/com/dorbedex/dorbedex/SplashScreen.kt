package com.dorbedex.dorbedex

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import auth.AuthHelper
import com.telsanor.model.submodel.User
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.DateFormats
import com.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.prefs.PreferenceStore
import region.RegionRegistrationHolder
import timber.log.Timber
import java.util.Date

/**
 * SplashScreen
 *
 * Purpose:
 * - Display launch UI and drive the high-level routing decision.
 *
 * Primary responsibilities:
 * - Store the user's region registrations.
 * - Save and read launch-related preferences.
 * - Pick the next screen from the pass code and device lock state.
 */
open class SplashScreen : BaseActivity() {

    private val prefsHelper: PreferenceStore by lazy(PreferenceStoreFactory)
    private lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo
    private var authHelper: AuthHelper? = null
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>


    /**
     * Each user is stored and the region of the newest registration is found. Regions are then
     * migrated and the splash flow resumes on the main thread. If any step throws, the error is
     * only logged and handleSplashFlow is never reached.
     */
    private suspend fun storeRegistrations(regionResultObject: RegionRegistrationHolder) {
        try {
            // A set, so a region shared by several registrations is migrated once.
            val regionsList = mutableSetOf<String>()
            var latestRegisteredAt: Date? = null
            var lastLoggedInRegion: String? = null
            regionResultObject.registrationBody.registrations?.forEach { item ->
                val region = item.region
                if (region != null) {
                    regionsList.add(region)
                }
                item.users?.forEach { item ->
                    val userItem = User().apply {
                        email = item.email
                    }
                    // Users are stored even when their registration has no region; the region is
                    // then passed as null.
                    databaseHelperDashBoardInfo.insertUserInfo(userItem, null, region)

                    val registeredAt = DateFormats().convertStringDateInToIsoFormat(item.registeredAt)
                    // Remember the region of the most recent registration
                    if (registeredAt != null && (latestRegisteredAt == null || latestRegisteredAt!!.before(registeredAt))) {
                        latestRegisteredAt = registeredAt
                        lastLoggedInRegion = region
                    }
                }
            }
            val regionsToMigrate = regionsList.toCollection(ArrayList())
            prefsHelper.migrateRegions(
                this,
                regionsToMigrate,
                lastLoggedInRegion
            )
            // Screen routing has to run on the main thread, while this function may be called from
            // a background dispatcher.
            withContext(Dispatchers.Main) { handleSplashFlow() }
        } catch (e: Exception) {
            Timber.e(e, "Error processing region registration response")
        }
    }

    /**
     * Order matters: a required pass code wins over the device lock. If a device lock is set, the
     * result depends on whether authHelper is available; a null authHelper counts as unavailable.
     */
    private fun openScreenAfterLockCheck(isPassCodeRequired: Boolean, isDeviceLockSet: Boolean) {
        if (isPassCodeRequired) {
            resultLauncher.launch(Intent(applicationContext, PassCodeActivity::class.java))
        } else if (isDeviceLockSet && authHelper?.isAvailable() == true) {
            onDeviceAuthAvailable()
        } else if (isDeviceLockSet) {
            onDeviceAuthUnavailable()
        } else {
            openNextScreen()
        }
    }

    // Marks the device as not locked, then continues towards the security settings.
    private suspend fun openSecuritySettingsWithoutLock() {
        prefsHelper.saveString(applicationContext, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
        withContext(Dispatchers.Main) {
            Constants.actionEnum = ActionEnum.OPEN_SECURITY_SETTINGS
            openNextScreen()
        }
    }

    // Marks the device as not locked, then continues to the next screen.
    private suspend fun continueWithoutLock() {
        prefsHelper.saveString(applicationContext, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
        withContext(Dispatchers.Main) {
            openNextScreen()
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
        prefsHelper.saveBoolean(this, "IS_PIN_NOT_SET", false)
        prefsHelper.saveBoolean(this, "IS_NOT_REGISTERED", true)
    }

    private fun hasDashboardData(): Boolean {
        // Any non-empty stored value counts as having dashboard data.
        return prefsHelper.getString(this, "SUCCESS_DASHBOARD").length > 0
    }

    /**
     * Used as the lazy initializer, so each activity instance creates its PreferenceStore on first
     * access.
     */
    private object PreferenceStoreFactory : () -> PreferenceStore {
        override fun invoke(): PreferenceStore {
            return PreferenceStore()
        }
    }

}
