package com.utilities

/** A stored sign-in token with the account and identity provider it belongs to. */
data class SsoDetails(val email: String, val sourceIdp: String, val token: String)
