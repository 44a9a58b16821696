/*
 * Gson model mapping an integrity token to the JSON key "object", with an identifier that defaults
 * to empty.
 */
package com.login.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayIntegrityModel(
    @SerializedName("object")
    @Expose
    var integrityToken: String,
    @SerializedName("identifier")
    @Expose
    var identifier: String = ""
)
