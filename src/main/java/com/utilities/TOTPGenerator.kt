/*
 * Produces and checks time-based one-time codes from a TotpDetails record. Both public functions
 * build the same settings the same way: the period from periodSecOf, the digit count (8 when
 * unset), and a hash algorithm matched from the algorithm string. They then decode the Base32
 * secret and pass a TotpConfig to TotpGenerator. Failures are logged and turned into an empty
 * string or false instead of being thrown, and the object keeps no state between calls.
 */
package com.utilities

import com.telsanor.model.submodel.TotpDetails
import encoding.Base32Decoder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import timber.log.Timber
import totp.TotpConfig
import totp.TotpGenerator
import totp.TotpHashAlgorithm

object TOTPGenerator {

    /** The code's period in seconds; a zero or negative period falls back to 30 seconds. */
    fun periodSecOf(totpDetails: TotpDetails): Long = totpDetails.periodSec.takeIf { it > 0 } ?: 30L

    fun generateTOTP(totpDetails: TotpDetails): String {
        return try {
            // With no secret the whole function returns an empty string at once, the same result
            // callers get on failure.
            val b32Secret = totpDetails.parameters.secret ?: return ""
            val periodSec = periodSecOf(totpDetails)
            val digitsTOTP = totpDetails.parameters.digits ?: 8
            // Only exact matches on the TotpShaType type values choose SHA256 or SHA512; any other
            // value falls back to SHA1.
            val hashAlgorithm = when (totpDetails.algorithm) {
                TotpShaType.SHA1.type -> TotpHashAlgorithm.SHA1
                TotpShaType.SHA256.type -> TotpHashAlgorithm.SHA256
                TotpShaType.SHA512.type -> TotpHashAlgorithm.SHA512
                else -> TotpHashAlgorithm.SHA1
            }

            val config = TotpConfig(
                timeStep = periodSec,
                timeUnit = TimeUnit.SECONDS,
                digitsLen = digitsTOTP,
                hashAlgorithm = hashAlgorithm
            )
            // An exception from decoding or generating is caught below, so callers get an empty
            // string, not an exception.
            val secretDecoded = Base32Decoder.getInstance().decode(b32Secret)

            val totpGenerator = TotpGenerator(secret = secretDecoded, totpConfig = config)
            val generatedOTP = totpGenerator.generate()
            generatedOTP

        } catch (e: NoSuchAlgorithmException) {
            // The two specific exception types are caught before Exception so each gets its own
            // log message.
            Timber.tag("TOTPGenerator").e(e, "NoSuchAlgorithmException")
            ""
        } catch (e: InvalidKeyException) {
            Timber.tag("TOTPGenerator").e(e, "InvalidKeyException")
            ""
        } catch (e: Exception) {
            Timber.tag("TOTPGenerator").e(e, "General Exception")
            ""
        }
    }

    fun verifyTOTP(inputCode: String, totpDetails: TotpDetails): Boolean {
        return try {
            // A missing secret means no code can match, so the result is false.
            val b32Secret = totpDetails.parameters.secret ?: return false
            val periodSec = periodSecOf(totpDetails)
            val digitsTOTP = totpDetails.parameters.digits ?: 8
            val hashAlgorithm = when (totpDetails.algorithm) {
                TotpShaType.SHA1.type -> TotpHashAlgorithm.SHA1
                TotpShaType.SHA256.type -> TotpHashAlgorithm.SHA256
                TotpShaType.SHA512.type -> TotpHashAlgorithm.SHA512
                else -> TotpHashAlgorithm.SHA1
            }

            val config = TotpConfig(
                timeStep = periodSec,
                timeUnit = TimeUnit.SECONDS,
                digitsLen = digitsTOTP,
                hashAlgorithm = hashAlgorithm
            )

            val secretDecoded = Base32Decoder.getInstance().decode(b32Secret)
            val totpGenerator = TotpGenerator(secretDecoded, config)
            
            // Check current, previous, and next time step for sync variances
            val currentTime = System.currentTimeMillis()
            // Accepts a code from one period before or after now as well, so a 30 s period gives a
            // 90 s window; the offsets scale with periodSec.
            val validCodes = listOf(
                totpGenerator.generate(currentTime),
                totpGenerator.generate(currentTime - (periodSec * 1000)),
                totpGenerator.generate(currentTime + (periodSec * 1000))
            )
            
            // The match is an exact string match, so a 6-digit entry checked against the default 8
            // digits is never valid.
            val isValid = validCodes.contains(inputCode)
            Timber.tag("TOTPGenerator").d("TOTP Verification: $isValid")
            isValid
        } catch (e: Exception) {
            Timber.tag("TOTPGenerator").e(e, "TOTP Verification Failed")
            false
        }
    }
}
