/*
 * Carries the JSON body of a request built around a list of token strings, alongside the app,
 * device, locale and timing fields that the other request bodies also send. Each field gets its
 * wire key from Gson's SerializedName and is marked Expose. Callers fill the nested builder
 * through chained setters and call build; the private constructor copies each value across and
 * passes the builder's context to the RequestBaseParam constructor. Timezone and timestamp are
 * taken from DateFormats when their setters run, and the tokens list is kept by reference rather
 * than copied.
 */
package com.telsanor.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;

import java.util.ArrayList;

import app.prefs.PreferenceStore;

public class RefreshSSOTokenBodyData extends RequestBaseParam {
    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
    @Expose
    @SerializedName("sub-app")
    private String subApp;
    /**
     * Serialized by Gson as a JSON array of strings under the tokens key; the explicit null
     * matches the default, and a null list is omitted under Gson's default settings.
     */
    @Expose
    @SerializedName("tokens")
    private ArrayList<String> tokens = null;

    @Expose
    @SerializedName("device-token")
    private String deviceToken;

    @Expose
    @SerializedName("user-token")
    private String userToken;

    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;


    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    @Expose
    @SerializedName("region")
    private String region;


    /**
     * Mirrors the outer fields one for one; each setter returns this builder for chaining and
     * replaces any earlier value for the same field.
     */
    public static class RefreshSSOTokenBodyDataBuilder {
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @SerializedName("sub-app")
        @Expose
        private String subApp;
        @SerializedName("tokens")
        @Expose
        private ArrayList<String> tokens = null;

        @SerializedName("device-token")
        @Expose
        private String deviceToken;

        @SerializedName("user-token")
        @Expose
        private String userToken;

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
         * Given to the RequestBaseParam constructor by build; null when setContext was not called.
         */
        private Context context;
        private PreferenceStore sharedPreferenceData;

        public RefreshSSOTokenBodyDataBuilder() {

        }

        public RefreshSSOTokenBodyDataBuilder setContext(Context context) {
            this.context = context;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        public RefreshSSOTokenBodyDataBuilder setSubApp(String subApp) {
            this.subApp = subApp;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        public RefreshSSOTokenBodyDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        public RefreshSSOTokenBodyDataBuilder setAppType(String appType) {
            this.appType = appType;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        /**
         * Stores the caller's list object itself, so adding to or clearing that list later also
         * changes it here and in any body already built from this builder.
         */
        public RefreshSSOTokenBodyDataBuilder setTokens(ArrayList<String> tokens) {
            this.tokens = tokens;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        public RefreshSSOTokenBodyDataBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        public RefreshSSOTokenBodyDataBuilder setUserToken(String userToken) {
            this.userToken = userToken;
            return RefreshSSOTokenBodyDataBuilder.this;
        }


        /**
         * Reads the device zone from DateFormats when called, rather than taking it as an
         * argument.
         */
        public RefreshSSOTokenBodyDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        public RefreshSSOTokenBodyDataBuilder setLanguage(String language) {
            this.language = language;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        /**
         * The stamp is the UTC time of this call, so it should be set again before building a
         * second body from the same builder.
         */
        public RefreshSSOTokenBodyDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        public RefreshSSOTokenBodyDataBuilder setRegion(String region) {
            this.region = region;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        public RefreshSSOTokenBodyDataBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return RefreshSSOTokenBodyDataBuilder.this;
        }

        /**
         * Returns a new body on each call; the builder keeps its values, and every body built from
         * it shares the same tokens list.
         */
        public RefreshSSOTokenBodyData build() {
            return new RefreshSSOTokenBodyData(RefreshSSOTokenBodyDataBuilder.this);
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

    public String getRequestTimestamp() {
        return requestTimestamp;
    }

    public String getSubApp() {
        return subApp;
    }

    /**
     * Returns the list object held internally, so changes made through it show up when this body
     * is later serialized.
     */
    public ArrayList<String> getTokens() {
        return tokens;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Private and reached only through build; unset builder fields arrive as null, and tokens is
     * assigned by reference.
     */
    private RefreshSSOTokenBodyData(RefreshSSOTokenBodyDataBuilder refreshSSOTokenBodyDataBuilder) {
        super(refreshSSOTokenBodyDataBuilder.context);
        this.appVersion = refreshSSOTokenBodyDataBuilder.appVersion;
        this.appType = refreshSSOTokenBodyDataBuilder.appType;
        this.subApp = refreshSSOTokenBodyDataBuilder.subApp;
        this.tokens = refreshSSOTokenBodyDataBuilder.tokens;
        this.deviceToken = refreshSSOTokenBodyDataBuilder.deviceToken;
        this.userToken = refreshSSOTokenBodyDataBuilder.userToken;
        this.deviceTimezone = refreshSSOTokenBodyDataBuilder.deviceTimezone;
        this.language = refreshSSOTokenBodyDataBuilder.language;
        this.requestTimestamp = refreshSSOTokenBodyDataBuilder.requestTimestamp;
        this.region = refreshSSOTokenBodyDataBuilder.region;

    }
}
