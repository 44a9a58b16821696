/*
 * Notification record that Gson fills from JSON through the serialized names below, and that
 * Android can pass between components as a Parcelable. Every field is nullable text except
 * isExpired. writeToParcel and the Parcel constructor must walk the same fields in the same order,
 * because a Parcel carries values by position, not by name.
 */
package com.notification.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class Notification() : Parcelable {

    @SerializedName("id")
    @Expose
    var id: String? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("full-message")
    @Expose
    var fullMessage: String? = null

    @SerializedName("view-url-option")
    @Expose
    var viewUrlOption: String? = null

    @SerializedName("redirect-url")
    @Expose
    var redirectUrl: String? = null

    @SerializedName("sent-at")
    @Expose
    var sentAt: String? = null

    @SerializedName("read")
    @Expose
    var read: String? = null

    @SerializedName("read-at")
    @Expose
    var readAt: String? = null

    @SerializedName("media")
    @Expose
    var media: String? = null

    @SerializedName("device")
    @Expose
    var device: String? = null

    @SerializedName("message-category")
    @Expose
    var messageCategory: String? = null

    @SerializedName("expiration-date")
    @Expose
    var expirationDate: String? = null

    @SerializedName("is-expired")
    @Expose
    var isExpired: Boolean = false


    /**
     * No file descriptors are written, so the content flags are zero.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Notification> = object : Parcelable.Creator<Notification> {
            override fun createFromParcel(`in`: Parcel): Notification {
                return Notification(`in`)
            }

            override fun newArray(size: Int): Array<Notification?> {
                // Every slot starts null, and the caller fills it.
                return arrayOfNulls(size)
            }
        }
    }

    @SuppressLint("ParcelClassLoader")
    protected constructor(`in`: Parcel) : this() {
        id = `in`.readString()
        title = `in`.readString()
        message = `in`.readString()
        fullMessage = `in`.readString()
        viewUrlOption = `in`.readString()
        redirectUrl = `in`.readString()
        sentAt = `in`.readString()
        read = `in`.readString()
        readAt = `in`.readString()
        media = `in`.readString()
        device = `in`.readString()
        messageCategory = `in`.readString()
        expirationDate = `in`.readString()
        // The flag travels as a byte, and any non-zero byte reads back as true.
        isExpired = `in`.readByte().toInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(message)
        dest.writeString(fullMessage)
        dest.writeString(viewUrlOption)
        dest.writeString(redirectUrl)
        dest.writeString(sentAt)
        dest.writeString(read)
        dest.writeString(readAt)
        dest.writeString(media)
        dest.writeString(device)
        dest.writeString(messageCategory)
        dest.writeString(expirationDate)
        // true is written as 1 and false as 0, matching the read in the Parcel constructor.
        dest.writeByte((if (isExpired) 1 else 0).toByte())
    }
}
