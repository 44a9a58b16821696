/*
 * Builds the JSON request body for the authenticate call through a fluent builder. Callers chain
 * the builder's setters in any order and then call build(), which copies the collected values into
 * a new instance; Gson writes each field under the hyphenated key in its @SerializedName. Only
 * setDeviceTimezone and setRequestTimestamp work out their own values, from DateFormats, at the
 * moment they are called. The private constructor lets a body be made only through the builder.
 */
package com.login.model;

import android.content.Context;

import app.prefs.PreferenceStore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;

/**
 * Request body of v02/authenticate-user (send the one-time code for the action, or register with
 * the user's profile). The device id, make and model go into the RequestBaseParam fields.
 */
public class AuthenticateBodyData extends RequestBaseParam {

    //region Private Properties
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("auth-token")
    @Expose
    private String authToken;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("device-type")
    @Expose
    private String deviceType;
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
    @SerializedName("user")
    @Expose
    private UserAuthenticationData userAuthenticationData;
    @SerializedName("app-attestation")
    @Expose
    private PlayIntegrityModel playIntegrityModel;
    //endregion

    //Builder Pattern to create object
    public static class AuthenticateBodyDataBuilder {

        //region Private Properties
        private Context context;
        private PreferenceStore sharedPreferenceData;
        private String appType;
        private String appVersion;
        private String authToken;
        private String action;
        private String deviceId;
        private String deviceMake;
        private String deviceModel;
        private String deviceType;
        private String deviceTimezone;
        private String language;
        private String region;
        private String requestTimestamp;
        private UserAuthenticationData userAuthenticationData;
        private PlayIntegrityModel playIntegrityModel;
        //endregion

        public AuthenticateBodyDataBuilder() {
        }

        /**
         * The context is passed to the RequestBaseParam constructor when build() runs; if it is
         * never set, null is passed there.
         */
        public AuthenticateBodyDataBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AuthenticateBodyDataBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return this;
        }

        public AuthenticateBodyDataBuilder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public AuthenticateBodyDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public AuthenticateBodyDataBuilder setAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public AuthenticateBodyDataBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        /**
         * Device id, make and model have no field of their own in the body class; the constructor
         * passes them to inherited setters.
         */
        public AuthenticateBodyDataBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public AuthenticateBodyDataBuilder setDeviceMake(String deviceMake) {
            this.deviceMake = deviceMake;
            return this;
        }

        public AuthenticateBodyDataBuilder setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public AuthenticateBodyDataBuilder setDeviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        /**
         * Takes no argument: the zone is read from DateFormats when this is called, not when
         * build() runs.
         */
        public AuthenticateBodyDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return this;
        }

        public AuthenticateBodyDataBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public AuthenticateBodyDataBuilder setRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * The timestamp is fixed when this setter is called, not at build() or when the request is
         * sent, so calling it right before build() keeps it closest to the send time.
         */
        public AuthenticateBodyDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return this;
        }

        /**
         * Serialized as the nested "user" object; it stays null when not set.
         */
        public AuthenticateBodyDataBuilder setUserAuthenticationData(UserAuthenticationData userAuthenticationData) {
            this.userAuthenticationData = userAuthenticationData;
            return this;
        }

        public AuthenticateBodyDataBuilder setPlayIntegrityModel(PlayIntegrityModel playIntegrityModel) {
            this.playIntegrityModel = playIntegrityModel;
            return this;
        }

        /**
         * Each call makes a new body from the builder's current values; later setter calls on the
         * builder do not reassign the fields of a body already built.
         */
        public AuthenticateBodyData build() {
            return new AuthenticateBodyData(this);
        }
    }

    private AuthenticateBodyData(AuthenticateBodyDataBuilder builder) {
        // Java requires the super call first, so the base class gets the context before the
        // inherited device setters below run.
        super(builder.context);
        setDeviceId(builder.deviceId);
        setDeviceMake(builder.deviceMake);
        setDeviceModel(builder.deviceModel);
        // The remaining values are copied by reference, and any value never set on the builder
        // stays null here.
        this.appType = builder.appType;
        this.appVersion = builder.appVersion;
        this.authToken = builder.authToken;
        this.action = builder.action;
        this.deviceType = builder.deviceType;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.region = builder.region;
        this.requestTimestamp = builder.requestTimestamp;
        this.userAuthenticationData = builder.userAuthenticationData;
        this.playIntegrityModel = builder.playIntegrityModel;
    }
}
