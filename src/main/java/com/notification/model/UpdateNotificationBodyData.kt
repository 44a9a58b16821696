/*
 * Request body for updating notifications, built the same way as the list request. The caller
 * fills UpdateNotificationBodyDataBuilder, supplies a Context with withContext and calls build,
 * which passes the builder to the private constructor. The base class adds device details, each
 * property below copies its builder value once, and Gson serializes them under the annotated
 * names. Unlike the list request, this body carries a last-message-time value and has no limit,
 * offset or region.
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
 * Throws NullPointerException from builder.context!! if no non-null Context was set, before any
 * property here is copied.
 */
class UpdateNotificationBodyData private constructor(builder: UpdateNotificationBodyDataBuilder) :
    RequestBaseParam(builder.context!!) {

    @Expose
    @SerializedName("user-token")
    private val userToken: String? = builder.userToken

    @Expose
    @SerializedName("device-token")
    private val deviceToken: String? = builder.deviceToken


    @Expose
    @SerializedName("app-version")
    private val appVersion: String? = builder.appVersion

    @Expose
    @SerializedName("app-type")
    private val appType: String? = builder.appType

    @Expose
    @SerializedName("id")
    private val id: String? = builder.id

    @Expose
    @SerializedName("action")
    private val action: String? = builder.action

    /**
     * Filled only through withLastMessageTime, and the string is passed on as given with no format
     * check.
     */
    @Expose
    @SerializedName("last-message-time")
    private val lastMessageTime: String? = builder.lastMessageTime

    @Expose
    @SerializedName("timestamp")
    private val timestamp: String? = builder.timestamp

    @Expose
    @SerializedName("device-timezone")
    private val deviceTimezone: String? = builder.deviceTimezone

    @Expose
    @SerializedName("language")
    private val language: String? = builder.language

    @Expose
    @SerializedName("request-timestamp")
    private val requestTimestamp: String? = builder.requestTimestamp

    @Expose
    @SerializedName("message-category")
    private val messageCategory: String? = builder.messageCategory

    /**
     * Has no builder counterpart and starts null, so the init block at the end is the only code
     * that can give it a value. With Gson's default settings a null value is omitted from the
     * JSON.
     */
    @Expose
    @SerializedName("sub-app")
    private var subApp: String? = null


    /**
     * Each chained setter stores one value and returns the same builder. Nothing is validated, so
     * nulls pass straight into the body except where a parameter is declared non-null.
     */
    class UpdateNotificationBodyDataBuilder {

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("user-token")
        var userToken: String? = null

        @Expose
        @SerializedName("device-token")
        var deviceToken: String? = null

        @Expose
        @SerializedName("app-version")
        var appVersion: String? = null

        @Expose
        @SerializedName("app-type")
        var appType: String? = null

        @Expose
        @SerializedName("action")
        var action: String? = null

        @Expose
        @SerializedName("timestamp")
        var timestamp: String? = null

        @Expose
        @SerializedName("last-message-time")
        var lastMessageTime: String? = null

        @Expose
        @SerializedName("request-timestamp")
        var requestTimestamp: String? = null

        @Expose
        @SerializedName("device-timezone")
        var deviceTimezone: String? = null

        @Expose
        @SerializedName("message-category")
        var messageCategory: String? = null

        @Expose
        @SerializedName("language")
        var language: String? = null

        var sharedPreferenceData: PreferenceStore? = null

        /**
         * Must be non-null when build is called, since the outer constructor dereferences it with
         * !!.
         */
        var context: Context? = null

        fun build(): UpdateNotificationBodyData {
            return UpdateNotificationBodyData(this)
        }

        fun withContext(context: Context?): UpdateNotificationBodyDataBuilder {
            this.context = context
            return this
        }

        fun withSharedPreferenceData(sharedPreferenceData: PreferenceStore?): UpdateNotificationBodyDataBuilder {
            this.sharedPreferenceData = sharedPreferenceData
            return this
        }


        fun withAction(action: String?): UpdateNotificationBodyDataBuilder {
            this.action = action
            return this
        }

        fun withAppType(appType: String?): UpdateNotificationBodyDataBuilder {
            this.appType = appType
            return this
        }

        fun withId(id: String?): UpdateNotificationBodyDataBuilder {
            this.id = id
            return this
        }

        fun withAppVersion(appVersion: String?): UpdateNotificationBodyDataBuilder {
            this.appVersion = appVersion
            return this
        }

        fun withDeviceToken(deviceToken: String?): UpdateNotificationBodyDataBuilder {
            this.deviceToken = deviceToken
            return this
        }

        fun withUserToken(userToken: String?): UpdateNotificationBodyDataBuilder {
            this.userToken = userToken
            return this
        }

        fun withTimestamp(timestamp: String?): UpdateNotificationBodyDataBuilder {
            this.timestamp = timestamp
            return this
        }

        fun withLastMessageTime(lastMessageTime: String?): UpdateNotificationBodyDataBuilder {
            this.lastMessageTime = lastMessageTime
            return this
        }

        /**
         * Reads the timezone when called, and the value is not refreshed at build time.
         */
        fun setDeviceTimezone(): UpdateNotificationBodyDataBuilder {
            deviceTimezone = DateFormats().getTimeZone()
            return this
        }

        /**
         * Records the UTC timestamp of this call, so a builder reused for several requests keeps
         * the first stamp unless this is called again.
         */
        fun setRequestTimestamp(): UpdateNotificationBodyDataBuilder {
            requestTimestamp = DateFormats().currentUTCTimestamp()
            return this
        }

        /**
         * The parameter is non-null, unlike the nullable setters above, so passing null from Java
         * code throws before the value is stored.
         */
        fun withLanguage(language: String): UpdateNotificationBodyDataBuilder {
            this.language = language
            return this
        }

        fun withMessageCategory(messageCategory: String): UpdateNotificationBodyDataBuilder {
            this.messageCategory = messageCategory
            return this
        }

    }

    /**
     * Runs after every property initializer above because Kotlin initializes in declaration order,
     * so an assignment here is not overwritten.
     */
    init {
        if (!Utils.isNull("")) {
            subApp = ""
        }
    }
}
