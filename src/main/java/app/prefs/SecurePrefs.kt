/*
 * Keeps key-value pairs in one private SharedPreferences file, passing each value through
 * TinkCrypto.encrypt before it is stored and through TinkCrypto.decrypt2 after it is read. Every
 * typed put converts its value to a string and reuses putString, and the typed gets parse the
 * string that getString returns, so every stored entry is a string. Instances come only from
 * create, which binds both the preferences and the crypto calls to the application context.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson

class SecurePrefs private constructor(
        private val prefs: SharedPreferences,
        private val context: Context) {

    companion object {
        private val gson: Gson = Gson()
        fun create(context: Context): SecurePrefs {
            val prefs = context.applicationContext.getSharedPreferences("secure_encrypted_prefs", Context.MODE_PRIVATE)
            return SecurePrefs(prefs, context.applicationContext)
        }
    }

    // Values are stored encrypted; a value that cannot be decrypted yields the default.
    fun getString(key: String, defaultValue: String? = null): String? {
        // A missing key skips decryption entirely, and a null result from the let falls back to
        // defaultValue through the elvis.
        return prefs.getString(key, null)?.let {

            try {
                TinkCrypto.decrypt2(context, it)
            } catch (e: Exception) {
                defaultValue
            }
        } ?: defaultValue
    }

    fun putString(key: String, value: String?) {
        // A null value stays null, and putString with null on the editor removes the key.
        val encrypted = value?.let { TinkCrypto.encrypt(context, it) }
        prefs.edit { putString(key, encrypted) }
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        // For example, a stored "42" gives 42, while "abc" or a value that fails to decrypt gives
        // defaultValue.
        return getString(key)?.toIntOrNull() ?: defaultValue
    }

    fun putInt(key: String, value: Int) {
        putString(key, value.toString())
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        // toBoolean is true only for "true" in any letter case, so any other stored text reads as
        // false rather than defaultValue.
        return getString(key)?.toBoolean() ?: defaultValue
    }

    fun putBoolean(key: String, value: Boolean) {
        putString(key, value.toString())
    }

    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return getString(key)?.toLongOrNull() ?: defaultValue
    }

    fun putLong(key: String, value: Long) {
        putString(key, value.toString())
    }

    fun putFloat(key: String, value: Float) {
        putString(key, value.toString())
    }

    /**
     * Only the raw key is checked, so this is true even when the stored value can no longer be
     * decrypted.
     */
    fun containsKey(key: String): Boolean {
        return prefs.contains(key)
    }

    fun remove(key: String) {
        prefs.edit { remove(key) }
    }

    fun clear() {
        prefs.edit { clear() }
    }
}
