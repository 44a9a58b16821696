package auth

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import com.dorbedex.dorbedex.R

/**
 * Unlocks the app with the device's own lock: a strong biometric or the device PIN, pattern or
 * password, through the system prompt shown over [activity]. The result goes to [listener].
 */
class AuthHelper(
    private val context: Context,
    private val activity: Activity,
    private val listener: Listener
) {

    interface Listener {
        /** The user passed the device lock. */
        fun onUnlock()

        /** The prompt ended without unlocking (cancelled, locked out, no lock set, ...). */
        fun onError2(errorCode: Int, error: String)

        /** One biometric attempt was not recognised; the prompt stays open. */
        fun onFingerprintFailed()
    }

    private var cancellationSignal: CancellationSignal? = null

    /** True when the device has a secure lock that the system prompt can ask for. */
    fun isAvailable(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val keyguardManager = context.getSystemService(KeyguardManager::class.java)
        return keyguardManager?.isDeviceSecure == true
    }

    fun authenticate() {
        // The system prompt takes the device credential from Android 10 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            listener.onError2(
                BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                context.getString(R.string.lock_screen_unlock_msg)
            )
            return
        }
        val builder = BiometricPrompt.Builder(activity)
            .setTitle(context.getString(R.string.passcode_lock))
            .setSubtitle(context.getString(R.string.lock_screen_unlock_msg))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
        } else {
            @Suppress("DEPRECATION")
            builder.setDeviceCredentialAllowed(true)
        }
        val signal = CancellationSignal()
        cancellationSignal = signal
        builder.build().authenticate(signal, activity.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    cancellationSignal = null
                    listener.onUnlock()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    cancellationSignal = null
                    listener.onError2(errorCode, errString.toString())
                }

                override fun onAuthenticationFailed() {
                    listener.onFingerprintFailed()
                }
            })
    }

    fun isAuthInProgress(): Boolean = cancellationSignal != null

    fun cancelAuthentication() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }
}
