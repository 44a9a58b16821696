package com.telsanor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The register-user-device response: its status, and the error code/message when it failed.
 */
data class PushDeviceNotificationTokenDataResponse(
    @SerializedName("status")
    @Expose
    val status: String? = null,

    @SerializedName("error-code")
    @Expose
    val errorCode: String? = null,

    @SerializedName("error-message")
    @Expose
    val errorMessage: String? = null
)
