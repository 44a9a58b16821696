/*
 * Builds the body of a region lookup request: app version and type, identifier and its type,
 * device time zone, language, request timestamp and region, each under a hyphenated JSON key.
 * Callers fill a GetRegionsBodyDataBuilder through its chaining methods and then call build(). The
 * constructor first passes the builder's context to RequestBaseParam. It then copies the builder's
 * values into read-only fields, and in init it hands the device id to the base class. The time
 * zone and timestamp are computed when their builder methods run, not at build time.
 */
package com.zalvenor.model

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.network.RequestBaseParam
import com.utilities.DateFormats
import com.utilities.Utils

import app.prefs.PreferenceStore

/**
 * Precondition: withContext must have been given a non-null context; otherwise the !! throws
 * NullPointerException before any field is copied.
 */
class GetRegionsBodyData(getRegionsBodyDataBuilder: GetRegionsBodyData.GetRegionsBodyDataBuilder) : RequestBaseParam(getRegionsBodyDataBuilder.context!!) {


    /*App's details */

    @SerializedName("app-version")
    @Expose
    private val appVersion: String? = getRegionsBodyDataBuilder.appVersion
    @SerializedName("app-type")
    @Expose
    private val appType: String? = getRegionsBodyDataBuilder.appType
    @SerializedName("identifier")
    @Expose
    private val identifier: String? = getRegionsBodyDataBuilder.identifier
    @SerializedName("identifier-type")
    @Expose
    private val identifierType: String? = getRegionsBodyDataBuilder.identifierType
    @SerializedName("device-timezone")
    @Expose
    private val deviceTimezone: String? = getRegionsBodyDataBuilder.deviceTimezone
    @SerializedName("language")
    @Expose
    private val language: String? = getRegionsBodyDataBuilder.language
    @SerializedName("request-timestamp")
    @Expose
    private val requestTimestamp: String? = getRegionsBodyDataBuilder.requestTimestamp
    @SerializedName("region")
    @Expose
    private var region: String? = getRegionsBodyDataBuilder.region

    @SerializedName("sub-app")
    @Expose
    private var subApp : String? = null


    fun getAppType(): String? {
        return appType
    }


    fun getAppVersion(): String? {
        return appVersion
    }


    fun getDeviceTimezone(): String? {
        return deviceTimezone
    }


    fun getIdentifier(): String? {
        return identifier
    }


    fun getIdentifierType(): String? {
        return identifierType
    }


    fun getLanguage(): String? {
        return language
    }


    fun getRequestTimestamp(): String? {
        return requestTimestamp
    }

    init {
        // This runs after the property initializers above, because Kotlin runs initializers and
        // init blocks in the order they appear. deviceId is not declared in this class, so the
        // builder's value goes into an inherited property rather than into a field of its own.
        deviceId = getRegionsBodyDataBuilder.deviceId
        if (!Utils.isNull("")){
            subApp = ""
        }
    }

    /**
     * Holds the request values until build(). Each with… method stores its argument and returns
     * this for chaining. setDeviceTimezone and setRequestTimestamp take no argument and fill their
     * field themselves.
     */
    class GetRegionsBodyDataBuilder {


        /*App's details*/

        @SerializedName("app-version")
        @Expose
        var appVersion: String? = null
        @SerializedName("app-type")
        @Expose
        var appType: String? = null
        @SerializedName("identifier")
        @Expose
        var identifier: String? = null
        @SerializedName("identifier-type")
        @Expose
        var identifierType: String? = null
        @SerializedName("device-timezone")
        @Expose
        var deviceTimezone: String? = null
        @SerializedName("language")
        @Expose
        var language: String? = null
        /**
         * Unlike the other builder values, this one has no matching field in the request; init
         * copies it into the inherited deviceId.
         */
        @SerializedName("device-id")
        @Expose
        var deviceId: String? = null
        @SerializedName("request-timestamp")
        @Expose
        var requestTimestamp: String? = null
        @SerializedName("region")
        @Expose
        var region: String? = null

        /**
         * Read only by the request constructor, which passes it to RequestBaseParam; if it is left
         * null, build() throws.
         */
        var context: Context? = null

        var sharedPreferenceData: PreferenceStore? = null

        fun build(): GetRegionsBodyData {
            return GetRegionsBodyData(this)
        }


        fun withAppType(appType: String?): GetRegionsBodyDataBuilder {
            this.appType = appType
            return this
        }


        fun withAppVersion(appVersion: String?): GetRegionsBodyDataBuilder {
            this.appVersion = appVersion
            return this
        }


        fun withContext(context: Context?): GetRegionsBodyDataBuilder {
            this.context = context
            return this
        }


        fun withDeviceId(deviceId: String?): GetRegionsBodyDataBuilder {
            this.deviceId = deviceId
            return this
        }


        /**
         * Stores the zone that a new DateFormats reports at call time; if this is never called,
         * device-timezone stays null.
         */
        fun setDeviceTimezone(): GetRegionsBodyDataBuilder {
            this.deviceTimezone = DateFormats().getTimeZone()
            return this
        }


        fun withIdentifier(identifier: String?): GetRegionsBodyDataBuilder {
            this.identifier = identifier
            return this
        }


        fun withIdentifierType(identifierType: String?): GetRegionsBodyDataBuilder {
            this.identifierType = identifierType
            return this
        }


        /**
         * Unlike the other setters, this takes a non-null String, so Kotlin callers cannot clear
         * language through it.
         */
        fun withLanguage(language: String): GetRegionsBodyDataBuilder {
            this.language = language
            return this
        }


        fun withRegion(region: String?): GetRegionsBodyDataBuilder {
            this.region = region
            return this
        }


        /**
         * Captures the current UTC timestamp when called, not at build(). Calling it long before
         * build() sends an older time, and a reused builder keeps the first stamp unless this is
         * called again.
         */
        fun setRequestTimestamp(): GetRegionsBodyDataBuilder {
            this.requestTimestamp = DateFormats().currentUTCTimestamp()
            return this
        }


        fun withSharedPreferenceData(sharedPreferenceData: PreferenceStore?): GetRegionsBodyDataBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }
    }
}
