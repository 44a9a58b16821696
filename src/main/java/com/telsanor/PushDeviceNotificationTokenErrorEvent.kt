/*
 * Holds the status, message and code of a failed push-token registration.
 */
package com.telsanor

data class PushDeviceNotificationTokenErrorEvent(
    val status: String,
    val errorMessage: String,
    val errorCode: String
)
