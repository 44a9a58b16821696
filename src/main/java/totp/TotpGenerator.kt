/*
 * Derives a numeric one-time code from a shared secret and the time step: the step counter is
 * signed with HMAC, and four bytes picked from the hash are cut down to the configured digits.
 */
package totp

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow

/** Computes time-based one-time passwords (RFC 6238, with the dynamic truncation of RFC 4226). */
class TotpGenerator(private val secret: ByteArray, private val totpConfig: TotpConfig) {

    /** The code for the time step that holds [timestamp] (milliseconds). */
    fun generate(timestamp: Long = System.currentTimeMillis()): String {
        val stepMillis = totpConfig.timeUnit.toMillis(totpConfig.timeStep)
        // With a 30 s step, a timestamp of 95000 ms gives counter 3; a step of zero pins the
        // counter at 0.
        val counter = if (stepMillis > 0) timestamp / stepMillis else 0
        val mac = Mac.getInstance(totpConfig.hashAlgorithm.macName)
        mac.init(SecretKeySpec(secret, "RAW"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        val offset = hash[hash.size - 1].toInt() and 0x0F
        // Masking the top byte with 0x7F keeps the 31-bit value non-negative.
        val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
                ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                (hash[offset + 3].toInt() and 0xFF)
        // With six digits, 123456789 becomes 456789, and 42 is padded to 000042.
        val code = binary % 10.0.pow(totpConfig.digitsLen).toLong()
        return code.toString().padStart(totpConfig.digitsLen, '0')
    }
}
