/*
 * Builds the JSON body for the card requests: callers chain the builder's setters, call build(),
 * and the private constructor copies each builder value into a body field whose @SerializedName
 * gives the hyphenated JSON key, such as cardTemplateId to "card-template-id". The builder's
 * context goes to the RequestBaseParam superclass constructor rather than into a field of its own.
 * After build() only the card id and the auth identity can still change, through the two setters
 * at the end; every other value is fixed by what the builder held when build() ran.
 */
package com.valvaren.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.login.model.AuthIdentity;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;

import java.util.ArrayList;

import app.prefs.PreferenceStore;

/**
 * Body of the card issue/update calls. Built through CardDetailBodyBuilder; the card id and the
 * SSO auth identity can still be set on the built body.
 */
public class CardDetailBody extends RequestBaseParam {
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("installation-type")
    @Expose
    private String installationType;
    @SerializedName("api-token")
    @Expose
    private String apiToken;
    @SerializedName("card-id")
    @Expose
    private String cardId;
    @SerializedName("card-template-id")
    @Expose
    private String cardTemplateId;
    @SerializedName("user-token")
    @Expose
    private String userToken;
    @SerializedName("device-token")
    @Expose
    private String deviceToken;
    @SerializedName("fields")
    @Expose
    private ArrayList<String> fields;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;
    @SerializedName("step-action")
    @Expose
    private String stepAction;
    /**
     * Boxed Integer, so a builder whose setTotalSteps was never called leaves it null, while
     * setTotalSteps(0) sends 0; the builder setter takes a plain int, so null cannot be passed in.
     */
    @SerializedName("total-steps")
    @Expose
    private Integer totalSteps;
    @SerializedName("institute-id")
    @Expose
    private String instituteId;
    @SerializedName("region")
    @Expose
    private String region;
    /**
     * The builder has no counterpart for this field, so it stays null on a freshly built body
     * until setAuthIdentity is called.
     */
    @SerializedName("auth-identity")
    @Expose
    private AuthIdentity authIdentity;

    /**
     * Fluent builder; every setter returns this builder. Setters left uncalled give null fields,
     * which Gson leaves out.
     */
    public static class CardDetailBodyBuilder {
        private String appVersion;
        private String appType;
        private String installationType;
        private String apiToken;
        private String cardId;
        private String cardTemplateId;
        private String userToken;
        private String deviceToken;
        private ArrayList<String> fields;
        private String deviceTimezone;
        private String language;
        private String requestTimestamp;
        private String stepAction;
        private Integer totalSteps;
        private String instituteId;
        private String region;
        /**
         * Not a body field: build() hands it to the superclass constructor, and null is passed on
         * as is when setContext was never called.
         */
        private Context context;
        private PreferenceStore sharedPreferenceData;

        /**
         * Starts with every field null; no setter is required before build().
         */
        public CardDetailBodyBuilder() {
        }

        public CardDetailBodyBuilder setContext(Context context) {
            this.context = context;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setAppType(String appType) {
            this.appType = appType;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setInstallationType(String installationType) {
            this.installationType = installationType;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setApiToken(String apiToken) {
            this.apiToken = apiToken;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setCardId(String cardId) {
            this.cardId = cardId;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setCardTemplateId(String cardTemplateId) {
            this.cardTemplateId = cardTemplateId;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setUserToken(String userToken) {
            this.userToken = userToken;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return CardDetailBodyBuilder.this;
        }

        /**
         * The list itself is stored, and the body constructor assigns the same reference, so items
         * the caller adds to it after this call still appear in the built body.
         */
        public CardDetailBodyBuilder setFields(ArrayList<String> fields) {
            this.fields = fields;
            return CardDetailBodyBuilder.this;
        }

        /**
         * Reads the device time zone at the moment of this call.
         */
        public CardDetailBodyBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setLanguage(String language) {
            this.language = language;
            return CardDetailBodyBuilder.this;
        }

        /**
         * Stamps the current UTC time at the moment of this call.
         */
        public CardDetailBodyBuilder setRequestTimestamp() {
            // Because the stamp is taken here and not in build(), a builder kept and built again
            // later sends this same earlier time unless setRequestTimestamp is called again.
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setStepAction(String stepAction) {
            this.stepAction = stepAction;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setTotalSteps(int totalSteps) {
            this.totalSteps = totalSteps;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setInstituteId(String instituteId) {
            this.instituteId = instituteId;
            return CardDetailBodyBuilder.this;
        }

        public CardDetailBodyBuilder setRegion(String region) {
            this.region = region;
            return CardDetailBodyBuilder.this;
        }

        /**
         * Each call makes a new body from the builder's current values, so one builder can yield
         * several bodies that share the same fields list and timestamp.
         */
        public CardDetailBody build() {
            return new CardDetailBody(CardDetailBodyBuilder.this);
        }
    }

    /**
     * Copies builder values one by one; a field added to both classes must also be copied here, or
     * the body keeps it null.
     */
    private CardDetailBody(CardDetailBodyBuilder builder) {
        super(builder.context);
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.installationType = builder.installationType;
        this.apiToken = builder.apiToken;
        this.cardId = builder.cardId;
        this.cardTemplateId = builder.cardTemplateId;
        this.userToken = builder.userToken;
        this.deviceToken = builder.deviceToken;
        this.fields = builder.fields;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;
        this.stepAction = builder.stepAction;
        this.totalSteps = builder.totalSteps;
        this.instituteId = builder.instituteId;
        this.region = builder.region;
    }

    /**
     * Replaces whatever card id the builder set, so the id can be supplied after build().
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * The only route to a non-null auth-identity; it must be called before Gson serializes the
     * body for the value to appear in the JSON.
     */
    public void setAuthIdentity(AuthIdentity authIdentity) {
        this.authIdentity = authIdentity;
    }
}
