/*
 * Holds the error details posted when a refresh fails; only message and code are readable.
 */
package com.telsanor

class SyncErrorInfo(private val status: String, val errorMessage: String, val errorCode: String)
