/*
 * Runs the app's start-up work in the background once the process is created, and keeps the
 * running instance reachable through `getInstance`. `onCreate` stores the instance, builds a
 * coroutine scope on the default dispatcher and launches one coroutine. That coroutine sets up
 * Firebase and the image loader, then migrates preferences, encrypts the dashboard database if
 * needed, deletes legacy preference files and opens the dashboard database. It ends with theme,
 * locale and UI work on the main thread. If the migration reports failure, or any of these steps
 * throws, the steps after it are skipped.
 */
package com.dorbedex.dorbedex

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import app.about.SettingsFragment
import app.prefs.PreferenceStore
import app.prefs.SecurePrefs
import app.prefs.SharedPrefMigrator
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.beldezo.sqlitedb.SQLCipherUtils
import com.utilities.LocaleManager
import com.utilities.ThemeUtil
import com.utilities.imageloader.cache.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import androidx.multidex.MultiDex
import com.google.firebase.FirebaseApp
import nativeloader.NativeLibraryLoader
import timber.log.Timber

/**
 * The core application class for the ID123 application. It initializes essential services such as the image loader, database encryption, preferences and theme.
 */
class Id123Application : Application() {

    private val tag = "Id123Application"
    /**
     * Assigned in `onCreate` before `startInitialization` uses it; the `SupervisorJob` means a
     * failed child coroutine does not cancel the scope.
     */
    private lateinit var applicationScope: CoroutineScope

    companion object {

        private lateinit var instance: Id123Application

        /**
         * Throws `UninitializedPropertyAccessException` if called before `onCreate` has assigned
         * `instance`.
         */
        fun getInstance(): Id123Application {
            return instance
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before `onCreate`, so classes in secondary dex files can be loaded by the time any
        // initialization code runs.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the coroutine is launched, so code running during initialization can already
        // call `getInstance`.
        instance = this
        applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Returns at once; the work finishes later on a background thread, so other components
        // cannot rely on it being done when `onCreate` returns.
        startInitialization()
    }

    private fun startInitialization() {

        applicationScope.launch {
            try {
                // Firebase and the image loader are set up before the migration, so they are ready
                // even when the migration fails.
                FirebaseApp.initializeApp(applicationContext)
                ImageLoader.init(applicationContext, true)

                val success = migrateData()
                Timber.tag(tag).d("Migration success: $success")

                // A `false` result ends the coroutine here, so the encryption, cleanup, dashboard
                // database, theme and locale steps are all skipped.
                if (!success) {
                    Timber.tag("AppInit").e("Migration failed — skipping initialization steps")
                    return@launch
                }

                // Encryption runs before `initDashboardDb`, so the dashboard helper is first
                // obtained only after any unencrypted file has gone through this step.
                encryptDatabaseIfNeeded()
                cleanupLegacyPrefs()
                initDashboardDb()

                val secureStore = PreferenceStore()
                // The language is read on the background thread, and only the stored value is
                // passed into the main-thread block.
                val userLang = LocaleManager.getLanguage(applicationContext)
                withContext(Dispatchers.Main) {
                    Timber.tag(tag).d("Applying theme and initializing UI components")
                    ThemeUtil.applyTheme(applicationContext)
                    Timber.tag(tag).d("Switching to Main thread for UI initialization")
                    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
                    secureStore.remove(applicationContext, "CURRENT_REGION")

                    SettingsFragment.isFetchInHelpInProgress = false
                    LocaleManager.updateResources(applicationContext, userLang)
                }
            } catch (e: Exception) {
                // Reached when Firebase, the image loader, the migration or encryption throws; the
                // error is only logged, and no later step runs.
                Timber.e(e, "App initialization failed")
            }
        }
    }

    private suspend fun migrateData(): Boolean {
        return SharedPrefMigrator.migrate(applicationContext)
    }

    private fun initDashboardDb() {
        // Errors are logged here and not rethrown, so a database that fails to open does not stop
        // the main-thread steps that follow.
        runCatching {
            DatabaseHelperDashBoardInfo.getInstance(applicationContext)
        }.onFailure { Timber.tag(tag).e(it, "Error initializing dashboard DB") }
    }

    private fun encryptDatabaseIfNeeded() {
        // The native library is loaded before the check, because both the encryption check and
        // `SQLCipherUtils.encrypt` may rely on it.
        NativeLibraryLoader.loadLibrary(applicationContext, "sqlcipher")
        val oldDb = applicationContext.getDatabasePath(DatabaseHelperDashBoardInfo.DATABASE_NAME)
        // A directory at the database path counts as no database, so nothing is encrypted.
        val exists = oldDb.exists() && !oldDb.isDirectory
        Timber.tag(tag).d("Database file exists: $exists, Path: ${oldDb.absolutePath}")

        if (exists) {
            val encrypted = DatabaseHelperDashBoardInfo.isDatabaseEncrypted(oldDb)
            Timber.tag(tag).d("Is DB Encrypted: $encrypted")
            // Only an existing, unencrypted file is encrypted and the flag is then stored; when no
            // file exists, nothing runs and no flag is written.
            if (!encrypted) {
                Timber.tag(tag).d("Encrypting database...")
                SQLCipherUtils.encrypt(applicationContext)
                SecurePrefs.create(applicationContext).putBoolean("isDBEncrypted", true)
            }
        }
    }

    private fun cleanupLegacyPrefs() {
        try {
            deleteSharedPrefs("EncPreferencesFile")
            deleteSharedPrefs("PREF_OPEN")
            Timber.tag(tag).d("Legacy preferences cleaned up")
        } catch (e: Exception) {
            Timber.tag(tag).e(e, "Failed to cleanup legacy prefs")
        }
    }

    private fun deleteSharedPrefs(name: String) {
        try {
            // `deleteSharedPreferences` is available from API 24; older builds delete
            // `<dataDir>/shared_prefs/<name>.xml` directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deleteSharedPreferences(name)
                Timber.tag(tag).d("SharedPreferences '$name' deleted using native API")
            } else {
                val dir = File(applicationContext.applicationInfo.dataDir, "shared_prefs")
                val file = File(dir, "$name.xml")
                if (file.exists()) {
                    val deleted = file.delete()
                    Timber.tag(tag).d("SharedPreferences '$name' manually deleted: $deleted")
                } else {
                    Timber.tag(tag).d("SharedPreferences '$name' file does not exist")
                }
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so one failed deletion does not stop the next
            // call in `cleanupLegacyPrefs`.
            Timber.tag(tag).e(e, "Failed to delete shared preferences '$name'")
        }
    }
}
