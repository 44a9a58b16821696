/*
 * Collects profile request values in a mutable builder and turns them into an immutable body whose
 * annotated properties map to hyphenated JSON keys. Callers chain the builder's setters, each of
 * which returns the same builder, then call build(). build() runs the private constructor, which
 * passes the builder's context to RequestBaseParam, and the init block copies most values across.
 * The two image fields are private to the builder, so build() copies them separately after
 * construction. Setting a value twice keeps the last one.
 */
package com.cytalor.model

import android.content.Context

import app.prefs.PreferenceStore

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.network.RequestBaseParam
import com.cytalor.model.submodel.MigrationInfo
import com.cytalor.model.submodel.UserProfileBody
import com.utilities.DateFormats

/**
 * Only reachable through ProfileBodyBuilder.build(). The non-null assertion on the builder's
 * context throws NullPointerException when setContext was never called or was given null, and this
 * happens before any field is copied.
 */
class ProfileBody private constructor(profileBodyBuilder: ProfileBodyBuilder
) : RequestBaseParam(profileBodyBuilder.context!!) {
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
    @SerializedName("source-idp")
    val sourceIdp: String?

    @Expose
    @SerializedName("device-token")
    val deviceToken: String?

    @Expose
    @SerializedName("action")
    val action: String?

    @Expose
    @SerializedName("imagepath")
    var imagePath: String? = null
        /**
         * Written only by ProfileBodyBuilder.build() after construction, because the init block
         * cannot read the builder's private copy; the same holds for thumpImage below.
         */
        private set

    @Expose
    @SerializedName("thumpImage")
    var thumpImage: String? = null
        private set

    @Expose
    @SerializedName("user")
    val user :UserProfileBody?

    @Expose
    @SerializedName("region")
    val region: String?

    @Expose
    @SerializedName("device-timezone")
    val deviceTimezone: String?

    @Expose
    @SerializedName("request-timestamp")
    val requestTimestamp: String?

    @Expose
    @SerializedName("token")
    val token: String?

    @Expose
    @SerializedName("source")
    val source: String?

    @Expose
    @SerializedName("language")
    val language: String?

    @Expose
    @SerializedName("migration-info")
    val mMigrationInfo: MigrationInfo?

    class ProfileBodyBuilder {

        // Must be non-null before build(), because it is handed to RequestBaseParam with a
        // non-null assertion. It is not among the values the init block copies into this body's
        // own properties.
        var context: Context? = null
        var sharedPreferenceData: PreferenceStore? = null

        // Construction runs the init block first, and only then are the two image values assigned.
        // For example, setImagePath("a") followed by build() yields a body whose imagePath is "a",
        // even though init never touches it.
        fun build(): ProfileBody {
            val body = ProfileBody(this)
            body.imagePath = imagePath
            body.thumpImage = thumpImage
            return body
        }

        // Like every setter here, it mutates this builder and returns it, so calls can be chained
        // in any order before build().
        fun setMigrationInfo(migrationInfo: MigrationInfo): ProfileBodyBuilder {
            this.mMigrationInfo = migrationInfo
            return this
        }

        fun setThumpImage(thumpImage: String?): ProfileBodyBuilder {
            this.thumpImage = thumpImage
            return this
        }

        @Expose
        @SerializedName("app-version")
        var appVersion: String? = null

        @Expose
        @SerializedName("app-type")
        var appType: String? = null

        @Expose
        @SerializedName("user-token")
        var userToken: String? = null

        @Expose
        @SerializedName("source-idp")
        var sourceIdp: String? = null

        @Expose
        @SerializedName("device-token")
        var deviceToken: String? = null

        @Expose
        @SerializedName("action")
        var action: String? = null

        // Private, so it can only be set through setImagePath. The outer class's init block cannot
        // see it, which is why build() copies it by hand.
        @Expose
        @SerializedName("imagepath")
        private var imagePath: String? = null

        @Expose
        @SerializedName("thumpImage")
        private var thumpImage: String? = null

        @Expose
        @SerializedName("user")
        var user: UserProfileBody? = null

        @Expose
        @SerializedName("region")
        var region: String? = null

        @Expose
        @SerializedName("device-timezone")
        var deviceTimezone: String? = null

        @Expose
        @SerializedName("request-timestamp")
        var requestTimestamp: String? = null

        @Expose
        @SerializedName("token")
        var token: String? = null

        @Expose
        @SerializedName("source")
        var source: String? = null

        @Expose
        @SerializedName("language")
        var language: String? = null

        @Expose
        @SerializedName("migration-info")
        var mMigrationInfo: MigrationInfo? = null

        fun setAppVersion(appVersion: String?): ProfileBodyBuilder {
            this.appVersion = appVersion
            return this
        }

        fun setAppType(appType: String?): ProfileBodyBuilder {
            this.appType = appType
            return this
        }

        fun setUserToken(userToken: String?): ProfileBodyBuilder {
            this.userToken = userToken
            return this
        }


        fun setSourceIdp(sourceIdp: String?): ProfileBodyBuilder {
            this.sourceIdp = sourceIdp
            return this
        }

        fun setContext(context: Context?): ProfileBodyBuilder {
            this.context = context
            return this
        }

        fun setToken(token: String?): ProfileBodyBuilder {
            this.token = token
            return this
        }

        fun setSharedPreferenceData(sharedPreferenceData: PreferenceStore?): ProfileBodyBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }

        // Takes no argument, because the zone is read from DateFormats at the moment this is
        // called, not when build() runs.
        fun setDeviceTimezone(): ProfileBodyBuilder {
            this.deviceTimezone = DateFormats().getTimeZone()
            return this
        }

        fun setSource(source: String?): ProfileBodyBuilder {
            this.source = source
            return this
        }

        // Unlike most setters, language and region accept only non-null strings. The stored
        // property is still nullable and stays null if the setter is never called.
        fun setLanguage(language: String): ProfileBodyBuilder {
            this.language = language
            return this
        }

        fun setRegion(region: String): ProfileBodyBuilder {
            this.region = region
            return this
        }


        // The timestamp is captured at this call, so calling it long before build(), or reusing
        // the builder for several bodies, sends the earlier time; call it again to refresh it.
        fun setRequestTimestamp(): ProfileBodyBuilder {
            this.requestTimestamp = DateFormats().currentUTCTimestamp()
            return this
        }

        fun setAction(action: String?): ProfileBodyBuilder {
            this.action = action
            return this
        }

        fun setDeviceToken(deviceToken: String?): ProfileBodyBuilder {
            this.deviceToken = deviceToken
            return this
        }


        fun setImagePath(imagePath: String?): ProfileBodyBuilder {
            this.imagePath = imagePath
            return this
        }

        fun setUser(user: UserProfileBody?): ProfileBodyBuilder {
            this.user = user
            return this
        }

    }

    /**
     * Runs after the superclass constructor and copies each builder value as it stands at build
     * time, so reassigning builder properties later does not change this body. imagePath and
     * thumpImage are left null here and filled in by build().
     */
    init {
        this.appVersion = profileBodyBuilder.appVersion
        this.appType = profileBodyBuilder.appType
        this.userToken = profileBodyBuilder.userToken
        this.sourceIdp = profileBodyBuilder.sourceIdp
        this.deviceToken = profileBodyBuilder.deviceToken
        this.action = profileBodyBuilder.action
        this.user = profileBodyBuilder.user
        this.deviceTimezone = profileBodyBuilder.deviceTimezone
        this.requestTimestamp = profileBodyBuilder.requestTimestamp
        this.token = profileBodyBuilder.token
        this.source = profileBodyBuilder.source
        this.language = profileBodyBuilder.language
        this.region = profileBodyBuilder.region
        this.mMigrationInfo = profileBodyBuilder.mMigrationInfo
    }
}
