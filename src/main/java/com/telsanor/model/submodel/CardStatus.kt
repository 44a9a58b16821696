/*
 * Receives the text, background color and apply flag of a card's status through Gson, and moves
 * them as a Parcelable: two strings followed by one int.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The status shown on a card ("card-status"): its text, background color and whether it applies.
 */
data class CardStatus(
    @SerializedName("status-text")
    @Expose
    var statusText: String? = null,

    @SerializedName("status-bg-color")
    @Expose
    var statusBgColor: String? = null,

    @SerializedName("apply-status")
    @Expose
    var applyStatus: Boolean = false
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes. applyStatus comes back true for any non-zero int,
     * and writeToParcel writes 1 for true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(statusText)
        parcel.writeString(statusBgColor)
        parcel.writeInt(if (applyStatus) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardStatus> {
        override fun createFromParcel(parcel: Parcel): CardStatus {
            return CardStatus(parcel)
        }

        override fun newArray(size: Int): Array<CardStatus?> {
            return arrayOfNulls(size)
        }
    }
}
