/*
 * Holds a brand's icon and background image strings, mapped from JSON keys by Gson and passed
 * between Android components as a Parcelable.
 */
package com.zenmedex.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Branding(
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("background-image") val backgroundImage: String? = null
) : Parcelable {
    /**
     * Reads the two strings in the same order that writeToParcel writes them; changing one order
     * without the other swaps icon and backgroundImage.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(icon)
        parcel.writeString(backgroundImage)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable framework can find it. newArray returns an all-null array of
     * the requested size.
     */
    companion object CREATOR : Parcelable.Creator<Branding> {
        override fun createFromParcel(parcel: Parcel): Branding {
            return Branding(parcel)
        }

        override fun newArray(size: Int): Array<Branding?> {
            return arrayOfNulls(size)
        }
    }
}
