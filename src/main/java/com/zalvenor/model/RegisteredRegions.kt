/*
 * Carries an email and its registered region names, filled by Gson, and passes them between
 * Android components as a Parcelable. The parcel holds the email followed by the string list, and
 * the Parcel constructor reads them back in that order.
 */
package com.zalvenor.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RegisteredRegions( @Expose
                         @SerializedName("email")
                         val email: String?,
                         @Expose
                         @SerializedName("registered-regions")
                         val regions: ArrayList<String>?) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.createStringArrayList()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        // A null list is written as a marker that createStringArrayList reads back as null.
        parcel.writeStringList(regions)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RegisteredRegions> {
        override fun createFromParcel(parcel: Parcel): RegisteredRegions {
            return RegisteredRegions(parcel)
        }

        override fun newArray(size: Int): Array<RegisteredRegions?> {
            return arrayOfNulls(size)
        }
    }


}
