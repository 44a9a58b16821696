package com.zalvenor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The authentication block of a registered-region request.
 */
class AuthenticationData {

    @SerializedName("tag")
    @Expose
    var tag: String? = null

    @SerializedName("alg")
    @Expose
    var alg: String? = null
}
