/*
 * Three optional strings bound from Gson keys and passed through a Parcel. Parcel writeString and
 * readString carry null, so absent values survive the round trip.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CardActivationInfo(
    @SerializedName("text")
    @Expose
    val text: String? = null,

    @SerializedName("description")
    @Expose
    val description: String? = null,

    @SerializedName("link")
    @Expose
    val link: String? = null


) : Parcelable {
    /**
     * Reads back in the same order as writeToParcel: text, description, link.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Reordering these writes would swap the fields on read, because the constructor assumes this
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(description)
        parcel.writeString(link)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardActivationInfo> {
        override fun createFromParcel(parcel: Parcel): CardActivationInfo {
            return CardActivationInfo(parcel)
        }

        override fun newArray(size: Int): Array<CardActivationInfo?> {
            return arrayOfNulls(size)
        }
    }
}
