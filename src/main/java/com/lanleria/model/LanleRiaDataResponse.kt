package com.lanleria.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanleria.model.submodel.LanleRia

/**
 * Response of the card invitation list: a page of the user's pending invitations, or the error.
 */
data class LanleRiaDataResponse(
    @SerializedName("status")
    @Expose
    val status: String? = null,

    @SerializedName("error-code")
    @Expose
    val errorCode: String? = null,

    @SerializedName("error-message")
    @Expose
    val errorMessage: String? = null,

    @SerializedName("card-invitations")
    @Expose
    val cardInvitations: ArrayList<LanleRia>? = null
)
