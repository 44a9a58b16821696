package com.valvaren.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Response of the companion credentials call: the card and its access-control vendor and
 * credentials.
 */
data class CompanionCredentialResponse(
    @SerializedName("card-id")
    @Expose
    val cardID: String? = null,

    @SerializedName("access-control")
    @Expose
    val accessControl: AccessControl? = null
) {
    data class AccessControl(
        @SerializedName("vendor")
        @Expose
        val vendor: String? = null,

        @SerializedName("credentials")
        @Expose
        val credentials: Credentials? = null
    )
}
