/*
 * Gson model pairing a token with its source, both defaulting to empty strings.
 */
package com.login.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AuthIdentity(
    @SerializedName("token")
    @Expose
    var token: String = "",
    @SerializedName("source")
    @Expose
    var source: String = ""
)
