package com.telsanor.model.submodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson keys use hyphens, so each field needs its SerializedName to bind. Serializable, because
 * Card parcels it with writeValue/readValue.
 */
data class AccessControl (
    @SerializedName("acs-enabled")
    @Expose
    val acsEnabled: Boolean = false,

    @SerializedName("config")
    @Expose
    val config: List<Config>
) : Serializable
