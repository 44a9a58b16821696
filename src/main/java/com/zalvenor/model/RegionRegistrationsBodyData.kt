/*
 * Builds the request body for a region registrations call, shaped like the metadata body but
 * without limit and offset. Setters on the nested builder collect values, build hands the builder
 * to the constructor, and init copies each value into fields Gson writes under hyphenated names,
 * with the device id going to RequestBaseParam. The builder's context is required, and the time
 * zone and timestamp are fixed when their setters run.
 */
package com.zalvenor.model

import android.content.Context
import app.prefs.PreferenceStore
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.network.RequestBaseParam
import com.utilities.DateFormats
import com.utilities.Utils

/**
 * The non-null assertion runs as the superclass is built, so build throws NullPointerException
 * when withContext was skipped or given null.
 */
class RegionRegistrationsBodyData(regionRegistrationsBodyDataBuilder: RegionRegistrationsBodyDataBuilder) :
    RequestBaseParam(regionRegistrationsBodyDataBuilder.context!!) {

    @SerializedName("app-version")
    @Expose
    val appVersion: String?


    @SerializedName("app-type")
    @Expose
    val appType: String?


    @SerializedName("user-token")
    @Expose
    val userToken: String?


    @SerializedName("sign-in-region")
    @Expose
    private var signInRegion: String?


    @SerializedName("identifiers")
    @Expose
    private var identifiers: ArrayList<String>?


    @SerializedName("device-token")
    @Expose
    val deviceToken: String?


    @SerializedName("device-timezone")
    @Expose
    val deviceTimezone: String?


    @SerializedName("language")
    @Expose
    val language: String?


    @SerializedName("region")
    @Expose
    private var region: String?

    @SerializedName("timestamp")
    @Expose
    val timestamp: String?


    @SerializedName("sub-app")
    @Expose
    private var subApp: String? = null


    /**
     * subApp is declared above this block, so its null initializer has already run; the block also
     * runs only after RequestBaseParam's constructor finishes.
     */
    init {
        this.appVersion = regionRegistrationsBodyDataBuilder.appVersion
        this.appType = regionRegistrationsBodyDataBuilder.appType
        this.userToken = regionRegistrationsBodyDataBuilder.userToken
        this.signInRegion = regionRegistrationsBodyDataBuilder.signInRegion
        this.identifiers = regionRegistrationsBodyDataBuilder.identifiers
        this.deviceToken = regionRegistrationsBodyDataBuilder.deviceToken
        // The device id goes to the base class.
        this.deviceId = regionRegistrationsBodyDataBuilder.deviceId
        this.deviceTimezone = regionRegistrationsBodyDataBuilder.deviceTimezone
        this.language = regionRegistrationsBodyDataBuilder.language
        this.region = regionRegistrationsBodyDataBuilder.region
        this.timestamp = regionRegistrationsBodyDataBuilder.timestamp
        // Leaves subApp null unless Utils.isNull treats the empty string as not null, in which
        // case the body sends an empty sub-app.
        if (!Utils.isNull("")) this.subApp = ""
    }

    /**
     * Setters return this builder for chaining; build does not clear it, so one builder can yield
     * several bodies, each with the values set when build runs.
     */
    class RegionRegistrationsBodyDataBuilder() {

        var context: Context? = null

        @SerializedName("device-id")
        @Expose
        var deviceId: String? = null

        @SerializedName("app-version")
        @Expose
        var appVersion: String? = null

        @SerializedName("app-type")
        @Expose
        var appType: String? = null

        @SerializedName("sign-in-region")
        @Expose
        var signInRegion: String? = null

        @SerializedName("user-token")
        @Expose
        var userToken: String? = null

        @SerializedName("device-token")
        @Expose
        var deviceToken: String? = null

        @SerializedName("region")
        @Expose
        var region: String? = null

        @SerializedName("identifiers")
        @Expose
        var identifiers: ArrayList<String>? = null

        @SerializedName("device-timezone")
        @Expose
        var deviceTimezone: String? = null

        @SerializedName("language")
        @Expose
        var language: String? = null

        @SerializedName("timestamp")
        @Expose
        var timestamp: String? = null

        var sharedPreferenceData: PreferenceStore? = null

        fun build(): RegionRegistrationsBodyData {
            return RegionRegistrationsBodyData(this)
        }

        fun withContext(context: Context?): RegionRegistrationsBodyDataBuilder {
            this.context = context
            return this
        }

        fun withDeviceId(deviceId: String?): RegionRegistrationsBodyDataBuilder {
            this.deviceId = deviceId
            return this
        }

        fun withAppVersion(appVersion: String?): RegionRegistrationsBodyDataBuilder {
            this.appVersion = appVersion
            return this
        }

        fun withAppType(appType: String?): RegionRegistrationsBodyDataBuilder {
            this.appType = appType
            return this
        }

        fun withSignInRegion(signInRegion: String?): RegionRegistrationsBodyDataBuilder {
            this.signInRegion = signInRegion
            return this
        }

        fun withUserToken(userToken: String?): RegionRegistrationsBodyDataBuilder {
            this.userToken = userToken
            return this
        }

        fun withDeviceToken(deviceToken: String?): RegionRegistrationsBodyDataBuilder {
            this.deviceToken = deviceToken
            return this
        }

        /**
         * Unlike the other string setters, this one takes a non-null String, so it cannot set the
         * region back to null.
         */
        fun withRegion(region: String): RegionRegistrationsBodyDataBuilder {
            this.region = region
            return this
        }

        fun withIdentifiers(identifiers: ArrayList<String>): RegionRegistrationsBodyDataBuilder {
            // An empty list is skipped and the earlier value stays, null on a fresh builder; a
            // non-empty list is kept as the same object, not a copy, so the caller's later edits
            // reach the built body.
            if (identifiers.size != 0) this.identifiers = identifiers
            return this
        }

        fun setDeviceTimezone(): RegionRegistrationsBodyDataBuilder {
            // The zone is read from DateFormats now, not at build.
            this.deviceTimezone = DateFormats().getTimeZone()
            return this
        }

        fun withLanguage(language: String): RegionRegistrationsBodyDataBuilder {
            this.language = language
            return this
        }

        fun setTimestamp(): RegionRegistrationsBodyDataBuilder {
            // Captures the current UTC time on this call; if build comes much later or the builder
            // is reused, the body carries this earlier time.
            this.timestamp = DateFormats().currentUTCTimestamp()
            return this
        }

        fun withSharedPreferenceData(sharedPreferenceData: PreferenceStore?): RegionRegistrationsBodyDataBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }

    }
}
