/*
 * Receives a card's media files through Gson and moves them as a Parcelable. It writes a presence
 * flag (1 or 0), the list size, and then each File through that File's own writeToParcel. The
 * Parcel constructor reads them back in that order.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The media files attached to a card ("card-media").
 */
data class CardMedia(
    @SerializedName("files")
    @Expose
    var files: List<File>? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else List(parcel.readInt()) {
            File.CREATOR.createFromParcel(parcel)
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val list = files
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A null list writes only 0 and reads back as null; an empty list writes 1, 0 and
            // reads back as an empty list.
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardMedia> {
        override fun createFromParcel(parcel: Parcel): CardMedia {
            return CardMedia(parcel)
        }

        override fun newArray(size: Int): Array<CardMedia?> {
            return arrayOfNulls(size)
        }
    }
}
