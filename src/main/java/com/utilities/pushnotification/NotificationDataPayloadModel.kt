/*
 * Holds a push notification's data payload, built from the message's string map or from a Parcel,
 * so it can pass between Android components. The map constructor turns snake_case keys into
 * properties; writeToParcel and CREATOR move the same fields in one fixed order.
 */
package com.utilities.pushnotification

import android.os.Parcel
import android.os.Parcelable

data class NotificationDataPayloadModel(
    var fullMessage: String? = "",
    var notificationId: String? = "",
    var viewUrlOption: String? = "",
    var redirectUrl: String? = "",
    var sentAt: String? = "",
    var title: String? = "",
    var message: String? = "",
    var media: String? = "",
    var messageCategory: String? = "",
    var expirationDate: String? = "",
    var isExpired: Boolean = false
) : Parcelable {

    /**
     * A null map or missing key yields null rather than the declared default, since every value is
     * passed explicitly; the body key fills message. String.toBoolean makes only "true", in any
     * case, give true: "1" or "yes" give false, and an absent key gives false.
     */
    constructor(map: Map<String, String>?) : this(
        fullMessage = map?.get("full_message"),
        notificationId = map?.get("notification_id"),
        viewUrlOption = map?.get("view_url_option"),
        redirectUrl = map?.get("redirect_url"),
        sentAt = map?.get("sent_at"),
        title = map?.get("title"),
        message = map?.get("body"),
        media = map?.get("media"),
        messageCategory = map?.get("message_category"),
        expirationDate = map?.get("expiration_date"),
        isExpired = map?.get("is_expired")?.toBoolean() ?: false
    )

    /**
     * Write order must match createFromParcel exactly; a new field has to be added at the same
     * position in both, or every later read shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fullMessage)
        parcel.writeString(notificationId)
        parcel.writeString(viewUrlOption)
        parcel.writeString(redirectUrl)
        parcel.writeString(sentAt)
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(media)
        parcel.writeString(messageCategory)
        parcel.writeString(expirationDate)
        // The flag travels as an Int, 1 or 0, and is read back as true for any non-zero value.
        parcel.writeInt(if (isExpired) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so it becomes the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<NotificationDataPayloadModel> {
        override fun createFromParcel(parcel: Parcel): NotificationDataPayloadModel {
            return NotificationDataPayloadModel(
                fullMessage = parcel.readString(),
                notificationId = parcel.readString(),
                viewUrlOption = parcel.readString(),
                redirectUrl = parcel.readString(),
                sentAt = parcel.readString(),
                title = parcel.readString(),
                message = parcel.readString(),
                media = parcel.readString(),
                messageCategory = parcel.readString(),
                expirationDate = parcel.readString(),
                isExpired = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<NotificationDataPayloadModel?> {
            return arrayOfNulls(size)
        }
    }
}
