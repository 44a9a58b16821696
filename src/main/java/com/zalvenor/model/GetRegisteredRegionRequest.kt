/*
 * Builds the body of a request for registered regions. It carries language, app version and type,
 * identifier, device time zone, a timestamp and an AuthenticationData object, each under a JSON
 * key. A RegisteredRegionDataBuilder collects the values through chaining methods, and build()
 * passes it to the constructor. The constructor first hands the builder's context to
 * RequestBaseParam and then copies each value into a read-only field. The time zone and timestamp
 * are taken when their builder methods are called.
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
 * Precondition: the builder's context must be non-null; otherwise the !! throws
 * NullPointerException before any field is set.
 */
class GetRegisteredRegionRequest(regionRegistrationsBodyDataBuilder: GetRegisteredRegionRequest.RegisteredRegionDataBuilder) : RequestBaseParam(regionRegistrationsBodyDataBuilder.context!!) {

    /*App's details */

    @SerializedName("language")
    @Expose
    private val language: String? = regionRegistrationsBodyDataBuilder.language
    @SerializedName("app-version")
    @Expose
    private val appVersion: String? = regionRegistrationsBodyDataBuilder.appVersion
    @SerializedName("app-type")
    @Expose
    private val appType: String? = regionRegistrationsBodyDataBuilder.appType
    @SerializedName("identifier")
    @Expose
    private val identifier: String? = regionRegistrationsBodyDataBuilder.identifier
    @SerializedName("device-timezone")
    @Expose
    private val deviceTimezone: String? = regionRegistrationsBodyDataBuilder.deviceTimezone
    @SerializedName("timestamp")
    @Expose
    private val timestamp: String? = regionRegistrationsBodyDataBuilder.timestamp

    /**
     * Gson writes this as a nested JSON object under "authentication", not as a string; with
     * Gson's default settings, a null value leaves the key out.
     */
    @SerializedName("authentication")
    @Expose
    private val authentication: AuthenticationData? = regionRegistrationsBodyDataBuilder.authentication

    @SerializedName("sub-app")
    @Expose
    private var subApp : String? = null


    fun getAppType(): String? {
        return appType
    }


    fun getAppVersion(): String? {
        return appVersion
    }


    /**
     * The field holds the builder's reference, so this returns the same object that was passed to
     * withAuthentication.
     */
    fun getAuthentication(): AuthenticationData? {
        return authentication
    }


    fun getDeviceTimezone(): String? {
        return deviceTimezone
    }


    fun getIdentifier(): String? {
        return identifier
    }


    fun getLanguage(): String? {
        return language
    }


    fun getTimestamp(): String? {
        return timestamp
    }

    init {
        if (!Utils.isNull("")){
            subApp = ""
        }
    }

    /**
     * Holds the request values until build(). Each with… method stores its argument, including
     * null, and returns this so calls chain.
     */
    class RegisteredRegionDataBuilder {

        /*App's details*/

        @SerializedName("language")
        @Expose
        var language: String? = null
        @SerializedName("app-version")
        @Expose
        var appVersion: String? = null
        @SerializedName("app-type")
        @Expose
        var appType: String? = null
        @SerializedName("identifier")
        @Expose
        var identifier: String? = null
        @SerializedName("device-timezone")
        @Expose
        var deviceTimezone: String? = null
        @SerializedName("timestamp")
        @Expose
        var timestamp: String? = null

        @SerializedName("authentication")
        @Expose
        var authentication: AuthenticationData? = null


        var context: Context? = null

        var sharedPreferenceData: PreferenceStore? = null

        // Returns the builder itself, not the authentication data
        fun getAuthentication(): RegisteredRegionDataBuilder {
            return this
        }


        fun build(): GetRegisteredRegionRequest {
            return GetRegisteredRegionRequest(this)
        }


        fun withAppType(appType: String?): RegisteredRegionDataBuilder {
            this.appType = appType
            return this
        }


        fun withAppVersion(appVersion: String?): RegisteredRegionDataBuilder {
            this.appVersion = appVersion
            return this
        }


        /**
         * Only the reference is kept, and build() passes that same object into the request.
         */
        fun withAuthentication(authentication: AuthenticationData?): RegisteredRegionDataBuilder {
            this.authentication = authentication
            return this
        }


        fun withContext(context: Context?): RegisteredRegionDataBuilder {
            this.context = context
            return this
        }


        /**
         * Reads the zone from a new DateFormats when called; if this is skipped, device-timezone
         * stays null.
         */
        fun setDeviceTimezone(): RegisteredRegionDataBuilder {
            this.deviceTimezone = DateFormats().getTimeZone()
            return this
        }


        fun withIdentifier(identifier: String?): RegisteredRegionDataBuilder {
            this.identifier = identifier
            return this
        }


        fun withLanguage(language: String?): RegisteredRegionDataBuilder {
            this.language = language
            return this
        }


        fun withSharedPreferenceData(sharedPreferenceData: PreferenceStore?): RegisteredRegionDataBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }


        /**
         * Stamps the current UTC time when called, not at build(). It fills timestamp, which this
         * request sends under "timestamp" rather than "request-timestamp".
         */
        fun setTimestamp(): RegisteredRegionDataBuilder {
            this.timestamp = DateFormats().currentUTCTimestamp()
            return this
        }
    }
}
