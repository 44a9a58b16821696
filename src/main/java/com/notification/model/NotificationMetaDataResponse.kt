package com.notification.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Answer of v03/notifications-meta: counters, among them the card invitations. */
class NotificationMetaDataResponse {

    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("card-invitations")
    @Expose
    var cardInvitations: CardInvitations? = null

    /** Card invitation counters. */
    class CardInvitations {
        @SerializedName("new")
        @Expose
        var `new`: Int? = null

        @SerializedName("pending")
        @Expose
        var pending: Int? = null
    }
}
