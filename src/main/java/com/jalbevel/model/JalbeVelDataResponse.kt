package com.jalbevel.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Response to an answer on a card invitation: the action that was applied and the message to
 * show, or the error.
 */
data class JalbeVelDataResponse(
    @SerializedName("status")
    @Expose
    val status: String? = null,

    @SerializedName("error-code")
    @Expose
    val errorCode: String? = null,

    @SerializedName("error-message")
    @Expose
    val errorMessage: String? = null,

    @SerializedName("action")
    @Expose
    val action: String? = null,

    @SerializedName("message")
    @Expose
    val message: String? = null
)
