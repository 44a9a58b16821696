/*
 * Holds a region lookup result: a status string, a total count and a list of Region items. Gson
 * fills them from the "status", "total-found" and "regions" keys, and the object can travel
 * through a Parcel. writeToParcel writes the status, the count and then the list, and the Parcel
 * constructor reads them back in that order.
 */
package com.zalvenor.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetRegionsDataResponse() : Parcelable {

    @SerializedName("status")
    @Expose
     var  status: String? = null

    @SerializedName("total-found")
    @Expose
     var  totalFound: Int? = null

    @SerializedName("regions")
    @Expose
     var regions: List<Region>? = null

    protected constructor(parcel: Parcel) : this() {
        status = parcel.readValue(String::class.java.classLoader) as String?
        totalFound = parcel.readValue(Int::class.java.classLoader) as Int?
        @Suppress("UNCHECKED_CAST")
        regions = parcel.readArrayList(Region::class.java.classLoader)
                as List<Region>?
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(status)
        dest.writeValue(totalFound)
        // writeList writes each Region through Parcel.writeValue, so the element type must be one
        // a Parcel can write; a null list is read back as null.
        dest.writeList(regions)
    }

    companion object CREATOR : Parcelable.Creator<GetRegionsDataResponse> {
        override fun createFromParcel(parcel: Parcel): GetRegionsDataResponse {
            return GetRegionsDataResponse(parcel)
        }

        override fun newArray(size: Int): Array<GetRegionsDataResponse?> {
            return arrayOfNulls(size)
        }
    }
}
