/*
 * Carries a sync error's status, message and code as a value.
 */
package com.telsanor

data class SyncErrorEvent(val status: String, val errorMessage: String, val errorCode: String)
