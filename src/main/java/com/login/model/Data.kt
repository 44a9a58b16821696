/*
 * Gson-mapped account payload that is also Parcelable, so it can be passed between Android
 * components; every field is a string defaulting to empty.
 */
package com.login.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("registered")
    @Expose
    var registered: String = "",
    @SerializedName("credentials")
    @Expose
    var credentials: String = "",
    @SerializedName("cards")
    @Expose
    var cards: String = "",
    @SerializedName("photo")
    @Expose
    var photo: String = "",
    @SerializedName("name")
    @Expose
    var name: String = "",
    @SerializedName("auth-token")
    @Expose
    var authToken: String = ""
) : Parcelable {
    /**
     * Reads the six strings in the same order that writeToParcel writes them. Reordering either
     * side assigns values to the wrong fields, and a null read throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(registered)
        parcel.writeString(credentials)
        parcel.writeString(cards)
        parcel.writeString(photo)
        parcel.writeString(name)
        parcel.writeString(authToken)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android locates a Parcelable's factory through a static field with
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<Data> {
        override fun createFromParcel(parcel: Parcel): Data {
            return Data(parcel)
        }

        override fun newArray(size: Int): Array<Data?> {
            return arrayOfNulls(size)
        }
    }
}
