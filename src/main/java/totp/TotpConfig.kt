package totp

import java.util.concurrent.TimeUnit

/** The parameters of a time-based one-time password (RFC 6238). */
data class TotpConfig(
    val timeStep: Long,
    val timeUnit: TimeUnit,
    val digitsLen: Int,
    val hashAlgorithm: TotpHashAlgorithm
)
