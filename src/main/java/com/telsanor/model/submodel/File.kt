package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One media file of a card: where it is, the text shown with it and its alternate text. It is
 * also Serializable because the media list is handed to the media screen as a Serializable extra.
 */
data class File(
    @SerializedName("url")
    @Expose
    var url: String? = null,

    @SerializedName("display-text")
    @Expose
    var displayText: String? = null,

    @SerializedName("alternate-text")
    @Expose
    var alternateText: String? = null
) : Parcelable, Serializable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(displayText)
        parcel.writeString(alternateText)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<File> {
        override fun createFromParcel(parcel: Parcel): File {
            return File(parcel)
        }

        override fun newArray(size: Int): Array<File?> {
            return arrayOfNulls(size)
        }
    }
}
