/*
 * Holds a Google account email together with its ID token as one value.
 */
package com.login

data class CachedGoogleSession(
    val email: String,
    val googleIdToken: String
)
