package com.zalvenor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A user registered with one of the identifiers in a region, as the region service lists it.
 */
class User {

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("registered-at")
    @Expose
    var registeredAt: String? = null
}
