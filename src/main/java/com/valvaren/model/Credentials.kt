/*
 * Maps a JSON object's app-link, token and status keys through Gson to three read-only string
 * properties.
 */
package com.valvaren.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Credentials(

    @field:SerializedName("app-link")
    @Expose
    val appLink: String,
    @field:SerializedName("token")
    @Expose
    val token: String,
    @field:SerializedName("status")
    @Expose
    val status: String
)
