/*
 * Holds how a card's one-time codes are generated, filled by Gson from JSON and moved across
 * Android parcels. TotpParameters is not Parcelable, so TotpDetails writes its secret and digits
 * inline after algorithm and periodSec, and rebuilds the nested object when reading.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * How a card's time-based one-time codes are made: the hash algorithm, the period in seconds and
 * the parameters (Base32 secret and number of digits).
 */
data class TotpDetails(
    @SerializedName("algorithm")
    @Expose
    var algorithm: String? = null,

    @SerializedName("period-sec")
    @Expose
    var periodSec: Long = 0,

    @SerializedName("parameters")
    @Expose
    var parameters: TotpParameters = TotpParameters()
) : Parcelable {
    /**
     * Rebuilds the nested parameters from the two values writeToParcel writes last. digits goes
     * through readValue, so a missing digit count stays null instead of turning into 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readLong(),
        TotpParameters(
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as Int?
        )
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(algorithm)
        parcel.writeLong(periodSec)
        parcel.writeString(parameters.secret)
        // writeValue tags the value's type, which lets a null digits survive the round trip.
        parcel.writeValue(parameters.digits)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TotpDetails> {
        override fun createFromParcel(parcel: Parcel): TotpDetails {
            return TotpDetails(parcel)
        }

        override fun newArray(size: Int): Array<TotpDetails?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * Plain Gson holder nested under "parameters". It has no parcel code of its own; TotpDetails
 * writes and reads its two fields.
 */
data class TotpParameters(
    @SerializedName("secret")
    @Expose
    var secret: String? = null,

    @SerializedName("digits")
    @Expose
    var digits: Int? = null
)
