/*
 * Carries two nullable strings, web and api, that Gson reads from the "web" and "api" keys and
 * that Android can pass through a Parcel. writeToParcel writes web and then api, and the Parcel
 * constructor reads them back in that same order, so the two methods must stay in step.
 */
package com.zalvenor.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class Domains : Parcelable {
    @SerializedName("web")
    @Expose
    var web: String? = ""

    @SerializedName("api")
    @Expose
    var api: String? = ""

    constructor(web: String?, api: String?) {
        this.web = web
        this.api = api
    }

    constructor()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(web)
        dest.writeValue(api)
    }


    companion object CREATOR : Parcelable.Creator<Domains> {
        override fun createFromParcel(parcel: Parcel): Domains {
            return Domains(parcel)
        }

        override fun newArray(size: Int): Array<Domains?> {
            return arrayOfNulls(size)
        }
    }


    protected constructor(parcel: Parcel) : this() {

        web = ""
        api = ""

        // Reads in the order writeToParcel wrote; swapping these two lines would put the api value
        // into web.
        web = parcel.readValue(String::class.java.classLoader) as String?
        api = parcel.readValue(String::class.java.classLoader) as String?
    }

}
