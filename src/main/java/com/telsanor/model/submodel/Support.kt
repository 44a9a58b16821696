/*
 * Carries one support contact from JSON, through Gson, and across Android parcels. Seven nullable
 * strings are written by writeToParcel and read back by the Parcel constructor in one shared
 * order, and CREATOR rebuilds the object. The ref value is compared elsewhere with ContactType
 * refs.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A support contact of a card: the "support" object and each entry of "contacts".
 */
data class Support(
    @SerializedName("ref")
    @Expose
    var ref: String? = null,

    @SerializedName("title")
    @Expose
    var title: String? = null,

    @SerializedName("name")
    @Expose
    var name: String? = null,

    @SerializedName("company")
    @Expose
    var company: String? = null,

    @SerializedName("email")
    @Expose
    var email: String? = null,

    @SerializedName("phone")
    @Expose
    var phone: String? = null,

    @SerializedName("message")
    @Expose
    var message: String? = null
) : Parcelable {
    /**
     * Reads the seven strings in the order writeToParcel writes them. All are strings, so swapping
     * two lines, such as email and phone, would not fail but would put each value in the other's
     * field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ref)
        parcel.writeString(title)
        parcel.writeString(name)
        parcel.writeString(company)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Support> {
        override fun createFromParcel(parcel: Parcel): Support {
            return Support(parcel)
        }

        override fun newArray(size: Int): Array<Support?> {
            return arrayOfNulls(size)
        }
    }
}
