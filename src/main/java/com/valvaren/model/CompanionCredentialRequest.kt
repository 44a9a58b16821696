package com.valvaren.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of the companion credentials call: the card whose access-control credentials are asked
 * for, with the user's and device's tokens.
 */
data class CompanionCredentialRequest(
    @SerializedName("card-id")
    @Expose
    val cardId: String? = null,

    @SerializedName("user-token")
    @Expose
    val userToken: String? = null,

    @SerializedName("device-token")
    @Expose
    val deviceToken: String? = null
)
