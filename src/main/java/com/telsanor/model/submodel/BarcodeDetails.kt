/*
 * Barcode settings bound from hyphenated Gson keys that can also be passed through an Android
 * Parcel. writeToParcel and the Parcel constructor must use the same order: barcodeType,
 * totpEnabled as an int, a presence int, then the inline TotpDetails data, and finally
 * barcodeValuePattern. The CREATOR companion rebuilds instances through that constructor.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BarcodeDetails (

    @SerializedName("barcode-type")
    @Expose
    var barcodeType: String? = null,

    @SerializedName("totp-enabled")
    @Expose
    var totpEnabled: Boolean,

    @SerializedName("totp-details")
    @Expose
    var totpDetails: TotpDetails? = null,

    @SerializedName("barcode-value-pattern")
    @Expose
    var barcodeValuePattern: String? = null

) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. Any nonzero int becomes true
     * for totpEnabled.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt() != 0,
        // presence flag followed by the inline TotpDetails data
        if (parcel.readInt() == 0) null else TotpDetails.CREATOR.createFromParcel(parcel),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(barcodeType)
        parcel.writeInt(if (totpEnabled) 1 else 0)
        // totpDetails is a var property, so Kotlin cannot smart-cast it. The local copy lets the
        // else branch call writeToParcel without a null check.
        val totpDetails = this.totpDetails
        if (totpDetails == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Nested data is written inline rather than as a Parcelable with a class name. That is
            // why the constructor calls TotpDetails.CREATOR directly after reading the presence
            // flag.
            totpDetails.writeToParcel(parcel, flags)
        }
        parcel.writeString(barcodeValuePattern)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BarcodeDetails> {
        override fun createFromParcel(parcel: Parcel): BarcodeDetails {
            return BarcodeDetails(parcel)
        }

        override fun newArray(size: Int): Array<BarcodeDetails?> {
            return arrayOfNulls(size)
        }
    }
}
