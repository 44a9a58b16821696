/*
 * Runs a system fingerprint check and reports the outcome through a three-method listener.
 * authenticate first calls isFingerprintAvailable. If that returns false, it reports one hardware
 * error with a fixed message and stops. Otherwise it builds a strong-biometric prompt on the
 * activity and forwards each system callback to the listener on the main thread. Nothing is kept
 * between calls, so each call builds a new prompt.
 */
package fingerprint

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import com.dorbedex.dorbedex.R

/**
 * Fingerprint unlock for the pass code screen: a strong-biometric system prompt shown over
 * [activity], with Cancel leading back to the PIN pad. The result goes to [listener].
 */
class FingerprintHandler(
    private val context: Context,
    private val activity: Activity,
    private val listener: FingerprintListener
) {

    /**
     * The callbacks arrive on the activity's main executor, so implementers may update views
     * directly.
     */
    interface FingerprintListener {
        fun onAuthenticationError(errorCode: Int, error: String)
        fun onAuthenticationSucceeded()
        fun onAuthenticationFailed()
    }

    /** True when the device has an enrolled strong biometric (fingerprint). */
    fun isFingerprintAvailable(): Boolean {
        // canAuthenticate with an authenticator mask and setAllowedAuthenticators exist only from
        // API 30. Below that, the answer is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        // getSystemService can return null when the service is absent. That case also counts as
        // unavailable.
        val biometricManager = context.getSystemService(BiometricManager::class.java) ?: return false
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticate() {
        // The strong-biometric prompt needs Android 11; isFingerprintAvailable is false below it.
        if (!isFingerprintAvailable()) {
            // The same error code and message go out whether the API is too old, the service is
            // missing or no strong biometric is enrolled.
            listener.onAuthenticationError(
                BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT,
                context.getString(R.string.fingerprint_hardware_not_provide)
            )
            return
        }
        // With only BIOMETRIC_STRONG allowed and no device credential, the builder requires a
        // negative button, otherwise build throws. The handler for that button here is empty.
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle(context.getString(R.string.passcode_lock))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButton(context.getString(R.string.cancel), activity.mainExecutor) { _, _ -> }
            .build()
        // A new CancellationSignal is made per call and not stored. The prompt therefore ends
        // through the user or the system.
        prompt.authenticate(CancellationSignal(), activity.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    listener.onAuthenticationSucceeded()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    listener.onAuthenticationError(errorCode, errString.toString())
                }

                // This signals a finger that did not match. The prompt stays open for another try,
                // so this can fire several times before success or an error.
                override fun onAuthenticationFailed() {
                    listener.onAuthenticationFailed()
                }
            })
    }
}
