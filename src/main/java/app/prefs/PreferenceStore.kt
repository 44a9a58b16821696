/*
 * Wraps SecurePrefs with typed, null-tolerant getters and setters, and nearly every method catches
 * and logs exceptions, returning "", false, 0 or an empty collection instead. Keys for the device,
 * auth and user tokens, the profile photo and the full name are scoped by region: regionKey
 * appends the stored DEFAULT_REGION, so the region must be saved (migrateRegions does this) before
 * those keys are written or read, or they go under the bare name. Lists are stored through Gson as
 * JSON arrays and maps through org.json objects, and ALTERNATE_EMAILS is kept per region.
 * preserveKeys clears the store on logout but writes back a fixed set of app, database and theme
 * values.
 */
package app.prefs

import android.content.Context
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.gson.Gson
import org.json.JSONObject
import timber.log.Timber

/**
 * Utility class for handling Shared Preferences in the application.
 * This class provides methods to securely store and retrieve different types of data.
 */
class PreferenceStore {

    /**
     * Resolves the real storage key. Sensitive keys get DEFAULT_REGION appended, and it is read
     * fresh on each call, so changing the default region changes which stored tokens the
     * region-aware getters and setters see. Example: "AUTH_TOKEN" with DEFAULT_REGION "EU" becomes
     * "AUTH_TOKENEU", and the caller's casing is kept, so "auth_token" becomes "auth_tokenEU".
     * With no DEFAULT_REGION stored, the key is used as it is.
     */
    private fun regionKey(context: Context, key: String): String {
        if (isSensitiveKey(key)) {
            val region = SecurePrefs.create(context).getString("DEFAULT_REGION") ?: ""
            return key + region // region suffix for sensitive keys
        }
        return key
    }

    /**
     * Matching ignores case, but the whole key must equal one of these five names; a key that only
     * contains one of them is not region-scoped.
     */
    private fun isSensitiveKey(key: String): Boolean {
        return key.equals("DEVICE_TOKEN", ignoreCase = true) ||
                key.equals("AUTH_TOKEN", ignoreCase = true) ||
                key.equals("USER_PROFILE_PHOTO", ignoreCase = true) ||
                key.equals("USER_FULL_NAME", ignoreCase = true) ||
                key.equals("USER_TOKEN", ignoreCase = true)
    }

    /**
     * Checks the region-resolved key, so a sensitive key counts as present only if it is stored
     * under the current DEFAULT_REGION suffix. A null or empty key, a missing context or a store
     * error all give false.
     */
    fun containsKey(key: String?,context: Context?): Boolean {
        if (key.isNullOrEmpty() || context == null) return false
        return try {
            SecurePrefs.create(context).containsKey(regionKey(context, key))
        } catch (e: Exception) {
            Timber.tag("SharedPreferenceData").e(e, "Error checking existence of key: $key")
            false
        }
    }

    /**
     * A missing value and any failure both return "", so callers cannot tell an absent key from a
     * stored empty string.
     */
    fun getString(context: Context?, key: String): String {
        if (context == null || key.isEmpty()) return ""
        return try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).getString(finalKey) ?: ""
        } catch (e: Exception) {
            Timber.e(e, "Error reading string data for key: $key")
            ""
        }
    }

    /**
     * Skips regionKey and reads key + suffix exactly as given, so the caller picks the suffix;
     * getStringList passes the region for ALTERNATE_EMAILS. Unlike getString, this method does not
     * reject an empty key.
     */
    fun getStringWithSuffix(context: Context?, key: String, suffix: String): String {
        if (context == null) return ""
        return try {
            SecurePrefs.create(context).getString(key + suffix) ?: ""
        } catch (e: Exception) {
            Timber.e(e, "Error retrieving shared preference data for key: $key")
            ""
        }
    }

    /**
     * Copies the current unsuffixed tokens to every region. It first drops CURRENT_REGION and
     * saves the region list as comma-joined text along with the default region. Then each of
     * DEVICE_TOKEN, API_TOKEN and USER_TOKEN that is non-empty is copied to key + region. Example:
     * regions ["US","EU"] and DEVICE_TOKEN "t" give DEVICE_TOKENUS and DEVICE_TOKENEU, both set to
     * "t". The unsuffixed originals stay in place, and an empty list does nothing.
     */
    fun migrateRegions(context: Context?, regionList: ArrayList<String>, defaultRegion: String?) {
        if (context == null || regionList.isEmpty()) return

        try {
            val prefs = SecurePrefs.create(context)
            prefs.remove("CURRENT_REGION")

            // These reads go straight to SecurePrefs with the bare names, not through regionKey,
            // so they pick up the tokens that were stored without a region.
            val deviceToken = prefs.getString("DEVICE_TOKEN")
            val userToken = prefs.getString("USER_TOKEN")
            val apiToken = prefs.getString("API_TOKEN")

            prefs.putString("USER_REGION_LIST", regionList.joinToString(","))
            // A null defaultRegion is stored as "", after which regionKey no longer adds a suffix
            // to sensitive keys.
            prefs.putString("DEFAULT_REGION", defaultRegion ?: "")

            for (region in regionList) {
                if (!deviceToken.isNullOrEmpty()) prefs.putString("DEVICE_TOKEN" + region, deviceToken)
                if (!apiToken.isNullOrEmpty()) prefs.putString("API_TOKEN" + region, apiToken)
                if (!userToken.isNullOrEmpty()) prefs.putString("USER_TOKEN" + region, userToken)
            }
        } catch (e: Exception) {
            Timber.e(e, "Error migrating shared preference data")
        }
    }

    /**
     * Reads a JSON array of strings written by putList and chooses the key the same way:
     * ALTERNATE_EMAILS is read from key + DEFAULT_REGION when a region is set, and every other key
     * through getString. A missing value gives "", which Gson parses to null; malformed JSON or a
     * non-array throws and is caught. Both cases end as an empty list.
     */
    fun getStringList(context: Context?, key: String?): ArrayList<String> {
        if (key.isNullOrEmpty()) return ArrayList()

        return try {
            val gson = Gson()
            val region = getSecureString(context, "DEFAULT_REGION")
            val json = if (region.isNotEmpty() && key == "ALTERNATE_EMAILS") {
                getStringWithSuffix(context, key, region)
            } else {
                getString(context, key)
            }

            val stringArray = gson.fromJson(json, Array<String>::class.java)
            stringArray?.toCollection(ArrayList()) ?: ArrayList()
        } catch (e: Exception) {
            Timber.tag("SharedPreferenceData").e(e, "Exception while retrieving data from Gson")
            ArrayList()
        }
    }

    /**
     * Region-resolved read with a default of false, so an absent key, a stored false and a failure
     * all look the same.
     */
    fun getBoolean(context: Context?, key: String?): Boolean {
        if (context == null || key.isNullOrEmpty()) return false
        return try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).getBoolean(finalKey, false)
        } catch (e: Exception) {
            Timber.e(e, "Error reading boolean for key: $key")
            false
        }
    }

    /**
     * Writes under the region-resolved key, so getBoolean only sees the value while the same
     * DEFAULT_REGION is set.
     */
    fun putBoolean(context: Context?, key: String?, value: Boolean) {
        if (context == null || key.isNullOrEmpty()) return
        try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).putBoolean(finalKey, value)
        } catch (e: Exception) {
            Timber.e(e, "Error saving boolean data for key: $key")
        }
    }

    /**
     * Logout reset: reads the listed values, wipes the whole store with clear, then writes them
     * back. All the reads must happen before clear, or the values are lost. Absent strings come
     * back as "", so those keys exist afterwards even if they did not before. Region-suffixed
     * tokens, the region list and DEFAULT_REGION are not kept and are removed.
     */
    fun preserveKeys(context: Context) {
        try {
            val prefs = SecurePrefs.create(context)

            val counter = prefs.getInt("COUNTER")
            val lastLaunchTimestamp = prefs.getString("LAST_LAUNCH")
            val locale = prefs.getString("LOCALE")
            val lastRespond = prefs.getString("LAST_LAUNCH_RESPONDS")
            val version = prefs.getString("VERSION_UPDATE_VALUE")
            val lastLaunchDate = prefs.getLong("LAST_LAUNCH_DATE_TIMESTAMP")
            val lastPopup = prefs.getLong("LAST_POPUP_DISPLAY_TIMESTAMP")
            val isRatePopupCanceled = prefs.getBoolean("IS_RATE_APP_POPUP_CANCELED")

            val dbPass = prefs.getString("DBPassPhrase")
            val dbVersion = prefs.getInt("pref_db_version")

            val isDarkModeSystemDefault = prefs.getBoolean("DARK_MODE_SYSTEM_DEFAULT")
            val isDarkMode = prefs.getBoolean("DARK_MODE")

            prefs.clear()

            prefs.putInt("COUNTER", counter)
            prefs.putString("LAST_LAUNCH", lastLaunchTimestamp ?: "")
            prefs.putString("LOCALE", locale ?: "")
            prefs.putString("LAST_LAUNCH_RESPONDS", lastRespond ?: "")
            prefs.putString("VERSION_UPDATE_VALUE", version ?: "")
            prefs.putLong("LAST_LAUNCH_DATE_TIMESTAMP", lastLaunchDate)
            prefs.putLong("LAST_POPUP_DISPLAY_TIMESTAMP", lastPopup)
            prefs.putBoolean("IS_RATE_APP_POPUP_CANCELED", isRatePopupCanceled)

            prefs.putString("DBPassPhrase", dbPass ?: "")
            prefs.putInt("pref_db_version", dbVersion)

            prefs.putBoolean("DARK_MODE_SYSTEM_DEFAULT", isDarkModeSystemDefault)
            prefs.putBoolean("DARK_MODE", isDarkMode)

            Timber.d("Preserved SharedPref values restored after logout.")
        } catch (e: Exception) {
            Timber.e(e, "Failed to preserve keys during logout using EncryptedSharedPref.")
        }
    }

    /**
     * Resolves and reads exactly as getString does. getStringList uses it to fetch DEFAULT_REGION,
     * which is not a sensitive key and so is read without a suffix.
     */
    fun getSecureString(context: Context?, key: String): String {
        if (context == null || key.isEmpty()) return ""
        return try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).getString(finalKey) ?: ""
        } catch (e: Exception) {
            Timber.e(e, "Error reading sharedPreferenceGetDataSuspend for key: $key")
            ""
        }
    }

    /**
     * Works like getString but takes an explicit region instead of DEFAULT_REGION, so a token for
     * another region can be read without switching the default. Non-sensitive keys ignore the
     * region. Example: ("USER_TOKEN", "EU") reads USER_TOKENEU.
     */
    fun getRegionString(context: Context?, key: String, region: String): String {
        if (context == null) return ""
        return try {
            val finalKey = if (isSensitiveKey(key)) key + region else key
            SecurePrefs.create(context).getString(finalKey) ?: ""
        } catch (e: Exception) {
            Timber.e(e, "Error retrieving shared preference data for key: $key")
            ""
        }
    }

    /**
     * Region-resolved read, where 0 means either a missing key or a failure.
     */
    fun getInt(context: Context?, key: String?): Int {
        if (context == null || key.isNullOrEmpty()) return 0
        return try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).getInt(finalKey, 0)
        } catch (e: Exception) {
            Timber.e(e, "Error retrieving integer data for key: $key")
            0
        }
    }

    /**
     * Region-resolved read, where 0L means either a missing key or a failure.
     */
    fun getLong(context: Context?, key: String?): Long {
        if (context == null || key.isNullOrEmpty()) return 0L
        return try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).getLong(finalKey, 0L)
        } catch (e: Exception) {
            Timber.e(e, "Error retrieving long data for key: $key")
            0L
        }
    }

    /**
     * Reads a JSON object that putMap stored under the bare key, with no region suffix, and copies
     * each entry. optString turns non-string values into text, for example {"n":5} gives "n" ->
     * "5". Missing data, empty data or data that fails to parse all return an empty map.
     */
    fun getMap(context: Context?, key: String?): HashMap<String, String> {
        val outputMap = HashMap<String, String>()
        if (context == null || key.isNullOrEmpty()) return outputMap

        try {
            val storedJson = SecurePrefs.create(context).getString(key)
            if (!storedJson.isNullOrEmpty()) {
                val jsonObject = JSONObject(storedJson)
                val iterator = jsonObject.keys()
                while (iterator.hasNext()) {
                    val jsonKey = iterator.next()
                    val value = jsonObject.optString(jsonKey, "")
                    outputMap[jsonKey] = value
                }
            }
        } catch (e: org.json.JSONException) {
            Timber.e(e, "JSON error while retrieving map from EncryptedDataStoreCompat")
        } catch (e: Exception) {
            Timber.e(e, "General error while retrieving map from EncryptedDataStoreCompat")
        }
        return outputMap
    }

    /**
     * Removes the region-resolved key. For a sensitive key, only the copy under the current
     * DEFAULT_REGION is deleted; the bare copy and copies for other regions stay.
     */
    fun remove(context: Context?, key: String?) {
        if (context == null || key.isNullOrEmpty()) return
        try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).remove(finalKey)
            Timber.d("Removed shared preference key: $key")
        } catch (e: Exception) {
            Timber.e(e, "Error removing shared preference key: $key")
        }
    }

    /**
     * A null value is stored as "", not removed. This method does not reject an empty key.
     */
    fun putString(context: Context?, key: String, value: String?) {
        if (context == null) return
        try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).putString(finalKey, value ?: "")
        } catch (e: Exception) {
            Timber.e(e, "Error setting secure preference data for key: $key")
        }
    }

    /**
     * Writes key + suffix exactly as given, without regionKey; putList uses it for the per-region
     * ALTERNATE_EMAILS.
     */
    fun putStringWithSuffix(context: Context?, key: String, value: String, suffix: String) {
        if (context == null) return

        try {
            SecurePrefs.create(context).putString(key + suffix, value)
        } catch (e: Exception) {
            Timber.e(e, "Error setting secure data for key: $key$suffix")
        }
    }

    /**
     * Rejects blank keys as well as empty ones, unlike the other setters.
     */
    fun putInt(context: Context?, key: String?, value: Int) {
        if (context == null || key.isNullOrBlank()) return
        try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).putInt(finalKey, value)
        } catch (e: Exception) {
            Timber.tag("SharedPreferenceData").e("Failed to set integer data for key: $key$e")
        }
    }

    /**
     * A null value is ignored, which leaves any stored long unchanged.
     */
    fun putLong(context: Context?, key: String?, value: Long?) {
        if (context == null || key.isNullOrEmpty() || value == null) return
        try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).putLong(finalKey, value)
        } catch (e: Exception) {
            Timber.e(e, "Error saving long data for key: $key")
        }
    }

    /**
     * Serializes the whole map as one JSON object under the bare key, replacing any earlier map;
     * getMap reads it back.
     */
    fun putMap(context: Context?, key: String?, inputMap: HashMap<String, String>) {
        if (context == null || key.isNullOrEmpty()) return

        try {
            val mutableMap = inputMap.toMutableMap()
            val jsonObject = JSONObject(mutableMap)
            SecurePrefs.create(context).putString(key, jsonObject.toString())
            Timber.d("Map data saved to EncryptedDataStoreCompat with key: $key")
        } catch (e: org.json.JSONException) {
            Timber.e(e, "JSON error while saving map to EncryptedDataStoreCompat")
        } catch (e: Exception) {
            Timber.e(e, "Error saving map data to EncryptedDataStoreCompat")
        }
    }

    /**
     * Takes non-null arguments and does no empty checks; the PIN is stored under the
     * region-resolved key exactly as given.
     */
    fun putPin(context: Context, key: String, value: String) {
        try {
            val finalKey = regionKey(context, key)
            SecurePrefs.create(context).putString(finalKey, value)
        } catch (e: Exception) {
            Timber.e(e, "Error setting PIN data for key: $key")
        }
    }

    fun putList(context: Context?, key: String?, dataList: List<*>) {
        if (context == null || key.isNullOrEmpty()) return

        try {
            val gson = Gson()
            val json = gson.toJson(dataList)
            val region = SecurePrefs.create(context).getString("DEFAULT_REGION") ?: ""

            if (region.isNotEmpty() && key == "ALTERNATE_EMAILS") {
                Timber.tag("SharedPreferenceData").d("Storing data for region: $region with key: $key value: $json")
                putStringWithSuffix(context, key, json, region)
            } else {
                Timber.tag("SharedPreferenceData").d("Storing data without region for key: $key value: $json")
                putString(context, key, json)
            }
        } catch (e: Exception) {
            Timber.e(e, "Error storing data by Gson for key: $key")
        }
    }

    /**
     * The SSO sign-in token the SSO details table holds for the signed-in email (EMAIL_ID) and this identity
     * provider; "" when there is none.
     */
    fun getSSOLoginToken(context: Context?, sourceIdp: String?): String? {
        // Returns null, not "", when the context is missing or when the database helper instance
        // is null. The email is read through getString and has no suffix, because EMAIL_ID is not
        // a sensitive key.
        if (context == null) return null
        return DatabaseHelperDashBoardInfo.getInstance(context)?.getToken("", sourceIdp, getString(context, "EMAIL_ID"))
    }

    companion object
}
