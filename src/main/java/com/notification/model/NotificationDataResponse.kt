package com.notification.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Answer of v02/notifications: one page of the user's notifications. */
class NotificationDataResponse {

    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("notifications")
    @Expose
    var notifications: ArrayList<Notification>? = null
}
