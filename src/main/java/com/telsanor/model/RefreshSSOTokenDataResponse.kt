package com.telsanor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.telsanor.model.submodel.Data

/**
 * The refresh-tokens response: its status and message, and one entry per refreshed SSO token.
 */
data class RefreshSSOTokenDataResponse(
    @SerializedName("status")
    @Expose
    val status: String? = null,

    @SerializedName("message")
    @Expose
    val message: String? = null,

    @SerializedName("data")
    @Expose
    val data: List<Data>? = null
)
