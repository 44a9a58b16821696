/*
 * Carries the JSON body of a dashboard request, with each field given its wire key by Gson's
 * SerializedName and marked Expose. The nested builder collects values through chained setters.
 * Build hands the builder to a private constructor that copies them over and passes the context to
 * the RequestBaseParam constructor. Timezone and timestamp are read from DateFormats when their
 * setters run, and the builder has no setter for sub-app, which only the constructor can assign.
 */
package com.telsanor.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;
import com.utilities.Utils;

public class DashboardBodyData extends RequestBaseParam {
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("app-type")
    @Expose
    private String appType;
    /**
     * Not set from the builder; only the conditional at the end of the constructor can assign it,
     * and otherwise it stays null.
     */
    @SerializedName("sub-app")
    @Expose
    private String subApp;
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    @SerializedName("region")
    @Expose
    private String region;


    /**
     * Holds the values for one body until build; each setter returns the builder so calls chain,
     * and a second call to the same setter overwrites the first.
     */
    public static class DashboardBodyDataBuilder {
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @Expose
        @SerializedName("user-token")
        private String userToken;
        @Expose
        @SerializedName("device-token")
        private String deviceToken;
        @Expose
        @SerializedName("device-timezone")
        private String deviceTimezone;
        @Expose
        @SerializedName("language")
        private String language;
        @Expose
        @SerializedName("request-timestamp")
        private String requestTimestamp;

        @SerializedName("region")
        @Expose
        private String region;


        /**
         * Forwarded to the RequestBaseParam constructor by build; left null when setContext is not
         * called.
         */
        private Context context;

        public DashboardBodyDataBuilder() {

        }

        public DashboardBodyDataBuilder setContext(Context context) {
            this.context = context;
            return DashboardBodyDataBuilder.this;
        }

        public DashboardBodyDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return DashboardBodyDataBuilder.this;
        }

        public DashboardBodyDataBuilder setAppType(String appType) {
            this.appType = appType;
            return DashboardBodyDataBuilder.this;
        }

        public DashboardBodyDataBuilder setUserToken(String userToken) {
            this.userToken = userToken;
            return DashboardBodyDataBuilder.this;
        }

        public DashboardBodyDataBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return DashboardBodyDataBuilder.this;
        }

        /**
         * Reads the device zone from DateFormats at call time instead of taking an argument.
         */
        public DashboardBodyDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return DashboardBodyDataBuilder.this;
        }

        public DashboardBodyDataBuilder setLanguage(String language) {
            this.language = language;
            return DashboardBodyDataBuilder.this;
        }

        /**
         * Fixes the UTC timestamp at the moment this runs, so a builder kept around and built
         * later sends the older stamp unless this is called again.
         */
        public DashboardBodyDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return DashboardBodyDataBuilder.this;
        }

        public DashboardBodyDataBuilder setRegion(String region) {
            this.region = region;
            return DashboardBodyDataBuilder.this;
        }

        /**
         * Creates a fresh body from the current builder values on every call; the builder keeps
         * its values afterwards.
         */
        public DashboardBodyData build() {
            return new DashboardBodyData(DashboardBodyDataBuilder.this);
        }

    }

    public String getAppType() {
        return appType;
    }

    public String getAppVersion() {
        return appVersion;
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

    public String getRegion() {
        return region;
    }

    public String getRequestTimestamp() {
        return requestTimestamp;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Private, so build is the only way in; fields the builder never received are copied as null.
     */
    private DashboardBodyData(DashboardBodyDataBuilder dashboardBodyDataBuilder) {
        super(dashboardBodyDataBuilder.context);
        this.appVersion = dashboardBodyDataBuilder.appVersion;
        this.appType = dashboardBodyDataBuilder.appType;
        this.userToken = dashboardBodyDataBuilder.userToken;
        this.deviceToken = dashboardBodyDataBuilder.deviceToken;
        this.deviceTimezone = dashboardBodyDataBuilder.deviceTimezone;
        this.language = dashboardBodyDataBuilder.language;
        this.requestTimestamp = dashboardBodyDataBuilder.requestTimestamp;
        this.region = dashboardBodyDataBuilder.region;
        if (!Utils.isNull("")) {
            this.subApp = "";
        }
    }
}
