/*
 * Holds the decoded update-notification answer as mutable, nullable properties that Gson fills
 * from the JSON keys. Any key absent from the JSON leaves its property null.
 */
package com.notification.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Answer of v02/update-notification; it names the action that was applied. */
class UpdateNotificationDataResponse {

    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("action")
    @Expose
    var action: String? = null

    @SerializedName("error-code")
    @Expose
    var errorCode: String? = null

    @SerializedName("error-message")
    @Expose
    var errorMessage: String? = null
}
