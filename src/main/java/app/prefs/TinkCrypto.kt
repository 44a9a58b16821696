/*
 * Encrypts and decrypts strings with a Tink AEAD primitive and passes ciphertext around as Base64
 * text without line breaks. getAead builds the primitive once from an AES256-GCM keyset kept in
 * app shared preferences, then caches it for later calls. encrypt and decrypt2 both go through
 * getAead and turn any failure into "", including a failed setup.
 */
package app.prefs

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import java.security.Security
import timber.log.Timber

object TinkCrypto {
    @Volatile
    private var cachedAead: Aead? = null

    /**
     * Expects output from encrypt: Base64 without line breaks and no associated data. Bad Base64,
     * a wrong key or altered bytes all return "", and so does a plaintext that really was empty,
     * so "" alone does not mean failure.
     */
    fun decrypt2(context: Context, ciphertextBase64: String): String =
        try {
            val aead = getAead(context)
            val ciphertextBytes = Base64.decode(ciphertextBase64, Base64.NO_WRAP)
            val decrypted = aead.decrypt(ciphertextBytes, null)
            String(decrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            Timber.e(e, "Decryption failed")
            ""
        }

    /**
     * Tink's AES-GCM uses a fresh random nonce on each call, so the same plaintext encrypts to
     * different text each time.
     */
    fun encrypt(context: Context, plaintext: String): String =
        try {
            val aead = getAead(context)
            val plainBytes = plaintext.toByteArray(Charsets.UTF_8)
            val ciphertext = aead.encrypt(plainBytes, null)
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        } catch (e: Exception) {
            Timber.e(e, "Encryption failed")
            ""
        }

    /**
     * Double-checked lazy setup. The read outside the lock returns the cached primitive, and the
     * second check inside the lock stops two threads from both building one. A failure is not
     * cached, so the next call tries again, and the failure is thrown as IllegalStateException.
     */
    fun getAead(context: Context): Aead {
        cachedAead?.let { return it }
        return synchronized(this) {
            cachedAead?.let { return it }
            try {
                Timber.d("Tink: Registering AeadConfig")
                AeadConfig.register()
                Timber.d("Tink: Creating AndroidKeysetManager")
                // Loads the keyset named tink_aead_key from the tink_key_pref preferences file, or
                // creates a new AES256_GCM keyset there if none exists.
                val keysetHandle = AndroidKeysetManager.Builder()
                    .withSharedPref(
                        context.applicationContext,
                        "tink_aead_key",
                        "tink_key_pref"
                    )
                    .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                    // Without an Android keystore the keyset stays unencrypted, as Tink itself
                    // does when it cannot use the keystore.
                    .apply {
                        if (Security.getProvider("AndroidKeyStore") != null) {
                            withMasterKeyUri("android-keystore://tink_master_key")
                        }
                    }
                    .build()
                    .keysetHandle

                val aead = keysetHandle.getPrimitive(Aead::class.java)
                cachedAead = aead
                Timber.d("Tink AEAD initialized successfully")
                aead
            } catch (ex: Exception) {
                Timber.e(ex, "Tink AEAD init failed")
                throw IllegalStateException("Unable to initialize Tink AEAD", ex)
            }
        }
    }
}
