package com.zalvenor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A region as a registration answer lists it: its name and the app updates the region service
 * announces there for the app version that registered.
 */
class RegionUpdate {

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("updates")
    @Expose
    var updates: List<AppUpdate>? = null
}
