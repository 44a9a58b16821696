/*
 * Builds the request body for the logout call. A LogoutBodyBuilder collects the context, tokens,
 * and app and device details through chained setters. build() then passes the builder to the
 * private LogoutBody constructor, whose init block copies each value into read-only fields. The
 * context must be set before build(), because the constructor hands context!! to RequestBaseParam,
 * and a null context throws NullPointerException there. Each field carries a Gson @SerializedName,
 * so it is written under the hyphenated key shown; for example, userToken goes out as user-token.
 */
package com.dorrivio.model

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.network.RequestBaseParam
import com.utilities.DateFormats
import com.utilities.Utils
import app.prefs.PreferenceStore

/*--------------------------------------
This class is using to accept data to the logout api in the form of POJO Class*/
class LogoutBody private constructor(logoutBodyBuilder: LogoutBodyBuilder) :
    RequestBaseParam(logoutBodyBuilder.context!!) {
    /**
     * These read-only fields are assigned once in init from the builder, so changing the builder
     * after build() does not alter a body already built.
     */
    @Expose
    @SerializedName(value = "app-version")
    val appVersion: String?
    @Expose
    @SerializedName(value = "app-type")
    val appType: String?
    @Expose
    @SerializedName(value = "user-token")
    val userToken: String?
    @Expose
    @SerializedName(value = "device-token")
    val deviceToken: String?
    @Expose
    @SerializedName(value = "device-timezone")
    val deviceTimezone: String?
    @Expose
    @SerializedName(value = "language")
    val language: String?
    @Expose
    @SerializedName(value = "request-timestamp")
    val requestTimestamp: String?
    @Expose
    @SerializedName(value = "region")
    val region: String?

    @Expose
    @SerializedName(value = "sub-app")
    private var subApp: String? = null


    /**
     * Takes a snapshot of the builder's current values. Any field never set on the builder stays
     * null in the body.
     */
    init {
        appType = logoutBodyBuilder.appType
        userToken = logoutBodyBuilder.userToken
        language = logoutBodyBuilder.language
        appVersion = logoutBodyBuilder.appVersion
        deviceToken = logoutBodyBuilder.deviceToken
        requestTimestamp = logoutBodyBuilder.requestTimestamp
        deviceTimezone = logoutBodyBuilder.deviceTimezone
        region = logoutBodyBuilder.region
        // sub-app is only filled when Utils does not treat its value as null
        if (!Utils.isNull("")) {
            subApp = ""
        }
    }

    /**
     * A mutable holder whose setters each return this, so calls can be chained. build() may be
     * called more than once, and each call makes a new LogoutBody from the values held at that
     * moment.
     */
    class LogoutBodyBuilder {
        var context: Context? = null
        var sharedPreferenceData: PreferenceStore? = null

        @Expose
        @SerializedName(value = "app-version")
        var appVersion: String? = null

        @Expose
        @SerializedName(value = "app-type")
        var appType: String? = null

        @Expose
        @SerializedName(value = "user-token")
        var userToken: String? = null

        @Expose
        @SerializedName(value = "device-token")
        var deviceToken: String? = null

        @Expose
        @SerializedName(value = "device-timezone")
        var deviceTimezone: String? = null

        @Expose
        @SerializedName(value = "language")
        var language: String? = null

        @Expose
        @SerializedName(value = "region")
        var region: String? = null

        @Expose
        @SerializedName(value = "request-timestamp")
        var requestTimestamp: String? = null

        /**
         * Takes no argument; the time zone is read from DateFormats at the moment this setter
         * runs.
         */
        fun setDeviceTimezone(): LogoutBodyBuilder {
            this.deviceTimezone = DateFormats().getTimeZone()
            return this
        }

        /**
         * The timestamp is captured when this setter runs, not at build(), so a builder kept for a
         * later request keeps the old value unless this is called again.
         */
        fun setRequestTimestamp(): LogoutBodyBuilder {
            this.requestTimestamp = DateFormats().currentUTCTimestamp()
            return this
        }

        fun setAppType(appType: String?): LogoutBodyBuilder {
            this.appType = appType
            return this
        }

        /**
         * Accepts null, but build() then fails at the context!! in the LogoutBody constructor with
         * a NullPointerException.
         */
        fun setContext(context: Context?): LogoutBodyBuilder {
            this.context = context
            return this
        }

        fun setAppVersion(appVersion: String?): LogoutBodyBuilder {
            this.appVersion = appVersion
            return this
        }

        fun setDeviceToken(deviceToken: String?): LogoutBodyBuilder {
            this.deviceToken = deviceToken
            return this
        }

        /**
         * Unlike the other value setters, this one takes a non-null String.
         */
        fun setLanguage(language: String): LogoutBodyBuilder {
            this.language = language
            return this
        }

        fun setUserToken(userToken: String?): LogoutBodyBuilder {
            this.userToken = userToken
            return this
        }

        fun setSharedPreferenceData(sharedPreferenceData: PreferenceStore?): LogoutBodyBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }

        fun setRegion(region: String?): LogoutBodyBuilder {
            this.region = region
            return this
        }

        /**
         * Every call creates a new body, so one builder can produce several bodies, each holding
         * the values present at its own call.
         */
        fun build(): LogoutBody {
            return LogoutBody(this)
        }
    }
}
