/*
 * Looks up the registered region for an email. The email is first saved to preferences on the main
 * thread and then encrypted. The two parts of the encrypted text go to fetchRegisteredRegion with
 * app and device details and this fragment. Any exception is only logged.
 */
package com.quarevex

import android.os.Build
import app.resources.StringIds
import com.utilities.DeviceID
import com.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun RegisterEmailFragment.registerRegionsCoroutine(email: String) {
    try {
        withContext(Dispatchers.Main) {
            saveLoginEmailStep(email)
        }

        // A null result throws here, so fetchRegisteredRegion is skipped and the failure only
        // reaches the log in the catch below.
        val encryptedData = encryptionHelper.encrypt(email) ?: throw IllegalStateException("Encryption failed")
        // The encrypted text is expected to hold two parts split by "|". Without a separator,
        // parts[1] throws and the fetch is skipped.
        val parts = encryptedData.split("|")

        // API levels above O (26) get "aes-256-gcm", while O and below get "aes-gcm".
        val aesCipherTransformation = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            "aes-256-gcm"
        } else {
            "aes-gcm"
        }

        loginSessionHelper.fetchRegisteredRegion(
            requireContext(),
            parts[0],
            "id123",
            Utils.getVersionCodeName(requireContext(), false),
            resources.getString(StringIds.clientAppName),
            resources.getString(StringIds.clientAppName),
            Build.MANUFACTURER,
            DeviceID().getDeviceId(requireContext()),
            Build.MODEL,
            this,
            aesCipherTransformation,
            parts[1]
        )
    } catch (e: Exception) {
        Timber.tag(RegisterEmailFragment.tag).e(e, "Error in callRegisteredRegions")
    }
}
