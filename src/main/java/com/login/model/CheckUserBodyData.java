/*
 * Builds and holds the request body for a check-user call. The body carries an identifier value
 * and its type alongside app, locale and device details. A nested builder gathers the values
 * through chained setters, and build() passes the builder to the constructor. The constructor
 * copies each field and hands the context to the RequestBaseParam parent. Timezone and timestamp
 * are not passed in; their setters read them from DateFormats when they run.
 */
package com.login.model;

import android.content.Context;

import app.prefs.PreferenceStore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;
import com.utilities.Utils;

public class CheckUserBodyData extends RequestBaseParam {

    //region Private Properties
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    /**
     * Identifier and identifierType are set independently by the builder, so nothing here requires
     * both to be present.
     */
    @SerializedName("identifier")
    @Expose
    private String identifier;
    @SerializedName("identifier-type")
    @Expose
    private String identifierType;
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
     * Has no builder setter and no getter. Only the constructor assigns it.
     */
    @SerializedName("sub-app")
    @Expose
    private String subApp;
    //endregion

    public String getAppType() {
        return appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getIdentifierType() {
        return identifierType;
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


    //Builder Pattern to create object
    public static class CheckUserBodyDataBuilder {

        //region Private Properties
        private Context context;
        private PreferenceStore sharedPreferenceData;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("device-timezone")
        @Expose
        private String deviceTimezone;
        @SerializedName("identifier")
        @Expose
        private String identifier;
        @SerializedName("identifier-type")
        @Expose
        private String identifierType;
        @SerializedName("language")
        @Expose
        private String language;
        @SerializedName("region")
        @Expose
        private String region;
        @SerializedName("request-timestamp")
        @Expose
        private String requestTimestamp;
        //endregion

        public CheckUserBodyDataBuilder() {
        }

        public CheckUserBodyDataBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public CheckUserBodyDataBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return this;
        }

        public CheckUserBodyDataBuilder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public CheckUserBodyDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /**
         * The zone is read from DateFormats when this runs, not when build() runs. If it is never
         * called, the field stays null.
         */
        public CheckUserBodyDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return this;
        }

        public CheckUserBodyDataBuilder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public CheckUserBodyDataBuilder setIdentifierType(String identifierType) {
            this.identifierType = identifierType;
            return this;
        }

        public CheckUserBodyDataBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public CheckUserBodyDataBuilder setRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * Captures the current UTC time at this call. Call it just before build() if the timestamp
         * should match the moment of sending.
         */
        public CheckUserBodyDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return this;
        }


        /**
         * Returns a new object on each call, built from whatever the builder holds at that time.
         */
        public CheckUserBodyData build() {

            return new CheckUserBodyData(this);
        }

    }

    /**
     * This constructor is public, so callers can pass a builder directly instead of calling
     * build(). Both routes copy the same fields.
     */
    public CheckUserBodyData(CheckUserBodyDataBuilder checkUserparamsBuilder) {
        // Must run before the field copies. The builder's context goes to the parent, and it is
        // null if setContext was skipped.
        super(checkUserparamsBuilder.context);
        this.appVersion = checkUserparamsBuilder.appVersion;
        this.appType = checkUserparamsBuilder.appType;
        this.identifier = checkUserparamsBuilder.identifier;
        this.identifierType = checkUserparamsBuilder.identifierType;
        this.deviceTimezone = checkUserparamsBuilder.deviceTimezone;
        this.language = checkUserparamsBuilder.language;
        this.requestTimestamp = checkUserparamsBuilder.requestTimestamp;
        this.region = checkUserparamsBuilder.region;

        if (!Utils.isNull("")) {
            this.subApp = "";
        }
    }


}
