/*
 * Carries the JSON body that sends a device's push notification token, each field given its wire
 * key by Gson's SerializedName and marked Expose. Callers set values on the nested builder through
 * chained setters and then call build. Its private constructor copies the values into the body and
 * passes the builder's context to the RequestBaseParam constructor. Timezone and timestamp come
 * from DateFormats at the moment their setters run. Sub-app has no builder setter; only the
 * constructor's closing conditional can assign it.
 */
package com.telsanor.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;
import com.utilities.Utils;

import app.prefs.PreferenceStore;

public class PushDeviceNotificationTokenBodyData extends RequestBaseParam {

    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("sub-app")
    @Expose
    private String subApp;
    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    /**
     * Sent under its own key next to device-token; the two are separate values, and the builder
     * has a setter for each.
     */
    @SerializedName("device-notification-token")
    @Expose
    private String deviceNotificationToken;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    /**
     * Copied from the builder's setRegion value; with Gson's default settings it is left out of
     * the JSON when null.
     */
    @SerializedName("region")
    @Expose
    private String region;

    /**
     * Gathers values for one body; every setter returns this builder so calls chain, and calling a
     * setter again replaces the earlier value. Its annotations matter only if the builder object
     * itself is serialized.
     */
    public static class PushDeviceNotificationTokenBodyDataBuilder {
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @SerializedName("user-token")
        @Expose
        private String userToken;
        @SerializedName("device-id")
        @Expose
        private String deviceId;
        @SerializedName("device-token")
        @Expose
        private String deviceToken;

        @SerializedName("device-notification-token")
        @Expose
        private String deviceNotificationToken;

        @SerializedName("device-timezone")
        @Expose
        private String deviceTimezone;

        @SerializedName("language")
        @Expose
        private String language;

        @SerializedName("request-timestamp")
        @Expose
        private String requestTimestamp;

        @SerializedName("region")
        @Expose
        private String region;

        /**
         * Handed to the RequestBaseParam constructor on build; null if setContext was never
         * called.
         */
        private Context context;
        private PreferenceStore sharedPreferenceData;

        public PushDeviceNotificationTokenBodyDataBuilder() {

        }

        public PushDeviceNotificationTokenBodyDataBuilder setContext(Context context) {
            this.context = context;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setAppType(String appType) {
            this.appType = appType;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setUserToken(String userToken) {
            this.userToken = userToken;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setDeviceNotificationToken(String deviceNotificationToken) {
            this.deviceNotificationToken = deviceNotificationToken;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        /**
         * Takes no argument; DateFormats supplies the device zone at call time, and a later call
         * refreshes it.
         */
        public PushDeviceNotificationTokenBodyDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setLanguage(String language) {
            this.language = language;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        /**
         * Stores the current UTC timestamp from DateFormats when called, not at build or send
         * time, so reusing one builder across requests needs this called again each time.
         */
        public PushDeviceNotificationTokenBodyDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setRegion(String region) {

            this.region = region;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        public PushDeviceNotificationTokenBodyDataBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return PushDeviceNotificationTokenBodyDataBuilder.this;
        }

        /**
         * Builds a new body on each call from the builder's current state, without resetting the
         * builder.
         */
        public PushDeviceNotificationTokenBodyData build() {
            return new PushDeviceNotificationTokenBodyData(PushDeviceNotificationTokenBodyDataBuilder.this);
        }

    }

    public String getAppType() {
        return appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceNotificationToken() {
        return deviceNotificationToken;
    }

    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getLanguage() {
        return language;
    }

    public String getRequestTimestamp() {
        return requestTimestamp;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Private, so only build can create a body; any field left unset on the builder is copied as
     * null.
     */
    private PushDeviceNotificationTokenBodyData(PushDeviceNotificationTokenBodyDataBuilder pushDeviceNotificationTokenBodyDataBuilder) {
        super(pushDeviceNotificationTokenBodyDataBuilder.context);
        this.appVersion = pushDeviceNotificationTokenBodyDataBuilder.appVersion;
        this.appType = pushDeviceNotificationTokenBodyDataBuilder.appType;
        this.userToken = pushDeviceNotificationTokenBodyDataBuilder.userToken;
        this.deviceToken = pushDeviceNotificationTokenBodyDataBuilder.deviceToken;
        this.deviceNotificationToken = pushDeviceNotificationTokenBodyDataBuilder.deviceNotificationToken;
        this.deviceTimezone = pushDeviceNotificationTokenBodyDataBuilder.deviceTimezone;
        this.language = pushDeviceNotificationTokenBodyDataBuilder.language;
        this.requestTimestamp = pushDeviceNotificationTokenBodyDataBuilder.requestTimestamp;
        this.region = pushDeviceNotificationTokenBodyDataBuilder.region;
        if (!Utils.isNull("")) {
            this.subApp = "";
        }
    }

}
