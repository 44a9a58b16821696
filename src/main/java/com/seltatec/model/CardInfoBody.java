/*
 * Carries the fields of a request for one card, keyed by card-id, along with an api token, user
 * and device tokens, app, language and region values, serialized by Gson under the listed keys.
 * Callers chain CardInfoBodyBuilder setters and call build(), which passes the builder to the
 * private constructor. That constructor hands the context to RequestBaseParam and copies each
 * remaining builder value into the body. The request timestamp and device timezone are read from
 * DateFormats when their no-argument setters are called, and fields whose setters are never called
 * stay null.
 */
package com.seltatec.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;
import com.utilities.Utils;

import app.prefs.PreferenceStore;

public class CardInfoBody extends RequestBaseParam {

    @SerializedName("api-token")
    @Expose
    private String apiToken;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("card-id")
    @Expose
    private String cardId;
    @SerializedName("user-token")
    @Expose
    private String userToken;
    @SerializedName("device-token")
    @Expose
    private String deviceToken;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("language")
    @Expose
    private String language;
    /**
     * The key here is request-timestamp, unlike the timestamp key used by JalbeVelBody, so the two
     * bodies differ on this field name.
     */
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;
    @SerializedName("region")
    @Expose
    private String region;
    /**
     * subApp has no getter and no builder setter; the constructor is its only writer.
     */
    @SerializedName("sub-app")
    @Expose
    private String subApp;

    public String getApiToken() {
        return apiToken;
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

    public String getUserToken() {
        return userToken;
    }

    /**
     * Only build() calls this; values are copied at construction, so later builder changes do not
     * reach a body already built.
     */
    private CardInfoBody(CardInfoBodyBuilder cardInfoBodyBuilder) {
        super(cardInfoBodyBuilder.context);
        appVersion = cardInfoBodyBuilder.appVersion;
        appType = cardInfoBodyBuilder.appType;
        apiToken = cardInfoBodyBuilder.apiToken;
        cardId = cardInfoBodyBuilder.cardId;
        userToken = cardInfoBodyBuilder.userToken;
        deviceToken = cardInfoBodyBuilder.deviceToken;
        deviceTimezone = cardInfoBodyBuilder.deviceTimezone;
        language = cardInfoBodyBuilder.language;
        requestTimestamp = cardInfoBodyBuilder.requestTimestamp;
        region = cardInfoBodyBuilder.region;
        if (!Utils.isNull(""))
            subApp = "";
    }

    /**
     * Builder class for card info card data params
     */
    public static class CardInfoBodyBuilder {
        /**
         * Forwarded to RequestBaseParam by the constructor and not copied into any serialized
         * field.
         */
        private Context context;
        private PreferenceStore sharedPreferenceData;
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @SerializedName("api-token")
        @Expose
        private String apiToken;
        @SerializedName("card-id")
        @Expose
        private String cardId;
        @SerializedName("user-token")
        @Expose
        private String userToken;
        @SerializedName("device-token")
        @Expose
        private String deviceToken;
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
         * Setters store the value as given, including null, overwrite earlier calls and return
         * this for chaining.
         */
        public CardInfoBodyBuilder setApiToken(String apiToken) {
            this.apiToken = apiToken;
            return this;
        }

        public CardInfoBodyBuilder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public CardInfoBodyBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public CardInfoBodyBuilder setCardId(String cardId) {
            this.cardId = cardId;
            return this;
        }

        public CardInfoBodyBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Reads the timezone from a new DateFormats each time; no timezone can be passed in.
         */
        public CardInfoBodyBuilder setDeviceTimezone() {
            this.deviceTimezone = (new DateFormats()).getTimeZone();
            return this;
        }

        public CardInfoBodyBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public CardInfoBodyBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public CardInfoBodyBuilder setRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * Captures the current UTC time when called, so calling it right before build() puts the
         * closest time to sending in the body; repeating the call replaces the earlier stamp.
         */
        public CardInfoBodyBuilder setRequestTimestamp() {
            this.requestTimestamp = (new DateFormats()).currentUTCTimestamp();
            return this;
        }

        public CardInfoBodyBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return this;
        }

        public CardInfoBodyBuilder setUserToken(String userToken) {
            this.userToken = userToken;
            return this;
        }

        /**
         * Method to return {@link CardInfoBody} object
         *
         * @return cardInfoBody object
         */
        public CardInfoBody build() {
            // Returns a new body on every call; the builder keeps its values and can build again.
            return new CardInfoBody(this);
        }
    }
}
