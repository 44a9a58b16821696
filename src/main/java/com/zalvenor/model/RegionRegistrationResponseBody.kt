package com.zalvenor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The region service's answer to a region registration: the regions where the sent identifiers are
 * registered, with their users; the name of the region registered in, and the regions with the app
 * updates announced there.
 */
class RegionRegistrationResponseBody {

    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("error-code")
    @Expose
    var errorCode: String? = null

    @SerializedName("error-message")
    @Expose
    var errorMessage: String? = null

    @SerializedName("registrations")
    @Expose
    var registrations: List<Registration>? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("data")
    @Expose
    var data: List<RegionUpdate> = emptyList()
}
