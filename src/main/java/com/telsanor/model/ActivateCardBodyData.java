/*
 * Carries the JSON body of a card activation request, with each field given its wire key by Gson's
 * SerializedName and marked Expose. Callers fill the nested builder through chained setters, then
 * call build. Build hands the builder to a private constructor, which copies the values across and
 * passes the builder's context to the RequestBaseParam constructor. The timezone and timestamp
 * setters take no argument and read DateFormats at the moment they run. Source is fixed in the
 * constructor rather than supplied, and after build card id is the only field with a public
 * setter.
 */
package com.telsanor.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;

import app.prefs.PreferenceStore;

public class ActivateCardBodyData extends RequestBaseParam {
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("sub-app")
    @Expose
    private String subApp;
    /**
     * Holds a single token string, returned by getTokens; the explicit null matches the default,
     * and with Gson's default settings a null field is left out of the JSON.
     */
    @SerializedName("token")
    @Expose
    private String token = null;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("source-idp")
    @Expose
    private String sourceIdp;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    @SerializedName("card-id")
    @Expose
    private String cardId;

    /**
     * Has no builder counterpart; the constructor sets it unconditionally, so every built instance
     * sends the same fixed source value.
     */
    @SerializedName("source")
    @Expose
    private String source;

    @SerializedName("region")
    @Expose
    private String region;

    /**
     * Mirrors the outer fields with source left out; its own annotations only take effect if the
     * builder object itself is serialized. Every setter returns this same builder so calls chain,
     * and a repeated setter keeps the last value.
     */
    public static class ActivateBodyDataBuilder {
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @SerializedName("sub-app")
        @Expose
        private String subApp;
        @SerializedName("token")
        @Expose
        private String token = null;

        @SerializedName("device-token")
        @Expose
        private String deviceToken;

        @SerializedName("user-token")
        @Expose
        private String userToken;

        @SerializedName("source-idp")
        @Expose
        private String sourceIdp;

        @SerializedName("device-timezone")
        @Expose
        private String deviceTimezone;

        @SerializedName("language")
        @Expose
        private String language;

        @SerializedName("request-timestamp")
        @Expose
        private String requestTimestamp;

        @SerializedName("card-id")
        @Expose
        private String cardId;

        @SerializedName("region")
        @Expose
        private String region;

        /**
         * Passed to the RequestBaseParam constructor on build; stays null if setContext is never
         * called.
         */
        private Context context;
        private PreferenceStore sharedPreferenceData;

        public ActivateBodyDataBuilder() {

        }

        public ActivateBodyDataBuilder setContext(Context context) {
            this.context = context;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setSubApp(String subApp) {
            this.subApp = subApp;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setAppType(String appType) {
            this.appType = appType;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setToken(String token) {
            this.token = token;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setUserToken(String userToken) {
            this.userToken = userToken;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setSourceIdp(String sourceIdp) {
            this.sourceIdp = sourceIdp;
            return ActivateBodyDataBuilder.this;
        }

        /**
         * Takes no argument: DateFormats supplies the value when this is called, so the builder
         * records the device's zone at that moment.
         */
        public ActivateBodyDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setLanguage(String language) {
            this.language = language;
            return ActivateBodyDataBuilder.this;
        }

        /**
         * Captures the UTC timestamp when this setter runs, not when build runs or the request is
         * sent, so calling it last keeps the stamp closest to the actual send.
         */
        public ActivateBodyDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setRegion(String region) {
            this.region = region;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setCardId(String cardId) {
            this.cardId = cardId;
            return ActivateBodyDataBuilder.this;
        }

        public ActivateBodyDataBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return ActivateBodyDataBuilder.this;
        }

        /**
         * Each call makes a new instance from the builder's current values; the builder is not
         * reset, so it can be reused and later setter calls do not reach bodies already built.
         */
        public ActivateCardBodyData build() {
            return new ActivateCardBodyData(ActivateBodyDataBuilder.this);
        }

    }

    public String getAppType() {
        return appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCardId() {
        return cardId;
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

    public String getSourceIdp() {
        return sourceIdp;
    }

    public String getSubApp() {
        return subApp;
    }

    /**
     * Returns the single token string set through the builder's setToken.
     */
    public String getTokens() {
        return token;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * The only setter on a built body, letting a caller change the card id after build without
     * going back through a builder.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Reached only through build, as it is private; any field never set on the builder stays null
     * here.
     */
    private ActivateCardBodyData(ActivateBodyDataBuilder activateBodyDataBuilder) {
        super(activateBodyDataBuilder.context);
        this.appVersion = activateBodyDataBuilder.appVersion;
        this.appType = activateBodyDataBuilder.appType;
        this.subApp = activateBodyDataBuilder.subApp;
        this.token = activateBodyDataBuilder.token;
        this.deviceToken = activateBodyDataBuilder.deviceToken;
        this.userToken = activateBodyDataBuilder.userToken;
        this.sourceIdp = activateBodyDataBuilder.sourceIdp;
        this.deviceTimezone = activateBodyDataBuilder.deviceTimezone;
        this.language = activateBodyDataBuilder.language;
        this.requestTimestamp = activateBodyDataBuilder.requestTimestamp;
        this.cardId = activateBodyDataBuilder.cardId;
        // Assigned here whatever the builder holds, since the builder has no source field.
        this.source = "sso";     // default
        this.region = activateBodyDataBuilder.region;
    }
}
