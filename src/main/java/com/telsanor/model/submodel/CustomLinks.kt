/*
 * Carries one card link between Gson and Android parcels. Gson fills the three nullable strings
 * from JSON. writeToParcel and the Parcel constructor move them between screens, and CREATOR
 * rebuilds the object, so both sides must use the same field order.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A link shown under a card: its title, the link itself and where it opens (target).
 */
data class CustomLinks(
    @SerializedName("title")
    @Expose
    var title: String? = null,

    @SerializedName("link")
    @Expose
    var link: String? = null,

    @SerializedName("target")
    @Expose
    var target: String? = null
) : Parcelable {
    /**
     * Reads title, link and target in exactly the order writeToParcel writes them. Reordering
     * either side silently swaps values, because all three are strings, and a null written comes
     * back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(link)
        parcel.writeString(target)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomLinks> {
        override fun createFromParcel(parcel: Parcel): CustomLinks {
            return CustomLinks(parcel)
        }

        override fun newArray(size: Int): Array<CustomLinks?> {
            return arrayOfNulls(size)
        }
    }
}
