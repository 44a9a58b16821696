/*
 * Holds a JSON reply with a code, message, status and a RegisteredRegions payload, filled by Gson,
 * and passes it between Android components as a Parcelable. The parcel carries only status, code
 * and message, in that order, so a copy rebuilt from a parcel has data null.
 */
package com.zalvenor.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetRegisteredRegionResponse() : Parcelable {

    @Expose
    @SerializedName("code")
    var code: String? = null

    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("status")
    var status: String? = null

    @Expose
    @SerializedName("data")
    var data: RegisteredRegions? = null
        /**
         * Outside code can read data but not assign it; Gson fills it by reflection.
         */
        private set

    constructor(parcel: Parcel) : this() {
        status = parcel.readString()
        code = parcel.readString()
        message = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeString(code)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetRegisteredRegionResponse> {
        override fun createFromParcel(parcel: Parcel): GetRegisteredRegionResponse {
            return GetRegisteredRegionResponse(parcel)
        }

        override fun newArray(size: Int): Array<GetRegisteredRegionResponse?> {
            return arrayOfNulls(size)
        }
    }


}
