package com.telsanor.model.submodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A device registered to the user.
 */
data class Device(
    @SerializedName("device-make")
    @Expose
    var deviceMake: String? = null,

    @SerializedName("device-model")
    @Expose
    var deviceModel: String? = null,

    @SerializedName("device-type")
    @Expose
    var deviceType: String? = null,

    @SerializedName("device-registered")
    @Expose
    var deviceRegistered: String? = null,

    @SerializedName("device-identifier")
    @Expose
    var deviceIdentifier: String? = null
)
