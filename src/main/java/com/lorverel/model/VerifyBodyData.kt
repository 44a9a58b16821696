/*
 * Builds the JSON body of a verification request, which Gson writes under the hyphenated keys
 * given by the SerializedName annotations. Callers fill a VerifyBodyDataBuilder through chained
 * setters, then call build(), which passes the builder to the private constructor. The constructor
 * copies each builder value into a read-only property and hands the builder's context to
 * RequestBaseParam. Two setters take no argument: they compute the timestamp and the timezone at
 * the moment they are called, not at build time. A context must be set before build(), or
 * construction fails.
 */
package com.lorverel.model

import android.content.Context
import app.prefs.PreferenceStore
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.network.RequestBaseParam
import com.utilities.DateFormats
import com.utilities.Utils

/**
 * The constructor is private, so build() is the only way to create an instance. The context!!
 * check runs while the superclass is being built, so a missing or null context throws
 * NullPointerException before any property is set.
 */
class VerifyBodyData private constructor(verifyBodyDataBuilder: VerifyBodyDataBuilder) :
        RequestBaseParam(verifyBodyDataBuilder.context!!) {
    /**
     * Each property is read from the builder once, at construction, so later setter calls on the
     * same builder do not change an instance already built.
     */
    @SerializedName("auth-token")
    @Expose
    val authToken: String? = verifyBodyDataBuilder.authTokenVerify

    @SerializedName("request-timestamp")
    @Expose
    val requestTimestamp: String? = verifyBodyDataBuilder.requestTimestampVerify

    @SerializedName("app-type")
    @Expose
    val appType: String? = verifyBodyDataBuilder.appTypeVerify

    @SerializedName("language")
    @Expose
    val language: String? = verifyBodyDataBuilder.language

    @SerializedName("region")
    @Expose
    val region: String? = verifyBodyDataBuilder.region

    @SerializedName("user-token")
    @Expose
    val userToken: String? = verifyBodyDataBuilder.userTokenVerify

    @SerializedName("device-token")
    @Expose
    val deviceToken: String? = verifyBodyDataBuilder.deviceTokenVerify

    @SerializedName("device-timezone")
    @Expose
    val deviceTimezone: String? = verifyBodyDataBuilder.deviceTimezoneVerify

    @SerializedName("action")
    @Expose
    val action: String? = verifyBodyDataBuilder.actionVerify

    @SerializedName("verification-code")
    @Expose
    val verificationCode: String? = verifyBodyDataBuilder.verificationCodeVerify

    @SerializedName("app-version")
    @Expose
    val appVersion: String? = verifyBodyDataBuilder.appVersionVerify

    @SerializedName("sub-app")
    @Expose
    private var subApp: String? = null

    init {
        if (!Utils.isNull("")) {
            subApp = ""
        }
    }

    /**
     * A mutable holder whose setters return this builder, so calls can be chained. Each build()
     * call creates a new VerifyBodyData from the builder's current values, so one builder can
     * produce several bodies.
     */
    class VerifyBodyDataBuilder {
        @SerializedName("auth-token")
        @Expose
        var authTokenVerify: String? = null

        @SerializedName("request-timestamp")
        @Expose
        var requestTimestampVerify: String? = null

        @SerializedName("app-type")
        @Expose
        var appTypeVerify: String? = null

        @SerializedName("language")
        @Expose
        var language: String? = null

        @SerializedName("region")
        @Expose
        var region: String? = null
        /**
         * The context has no SerializedName and is not copied to a property; it only reaches the
         * RequestBaseParam constructor.
         */
        var context: Context? = null

        @SerializedName("user-token")
        @Expose
        var userTokenVerify: String? = null

        @SerializedName("device-token")
        @Expose
        var deviceTokenVerify: String? = null

        @SerializedName("device-timezone")
        @Expose
        var deviceTimezoneVerify: String? = null

        @SerializedName("action")
        @Expose
        var actionVerify: String? = null

        @SerializedName("verification-code")
        @Expose
        var verificationCodeVerify: String? = null

        @SerializedName("app-version")
        @Expose
        var appVersionVerify: String? = null
        var sharedPreferenceData: PreferenceStore? = null
        /**
         * Any field whose setter was never called stays null in the result.
         */
        fun build(): VerifyBodyData {
            return VerifyBodyData(this)
        }

        fun setAuthToken(authToken: String?): VerifyBodyDataBuilder {
            authTokenVerify = authToken
            return this
        }

        /**
         * The timestamp is fixed when this is called. If the builder is reused, the time stays the
         * same unless this is called again before the next build().
         */
        fun setRequestTimestamp(): VerifyBodyDataBuilder {
            val formats = DateFormats()
            requestTimestampVerify = formats.currentUTCTimestamp()
            return this
        }

        fun setAppType(appType: String?): VerifyBodyDataBuilder {
            appTypeVerify = appType
            return this
        }

        fun setUserToken(userToken: String?): VerifyBodyDataBuilder {
            userTokenVerify = userToken
            return this
        }

        fun setDeviceToken(deviceToken: String?): VerifyBodyDataBuilder {
            deviceTokenVerify = deviceToken
            return this
        }

        /**
         * Reads the timezone at call time from DateFormats.getTimeZone().
         */
        fun setDeviceTimezone(): VerifyBodyDataBuilder {
            val dateFormats = DateFormats()
            deviceTimezoneVerify = dateFormats.getTimeZone()
            return this
        }

        fun setAction(action: String?): VerifyBodyDataBuilder {
            actionVerify = action
            return this
        }

        fun setVerificationCode(verificationCode: String?): VerifyBodyDataBuilder {
            verificationCodeVerify = verificationCode
            return this
        }

        fun setAppVersion(appVersion: String?): VerifyBodyDataBuilder {
            appVersionVerify = appVersion
            return this
        }

        fun setContext(context: Context?): VerifyBodyDataBuilder {
            this.context = context
            return this
        }

        /**
         * Unlike the other setters, setLanguage and setRegion take non-null Strings, so null can't
         * be passed here. The field is still null if the setter is never called.
         */
        fun setLanguage(language: String): VerifyBodyDataBuilder {
            this.language = language
            return this
        }

        fun setRegion(region: String): VerifyBodyDataBuilder {
            this.region = region
            return this
        }

        fun setSharedPreferenceData(sharedPreferenceData: PreferenceStore?): VerifyBodyDataBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }
    }

}
