package com.zalvenor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The region service's answer to a region metadata request.
 */
class RegionMetaDataResponse {

    @SerializedName("status")
    @Expose
    var status: String? = null
}
