/*
 * Request body for a notification call, assembled with a builder and then serialized by Gson under
 * the annotated names. The caller sets values on NotificationBodyDataBuilder, supplies a Context
 * through withContext and calls build, which hands the builder to the private constructor. The
 * base class records device details, and each property below copies its builder value once, so
 * later changes to the builder do not affect a body already built. The timezone and request
 * timestamp are filled only when their no-argument setters are called on the builder.
 */
package com.notification.model

import android.content.Context
import app.prefs.PreferenceStore
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.network.RequestBaseParam
import com.utilities.DateFormats
import com.utilities.Utils

/**
 * builder.context!! throws NullPointerException when withContext was never called or was given
 * null, so build fails before any field is copied. The superclass constructor runs before the
 * property initializers below.
 */
class NotificationBodyData private constructor(builder: NotificationBodyDataBuilder) :
    RequestBaseParam(builder.context!!) {

    @Expose
    @SerializedName("id")
    private val notificationId: String? = builder.notificationId

    @Expose
    @SerializedName("user-token")
    private val userToken: String? = builder.userTokenNotification

    @Expose
    @SerializedName("device-token")
    private val deviceToken: String? = builder.deviceTokenNotification


    @Expose
    @SerializedName("app-version")
    private val appVersion: String? = builder.appVersionNotification

    @Expose
    @SerializedName("app-type")
    private val appType: String? = builder.appTypeNotification

    @Expose
    @SerializedName("action")
    private val action: String? = builder.actionNotification

    @Expose
    @SerializedName("timestamp")
    private val timestamp: String? = builder.timestampNotification

    /**
     * limit and offset stay null unless setLimit and setOffset are called. With Gson's default
     * settings a null field is left out of the JSON rather than sent as null.
     */
    @Expose
    @SerializedName("limit")
    private val limit: Int? = builder.limitNotification

    @Expose
    @SerializedName("offset")
    private val offset: Int? = builder.offsetNotification

    /**
     * Declared var, unlike its neighbours, because the init block at the end may overwrite the
     * value copied from the builder.
     */
    @Expose
    @SerializedName("sub-app")
    private var subApp: String? = builder.subAppNotification

    @Expose
    @SerializedName("device-timezone")
    private val deviceTimezone: String? = builder.deviceTimezoneNotification

    @Expose
    @SerializedName("language")
    private val language: String? = builder.language

    @Expose
    @SerializedName("request-timestamp")
    private val requestTimestamp: String? = builder.requestTimestampNotification

    @Expose
    @SerializedName("region")
    private val region: String? = builder.region

    @Expose
    @SerializedName("message-category")
    private val messageCategory: String? = builder.messageCategory


    /**
     * Mutable holder whose setters each return the builder itself, so calls can be chained before
     * build. None of them check their input, and only the values the outer constructor reads reach
     * the request body.
     */
    class NotificationBodyDataBuilder {

        @Expose
        @SerializedName("id")
        var notificationId: String? = null

        @Expose
        @SerializedName("user-token")
        var userTokenNotification: String? = null

        @Expose
        @SerializedName("device-token")
        var deviceTokenNotification: String? = null

        @Expose
        @SerializedName("app-version")
        var appVersionNotification: String? = null

        @Expose
        @SerializedName("app-type")
        var appTypeNotification: String? = null

        @Expose
        @SerializedName("action")
        var actionNotification: String? = null

        @Expose
        @SerializedName("timestamp")
        var timestampNotification: String? = null

        @Expose
        @SerializedName("request-timestamp")
        var requestTimestampNotification: String? = null

        @Expose
        @SerializedName("limit")
        var limitNotification: Int? = null

        @Expose
        @SerializedName("offset")
        var offsetNotification: Int? = null

        @Expose
        @SerializedName("sub-app")
        var subAppNotification: String? = null

        @Expose
        @SerializedName("device-timezone")
        var deviceTimezoneNotification: String? = null

        @Expose
        @SerializedName("region")
        var region: String? = null

        @Expose
        @SerializedName("language")
        var language: String? = null

        @Expose
        @SerializedName("message-category")
        var messageCategory: String? = null

        var sharedPreferenceData: PreferenceStore? = null

        /**
         * Required: the outer constructor dereferences it with !!, so it must be non-null by the
         * time build is called.
         */
        var context: Context? = null

        fun build(): NotificationBodyData {
            return NotificationBodyData(this)
        }

        fun withContext(context: Context?): NotificationBodyDataBuilder {
            this.context = context
            return this
        }

        fun withSharedPreferenceData(sharedPreferenceData: PreferenceStore?): NotificationBodyDataBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }

        /**
         * language, region and message category take non-null Strings, while the other setters
         * accept null.
         */
        fun withLanguage(language: String): NotificationBodyDataBuilder {
            this.language = language
            return this
        }

        fun withRegion(region: String): NotificationBodyDataBuilder {
            this.region = region
            return this
        }

        fun withNotificationId(notificationId: String?): NotificationBodyDataBuilder {
            this.notificationId = notificationId
            return this
        }

        fun withMessageCategory(category: String): NotificationBodyDataBuilder {
            this.messageCategory = category
            return this
        }


        fun setUserToken(userToken: String?): NotificationBodyDataBuilder {
            this.userTokenNotification = userToken
            return this
        }

        fun setDeviceToken(deviceToken: String?): NotificationBodyDataBuilder {
            this.deviceTokenNotification = deviceToken
            return this
        }

        fun setAppVersion(appVersion: String?): NotificationBodyDataBuilder {
            this.appVersionNotification = appVersion
            return this
        }

        fun setAppType(appType: String?): NotificationBodyDataBuilder {
            this.appTypeNotification = appType
            return this
        }

        fun setAction(action: String?): NotificationBodyDataBuilder {
            this.actionNotification = action
            return this
        }

        fun setTimestamp(timestamp: String?): NotificationBodyDataBuilder {
            this.timestampNotification = timestamp
            return this
        }

        fun setLimit(limit: Int?): NotificationBodyDataBuilder {
            this.limitNotification = limit
            return this
        }

        fun setOffset(offset: Int?): NotificationBodyDataBuilder {
            this.offsetNotification = offset
            return this
        }

        fun setSubApp(subApp: String?): NotificationBodyDataBuilder {
            this.subAppNotification = subApp
            return this
        }

        /**
         * Takes no argument: the timezone is read from DateFormats at the moment of this call.
         */
        fun setDeviceTimezone(): NotificationBodyDataBuilder {
            deviceTimezoneNotification = DateFormats().getTimeZone()
            return this
        }

        /**
         * Stamps the time of this call, not of build, so any delay between this call and build is
         * not reflected in the value.
         */
        fun setRequestTimestamp(): NotificationBodyDataBuilder {
            requestTimestampNotification = DateFormats().currentUTCTimestamp()
            return this
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block runs
     * last. Any assignment here replaces the subApp value copied from the builder.
     */
    init {
        if (!Utils.isNull("")) {
            subApp = ""
        }
    }
}
