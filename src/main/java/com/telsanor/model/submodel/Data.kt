package com.telsanor.model.submodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One refreshed SSO token in a refresh-tokens response: the institution and e-mail it belongs to,
 * the token, its code ("INVALID" when it must be dropped) and the seconds until the next retry.
 */
data class Data(
    @SerializedName("institution-id")
    @Expose
    var institutionId: String? = null,

    @SerializedName("email")
    @Expose
    var email: String? = null,

    @SerializedName("token")
    @Expose
    var token: String? = null,

    @SerializedName("code")
    @Expose
    var code: String? = null,

    @SerializedName("retry-interval")
    @Expose
    var retryInterval: Long? = null
)
