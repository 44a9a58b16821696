/*
 * Receives a card's activation and completion steps through Gson and moves them between components
 * as a Parcelable. The Parcel constructor must read the same layout that writeToParcel writes, in
 * the same order, so the two change together. Activation entries use their own Parcelable code.
 * Completion entries are written as three plain strings: text, description and link.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * What a card asks of its holder: the activation steps and the completion steps.
 */
data class CardActionInfo(
    @SerializedName("card-activation-info")
    @Expose
    var cardActivationInfo: List<CardActivationInfo>? = null,

    @SerializedName("card-completion-info")
    @Expose
    var cardCompletionInfo: List<CardCompletionInfo>? = null
) : Parcelable {
    // Each list is written as a presence flag, then its size, then its entries.
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else List(parcel.readInt()) {
            // Each entry reads its own fields straight from the shared parcel, so it must consume
            // exactly what its writeToParcel wrote.
            CardActivationInfo.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else List(parcel.readInt()) {
            // A null string read back here becomes an empty string.
            CardCompletionInfo(
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: ""
            )
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val activation = cardActivationInfo
        if (activation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Example: two steps write 1, 2 and then each step's fields. An empty list writes 1, 0
            // and reads back as an empty list, not null.
            parcel.writeInt(activation.size)
            activation.forEach { it.writeToParcel(parcel, flags) }
        }
        val completion = cardCompletionInfo
        if (completion == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(completion.size)
            completion.forEach {
                parcel.writeString(it.text)
                parcel.writeString(it.description)
                parcel.writeString(it.link)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardActionInfo> {
        override fun createFromParcel(parcel: Parcel): CardActionInfo {
            return CardActionInfo(parcel)
        }

        override fun newArray(size: Int): Array<CardActionInfo?> {
            return arrayOfNulls(size)
        }
    }
}
