/*
 * Models a region by abbreviation, name and Domains, filled from JSON by Gson and passed between
 * Android components as a Parcelable. Each field goes through writeValue and readValue in the
 * order abbr, name, domains, so the parcel tags each value with its type.
 */
package com.zalvenor.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Region() : Parcelable {

    @Expose
    @SerializedName("abbr")
    var abbr: String? = ""

    @Expose
    @SerializedName("name")
    var name: String? = ""

    @Expose
    @SerializedName("domains")
    var domains: Domains? = Domains()

    protected constructor(`in`: Parcel) : this() {
        // The cast fails if a read falls out of step with writeToParcel's order.
        abbr = `in`.readValue(String::class.java.classLoader) as String?
        name = `in`.readValue(String::class.java.classLoader) as String?
        domains = `in`.readValue(Domains::class.java.classLoader) as Domains?
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(abbr)
        dest.writeValue(name)
        dest.writeValue(domains)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Region> {
        override fun createFromParcel(parcel: Parcel): Region {
            return Region(parcel)
        }

        override fun newArray(size: Int): Array<Region?> {
            return arrayOfNulls(size)
        }
    }


}
