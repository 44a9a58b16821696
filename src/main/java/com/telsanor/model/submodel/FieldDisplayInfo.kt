/*
 * Carries a field's display settings from JSON, through Gson, and across Android parcels. The
 * Parcel constructor and writeToParcel handle the three nullable strings in one fixed order, and
 * CREATOR is how Android rebuilds the object from a parcel.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * How a card field is shown: its display type, and the link text and value used in place of the
 * field's own value.
 */
data class FieldDisplayInfo(
    @SerializedName("display-type")
    @Expose
    var displayType: String? = null,

    @SerializedName("link-text")
    @Expose
    var linkText: String? = null,

    @SerializedName("value")
    @Expose
    var value: String? = null
) : Parcelable {
    /**
     * Must read displayType, linkText and value in the order writeToParcel writes them. A swap
     * would not fail, since all three are strings; it would just show the wrong text.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayType)
        parcel.writeString(linkText)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FieldDisplayInfo> {
        override fun createFromParcel(parcel: Parcel): FieldDisplayInfo {
            return FieldDisplayInfo(parcel)
        }

        override fun newArray(size: Int): Array<FieldDisplayInfo?> {
            return arrayOfNulls(size)
        }
    }
}
