package com.utilities

/**
 * The hash algorithm names a card's TOTP details may give.
 */
enum class TotpShaType(val type: String) {
    SHA1("sha1"),
    SHA256("sha256"),
    SHA512("sha512")
}
