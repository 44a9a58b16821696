/*
 * Assembles the body of a network request: callers set values on the nested builder through
 * chained with and set methods, then build copies them once into the body. Each @Expose field
 * carries the hyphenated JSON key that Gson uses. The context passed to withContext goes only to
 * the RequestBaseParam constructor. setTimestamp and setDeviceTimezone read the clock and the time
 * zone at the moment they are called, not when build runs.
 */
package com.lanleria.model

import android.content.Context
import app.prefs.PreferenceStore
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.network.RequestBaseParam
import com.utilities.DateFormats
import com.utilities.Utils

/**
 * Built only through LanleRiaBodyBuilder; withContext must be called first, since the
 * superclass call forces builder.context and a null context throws before any field is copied.
 */
class LanleRiaBody private constructor(builder: LanleRiaBodyBuilder) : RequestBaseParam(builder.context!!) {

    /**
     * Each property is assigned once in init from the builder's matching field, so any value never
     * set on the builder stays null in the body. Gson still writes the private ones, because it
     * reads fields directly rather than through getters.
     */
    @Expose
    @SerializedName("app-version")
    val appVersion: String?

    @Expose
    @SerializedName("app-type")
    val appType: String?

    @Expose
    @SerializedName("user-token")
    val userToken: String?

    @Expose
    @SerializedName("sub-app")
    private var subApp: String? = null

    @Expose
    @SerializedName("sign-in-region")
    private var signInRegion: String?

    @Expose
    @SerializedName("identifiers")
    private var identifiers: ArrayList<String>?

    @Expose
    @SerializedName("device-token")
    val deviceToken: String?

    @Expose
    @SerializedName("device-timezone")
    val deviceTimezone: String?

    @Expose
    @SerializedName("timestamp")
    val timestamp: String?

    @Expose
    @SerializedName("limit")
    val limit: Int?

    @Expose
    @SerializedName("offset")
    val offset: Int?

    @Expose
    @SerializedName("language")
    private var language: String?

    @Expose
    @SerializedName("region")
    private var region: String?

    init {
        // Copying runs after the superclass constructor has taken builder.context, so later
        // builder changes do not alter a built body. The one exception is identifiers, which
        // shares the same list instance.
        signInRegion = builder.signInRegion
        subApp = if(Utils.isNull("")) null else ""
        appType = builder.appType
        appVersion = builder.appVersion
        language = builder.language
        region = builder.region
        identifiers = builder.identifiers
        userToken = builder.userToken
        deviceToken = builder.deviceToken
        deviceTimezone = builder.deviceTimezone
        timestamp = builder.timestamp
        offset = builder.offset
        limit = builder.limit
    }

    /**
     * Mutable, chainable holder: most setters store their argument unchanged and return the same
     * builder. Calls can therefore come in any order, and a repeated call keeps the last value.
     */
    class LanleRiaBodyBuilder {

        @Expose
        @SerializedName("sign-in-region")
        var signInRegion: String? = null

        @Expose
        @SerializedName("app-type")
        var appType: String? = null

        @Expose
        @SerializedName("app-version")
        var appVersion: String? = null

        @Expose
        @SerializedName("language")
        var language: String? = null

        @Expose
        @SerializedName("region")
        var region: String? = null

        @Expose
        @SerializedName("identifiers")
        var identifiers: ArrayList<String>? = null

        @Expose
        @SerializedName("user-token")
        var userToken: String? = null

        @Expose
        @SerializedName("device-token")
        var deviceToken: String? = null

        @Expose
        @SerializedName("device-timezone")
        var deviceTimezone: String? = null

        @Expose
        @SerializedName("timestamp")
        var timestamp: String? = null

        @Expose
        @SerializedName("limit")
        var limit: Int? = null

        @Expose
        @SerializedName("offset")
        var offset: Int? = null


        /**
         * Never copied into the body; it is read only when build hands it to the RequestBaseParam
         * constructor, which requires it to be non-null.
         */
        var context: Context? = null
        var sp: PreferenceStore? = null

        fun withContext(mContext: Context?): LanleRiaBodyBuilder {
            context = mContext
            return this
        }

        fun withAppType(appType: String?): LanleRiaBodyBuilder {
            this.appType = appType
            return this
        }

        fun withAppVersion(appVersion: String?): LanleRiaBodyBuilder {
            this.appVersion = appVersion
            return this
        }

        fun withUserToken(userToken: String?): LanleRiaBodyBuilder {
            this.userToken = userToken
            return this
        }

        fun withDeviceToken(deviceToken: String?): LanleRiaBodyBuilder {
            this.deviceToken = deviceToken
            return this
        }

        fun withLanguage(language: String?): LanleRiaBodyBuilder {
            this.language = language
            return this
        }

        fun withRegion(region: String?): LanleRiaBodyBuilder {
            this.region = region
            return this
        }

        fun withSignInRegion(signInRegion: String?): LanleRiaBodyBuilder {
            this.signInRegion = signInRegion
            return this
        }

        /**
         * An empty list is ignored rather than stored, so withIdentifiers(arrayListOf()) leaves
         * identifiers at its previous value, or null if no non-empty list was ever given.
         */
        fun withIdentifiers(identifiers: ArrayList<String>): LanleRiaBodyBuilder {
            if (identifiers.size != 0) this.identifiers = identifiers
            return this
        }

        fun withLimit(limit: Int?): LanleRiaBodyBuilder {
            this.limit = limit
            return this
        }

        fun withOffset(offset: Int?): LanleRiaBodyBuilder {
            this.offset = offset
            return this
        }

        fun setSharedPreferenceData(sharedPreferenceData: PreferenceStore): LanleRiaBodyBuilder {
            sp = sharedPreferenceData
            return this
        }

        /**
         * Captures the current UTC time when called, so calling it long before build sends an
         * older timestamp; skipping it leaves timestamp null.
         */
        fun setTimestamp(): LanleRiaBodyBuilder {
            this.timestamp = DateFormats().currentUTCTimestamp()
            return this
        }

        /**
         * Reads the device time zone at call time; skipping it leaves deviceTimezone null in the
         * body.
         */
        fun setDeviceTimezone(): LanleRiaBodyBuilder {
            this.deviceTimezone = DateFormats().getTimeZone()
            return this
        }

        /**
         * Each call creates a fresh body from the builder's current values, so one builder can
         * produce several bodies.
         */
        fun build(): LanleRiaBody {
            return LanleRiaBody(this)
        }
    }
}
