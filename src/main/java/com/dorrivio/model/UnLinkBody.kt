/*
 * Builds the request body for the unlink call. UnLinkBodyBuilder gathers the tokens, an action and
 * value pair, device details and an app-attestation model through chained setters. build() passes
 * the builder to the private constructor, whose init block copies every value into the body. The
 * builder's context must be non-null by the time build() runs, since the constructor passes
 * context!! to RequestBaseParam and throws NullPointerException otherwise. Each field is tagged
 * for Gson with the hyphenated key it is written under, so playIntegrityModel goes out as
 * app-attestation and authToken as auth-token.
 */
package com.dorrivio.model

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.login.model.PlayIntegrityModel
import com.network.RequestBaseParam
import com.utilities.DateFormats
import com.utilities.Utils
import app.prefs.PreferenceStore

/*--------------------------------------
This class is using to accept data to the unlink api in the form of POJO Class*/
class UnLinkBody private constructor(unLinkBodyBuilder: UnLinkBodyBuilder) :
    RequestBaseParam(unLinkBodyBuilder.context!!) {
    /**
     * These read-only fields are set once in init. Strings are immutable, so later builder changes
     * leave a built body as it was, except for the attestation model described below.
     */
    @Expose
    @SerializedName(value = "app-version")
    val appVersion: String?
    @Expose
    @SerializedName(value = "app-type")
    val appType: String?
    @Expose
    @SerializedName(value = "auth-token")
    val authToken: String?
    @Expose
    @SerializedName(value = "action")
    val action: String?
    @Expose
    @SerializedName(value = "user-token")
    val userToken: String?
    @Expose
    @SerializedName(value = "device-token")
    val deviceToken: String?
    @Expose
    @SerializedName(value = "value")
    val value: String?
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
    @SerializedName(value = "app-attestation")
    val playIntegrityModel: PlayIntegrityModel?

    @Expose
    @SerializedName(value = "region")
    private var region: String? = null

    @Expose
    @SerializedName(value = "sub-app")
    private var subApp: String? = null
    /**
     * region and subApp are private var rather than val, so only this class can read or change
     * them. region is copied from the builder first, just like the public fields.
     */
    init {
        region = unLinkBodyBuilder.region
        appType = unLinkBodyBuilder.appType
        userToken = unLinkBodyBuilder.userToken
        language = unLinkBodyBuilder.language
        appVersion = unLinkBodyBuilder.appVersion
        deviceToken = unLinkBodyBuilder.deviceToken
        authToken = unLinkBodyBuilder.authToken
        // action and value are passed through exactly as the builder holds them; nothing here
        // checks that they are set or that they match each other.
        action = unLinkBodyBuilder.action
        value = unLinkBodyBuilder.value
        requestTimestamp = unLinkBodyBuilder.requestTimestamp
        deviceTimezone = unLinkBodyBuilder.deviceTimezone
        // Stores a reference to the builder's PlayIntegrityModel, not a copy. Changes made to that
        // object after build() therefore also appear in this body.
        playIntegrityModel = unLinkBodyBuilder.playIntegrityModel
        // sub-app is only filled when Utils does not treat its value as null
        if (!Utils.isNull("")) {
            subApp = ""
        }
    }

    /**
     * A mutable holder whose setters each return this so calls chain. Any field left unset reaches
     * the body as null, and each build() call reads whatever the fields hold at that moment.
     */
    class UnLinkBodyBuilder {
        var context: Context? = null
        var sharedPreferenceData: PreferenceStore? = null

        @Expose
        @SerializedName(value = "app-version")
        var appVersion: String? = null

        @Expose
        @SerializedName(value = "app-type")
        var appType: String? = null

        @Expose
        @SerializedName(value = "value")
        var value: String? = null

        @Expose
        @SerializedName(value = "auth-token")
        var authToken: String? = null

        @Expose
        @SerializedName(value = "action")
        var action: String? = null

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
        @SerializedName(value = "request-timestamp")
        var requestTimestamp: String? = null

        /**
         * setPlayIntegrityModel only accepts a non-null model, but this field starts as null and
         * stays null if that setter is never called.
         */
        @Expose
        @SerializedName(value = "app-attestation")
        var playIntegrityModel: PlayIntegrityModel? = null

        @Expose
        @SerializedName(value = "region")
        var region: String? = null

        /**
         * Takes no argument; the zone comes from DateFormats when this setter is called, not when
         * the body is built.
         */
        fun setDeviceTimezone(): UnLinkBodyBuilder {
            this.deviceTimezone = DateFormats().getTimeZone()
            return this
        }

        /**
         * Captures the current UTC timestamp at call time. Reusing the builder later keeps this
         * older value unless the setter is called again before build().
         */
        fun setRequestTimestamp(): UnLinkBodyBuilder {
            this.requestTimestamp = DateFormats().currentUTCTimestamp()
            return this
        }

        fun setPlayIntegrityModel(playIntegrityModel: PlayIntegrityModel): UnLinkBodyBuilder {
            this.playIntegrityModel = playIntegrityModel
            return this
        }

        fun setAppType(appType: String?): UnLinkBodyBuilder {
            this.appType = appType
            return this
        }

        /**
         * Accepts null, but build() then throws at the context!! in the UnLinkBody constructor.
         */
        fun setContext(context: Context?): UnLinkBodyBuilder {
            this.context = context
            return this
        }

        fun setAppVersion(appVersion: String?): UnLinkBodyBuilder {
            this.appVersion = appVersion
            return this
        }

        fun setDeviceToken(deviceToken: String?): UnLinkBodyBuilder {
            this.deviceToken = deviceToken
            return this
        }

        /**
         * Unlike the other string setters, this one requires a non-null language.
         */
        fun setLanguage(language: String): UnLinkBodyBuilder {
            this.language = language
            return this
        }

        fun setUserToken(userToken: String?): UnLinkBodyBuilder {
            this.userToken = userToken
            return this
        }

        fun setValue(value: String?): UnLinkBodyBuilder {
            this.value = value
            return this
        }

        fun setAuthToken(authToken: String?): UnLinkBodyBuilder {
            this.authToken = authToken
            return this
        }

        fun setAction(action: String?): UnLinkBodyBuilder {
            this.action = action
            return this
        }

        fun setSharedPreferenceData(sharedPreferenceData: PreferenceStore?): UnLinkBodyBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }

        fun setRegion(region: String?): UnLinkBodyBuilder {
            this.region = region
            return this
        }

        /**
         * Each call makes a new UnLinkBody from the builder's current state, so repeated calls
         * give separate bodies.
         */
        fun build(): UnLinkBody {
            return UnLinkBody(this)
        }
    }
}
