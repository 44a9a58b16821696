/*
 * Holds the status, message and code of a failed SSO token refresh.
 */
package com.telsanor

data class RefreshSSOTokenErrorEvent(
    val status: String,
    val errorMessage: String,
    val errorCode: String
)
