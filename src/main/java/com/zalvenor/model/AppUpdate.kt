package com.zalvenor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * An app update the region service announces: the message the update dialog shows, and whether
 * the update is forced.
 */
class AppUpdate {

    @SerializedName("force-update")
    @Expose
    var forceUpdate: Boolean = false

    @SerializedName("message")
    @Expose
    var message: String? = null
}
