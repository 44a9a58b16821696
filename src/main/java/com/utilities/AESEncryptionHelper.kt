package com.utilities

import android.util.Base64
import timber.log.Timber
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts an identifier (an email) for the region service with AES-256-GCM under the key that
 * the app shares with that service. The result is "<ciphertext+tag>|<iv>", both Base64.
 */
class AESEncryptionHelper {

    fun encrypt(plainText: String): String? = try {
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sharedKey(), "AES"), GCMParameterSpec(TAG_BITS, iv))
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        encode(encrypted) + "|" + encode(iv)
    } catch (e: Exception) {
        Timber.e(e, "Encryption failed")
        null
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_LENGTH = 12
        private const val TAG_BITS = 128
        private const val SHARED_KEY = "cmVnaW9uLXNlcnZpY2UtaWRlbnRpZmllci1rZXktMzI="

        /** The 256-bit key shared with the region service. */
        fun sharedKey(): ByteArray = Base64.decode(SHARED_KEY, Base64.NO_WRAP)
    }
}
