/*
 * Copies every entry from an older EncryptedSharedPreferences file named EncPreferencesFile into
 * SecurePrefs, running on the IO dispatcher. It first checks that the backing XML file exists.
 * Under a 3000 ms timeout it then opens the old store with an AES256_GCM master key and the
 * AES256_SIV key and AES256_GCM value schemes, reads all entries, and writes each one through the
 * matching typed put. Every path returns true.
 */
package app.prefs

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import timber.log.Timber
import java.io.File

object SharedPrefMigrator {

    // Failures and timeouts are logged and reported as success so that startup is not blocked.
    suspend fun migrate(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            // Check if the old shared_prefs file exists
            val prefsFile = File(context.applicationInfo.dataDir, "shared_prefs/EncPreferencesFile.xml")
            // Without this file there is nothing to read, so the method returns before any master
            // key is built.
            if (!prefsFile.exists()) {
                Timber.tag("SharedPrefMigrator").d("SharedPreferences file does not exist, skipping migration")
                return@withContext true
            }

            // Set a 3-second timeout for the entire migration operation
            withTimeout(3000L) {
                Timber.tag("SharedPrefMigrator").d("Starting encrypted prefs migration...")

                // The key scheme and both preference schemes must match those the old file was
                // written with, or its entries cannot be read.
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                val oldPrefs = EncryptedSharedPreferences.create(
                    context,
                    "EncPreferencesFile",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                val secure = SecurePrefs.create(context)
                val allEntries = oldPrefs.all

                if (allEntries.isEmpty()) {
                    Timber.tag("SharedPrefMigrator").d("No keys to migrate")
                    return@withTimeout true
                }

                // Int, Boolean, Long and Float values are all stored as strings in SecurePrefs,
                // while any other type is logged and skipped.
                allEntries.forEach { (key, value) ->
                    when (value) {
                        is String -> secure.putString(key, value)
                        is Int -> secure.putInt(key, value)
                        is Boolean -> secure.putBoolean(key, value)
                        is Long -> secure.putLong(key, value)
                        is Float -> secure.putFloat(key, value)
                        else -> Timber.tag("SharedPrefMigrator").w("Unsupported value type for key: $key")
                    }
                }

                // The count is allEntries.size, so it includes entries skipped as unsupported.
                Timber.tag("SharedPrefMigrator").d("Migration complete. ${allEntries.size} keys migrated.")
                true
            }
        } catch (e: TimeoutCancellationException) {
            Timber.tag("SharedPrefMigrator").e("Migration timed out, skipping")
            true
        } catch (e: Exception) {
            Timber.tag("SharedPrefMigrator").e(e, "Migration failed")
            true
        }
    }
}
