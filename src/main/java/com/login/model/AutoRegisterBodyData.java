/*
 * Builds and holds the request body for an auto-register call. A nested builder collects each
 * value through chained setters, and build() copies those values into an object that has only
 * getters; each field's JSON key comes from its @SerializedName. Callers may chain the setters in
 * any order before calling build(). The two no-argument setters compute the timezone and the UTC
 * timestamp from DateFormats at the moment they run. The private constructor makes the builder the
 * only way to create an instance, and it hands the builder's context to the RequestBaseParam
 * parent.
 */
package com.login.model;

import android.content.Context;

import app.prefs.PreferenceStore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;

public class AutoRegisterBodyData extends RequestBaseParam {

    //region Private Properties
    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    /**
     * Serialized as "auth-token". It is separate from the "token" field below, and the builder
     * sets the two independently.
     */
    @SerializedName("auth-token")
    @Expose
    private String authToken;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("region")
    @Expose
    private String region;

    /**
     * Filled only through the builder's no-argument setRequestTimestamp(). If that setter is never
     * called, this stays null.
     */
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    @SerializedName("source")
    @Expose
    private String source;

    @SerializedName("source-idp")
    @Expose
    private String sourceIdp;

    @SerializedName("token")
    @Expose
    private String token;
    //endregion
    //region Public Methods

    public String getAppType() {
        return appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getDeviceTimezone() {
        return deviceTimezone;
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

    public String getSource() {
        return source;
    }

    public String getSourceIdp() {
        return sourceIdp;
    }

    public String getToken() {
        return token;
    }
//endregion

    // Params Builder
    public static class AutoRegisterBodyDataBuilder {
        //region Private Properties
        private Context context;
        private PreferenceStore sharedPreferenceData;
        @SerializedName("token")
        @Expose
        private String token;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("auth-token")
        @Expose
        private String authToken;
        @SerializedName("device-timezone")
        @Expose
        private String deviceTimezone;
        @SerializedName("language")
        @Expose
        private String language;
        @SerializedName("region")
        @Expose
        private String region;
        @SerializedName("request-timestamp")
        @Expose
        private String requestTimestamp;
        @SerializedName("source")
        @Expose
        private String source;
        @SerializedName("source-idp")
        @Expose
        private String sourceIdp;
        //endregion

        public AutoRegisterBodyDataBuilder() {
        }

        /**
         * The context is used only in the parent constructor call. If this setter is never called,
         * null is passed there.
         */
        public AutoRegisterBodyDataBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AutoRegisterBodyDataBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return this;
        }

        public AutoRegisterBodyDataBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public AutoRegisterBodyDataBuilder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public AutoRegisterBodyDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public AutoRegisterBodyDataBuilder setAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        /**
         * Takes no argument because the zone string is read from DateFormats when this runs. A
         * reused builder keeps that value until this is called again.
         */
        public AutoRegisterBodyDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return this;
        }

        public AutoRegisterBodyDataBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public AutoRegisterBodyDataBuilder setRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * Stamps the current UTC time at this call, not at build(). A delay between this call and
         * sending the request therefore sends an older time.
         */
        public AutoRegisterBodyDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return this;
        }

        public AutoRegisterBodyDataBuilder setSource(String source) {
            this.source = source;
            return this;
        }

        public AutoRegisterBodyDataBuilder setSourceIdp(String sourceIdp) {
            this.sourceIdp = sourceIdp;
            return this;
        }

        /**
         * Each call creates a new object from the builder's current values. Calling it twice gives
         * two bodies with identical fields.
         */
        public AutoRegisterBodyData build() {
            return new AutoRegisterBodyData(this);
        }

    }

    /**
     * Copies one field per line. A new field needs its own assignment here, or it stays null in
     * the built body even when the builder has it set.
     */
    private AutoRegisterBodyData(AutoRegisterBodyDataBuilder autoRegisterBodyDataBuilder) {
        // Java requires the super call to come first. It receives the builder's context, which is
        // null unless setContext was called.
        super(autoRegisterBodyDataBuilder.context);
        this.token = autoRegisterBodyDataBuilder.token;
        this.appVersion = autoRegisterBodyDataBuilder.appVersion;
        this.appType = autoRegisterBodyDataBuilder.appType;
        this.authToken = autoRegisterBodyDataBuilder.authToken;
        this.deviceTimezone = autoRegisterBodyDataBuilder.deviceTimezone;
        this.language = autoRegisterBodyDataBuilder.language;
        this.requestTimestamp = autoRegisterBodyDataBuilder.requestTimestamp;
        this.source = autoRegisterBodyDataBuilder.source;
        this.sourceIdp = autoRegisterBodyDataBuilder.sourceIdp;
        this.region = autoRegisterBodyDataBuilder.region;
    }

}
