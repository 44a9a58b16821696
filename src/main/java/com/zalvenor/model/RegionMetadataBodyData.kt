/*
 * Builds the request body for a region metadata call. Callers chain the builder's setters, then
 * build copies every collected value into read-only fields that Gson writes under hyphenated
 * names. The device id goes to the RequestBaseParam superclass, whose constructor receives the
 * builder's context. A context must be set before build, and the time zone and timestamp are
 * captured when their setters are called, not at build time.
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
 * Throws NullPointerException at build when withContext was never called or was given null, before
 * any field is copied.
 */
class RegionMetadataBodyData(builder: RegionMetaDataBodyDataBuilder) :
    RequestBaseParam(builder.context!!) {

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

    @SerializedName("timestamp")
    @Expose
    val timestamp: String?

    @SerializedName("limit")
    @Expose
    val limit: Int?

    @SerializedName("offset")
    @Expose
    val offset: Int?

    @SerializedName("region")
    @Expose
    private var region: String?

    @SerializedName("sub-app")
    @Expose
    private var subApp: String? = null

    /**
     * Each setter returns the same builder so calls chain in any order; build does not reset it,
     * so one builder can produce several bodies, each taking the values held when build runs.
     */
    class RegionMetaDataBodyDataBuilder() {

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
        @SerializedName("limit")
        @Expose
        var limit: Int? = null
        @SerializedName("offset")
        @Expose
        var offset: Int? = null
        var sharedPreferenceData: PreferenceStore? = null

        fun build(): RegionMetadataBodyData {
            return RegionMetadataBodyData(this)
        }

        fun withContext(context: Context?): RegionMetaDataBodyDataBuilder {
            this.context = context
            return this
        }

        fun withDeviceId(deviceId: String?): RegionMetaDataBodyDataBuilder {
            this.deviceId = deviceId
            return this
        }

        fun withAppVersion(appVersion: String?): RegionMetaDataBodyDataBuilder {
            this.appVersion = appVersion
            return this
        }

        fun withAppType(appType: String?): RegionMetaDataBodyDataBuilder {
            this.appType = appType
            return this
        }

        fun withSignInRegion(signInRegion: String?): RegionMetaDataBodyDataBuilder {
            this.signInRegion = signInRegion
            return this
        }

        fun withUserToken(userToken: String?): RegionMetaDataBodyDataBuilder {
            this.userToken = userToken
            return this
        }

        fun withDeviceToken(deviceToken: String?): RegionMetaDataBodyDataBuilder {
            this.deviceToken = deviceToken
            return this
        }

        fun withRegion(region: String?): RegionMetaDataBodyDataBuilder {
            this.region = region
            return this
        }

        fun withIdentifiers(identifiers: ArrayList<String>): RegionMetaDataBodyDataBuilder {
            // An empty list is ignored and keeps the earlier value, so one id followed by an empty
            // list still sends that one id, and a builder never given a non-empty list sends null.
            // A non-empty list is stored as the same object, so the caller's later changes show up
            // in the body.
            if (identifiers.size != 0) this.identifiers = identifiers
            return this
        }

        fun setDeviceTimezone(): RegionMetaDataBodyDataBuilder {
            // Reads the time zone when called, so a reused builder keeps the old zone until this
            // runs again.
            this.deviceTimezone = DateFormats().getTimeZone()
            return this
        }

        fun withLanguage(language: String): RegionMetaDataBodyDataBuilder {
            this.language = language
            return this
        }

        fun setTimestamp(): RegionMetaDataBodyDataBuilder {
            // The UTC timestamp is fixed here, not in build; call this just before build so the
            // body does not carry a stale time.
            this.timestamp = DateFormats().currentUTCTimestamp()
            return this
        }

        fun withLimit(limit: Int?): RegionMetaDataBodyDataBuilder {
            // Limit and offset pass through unchecked, so null, zero or negative values go out as
            // given.
            this.limit = limit
            return this
        }

        fun withOffset(offset: Int?): RegionMetaDataBodyDataBuilder {
            this.offset = offset
            return this
        }

        fun withSharedPreferenceData(sharedPreferenceData: PreferenceStore?): RegionMetaDataBodyDataBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }


    }

    /**
     * Runs after the RequestBaseParam constructor and after subApp's null initializer, which
     * appears earlier in the class.
     */
    init {
        this.appVersion = builder.appVersion
        this.appType = builder.appType
        this.userToken = builder.userToken
        this.signInRegion = builder.signInRegion
        this.identifiers = builder.identifiers
        this.deviceToken = builder.deviceToken
        // The device id goes to the base class, not a field of this class.
        this.deviceId = builder.deviceId
        this.deviceTimezone = builder.deviceTimezone
        this.language = builder.language
        this.timestamp = builder.timestamp
        this.limit = builder.limit
        this.offset = builder.offset
        this.region = builder.region
        // subApp becomes an empty string only when Utils.isNull reports the empty string as not
        // null; otherwise it stays null.
        if (!Utils.isNull("")) this.subApp = ""
    }
}
