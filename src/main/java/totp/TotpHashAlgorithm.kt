package totp

/** The HMAC that a time-based one-time password is computed with. */
enum class TotpHashAlgorithm(val macName: String) {
    SHA1("HmacSHA1"),
    SHA256("HmacSHA256"),
    SHA512("HmacSHA512")
}
