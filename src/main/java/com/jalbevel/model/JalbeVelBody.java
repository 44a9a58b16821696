/*
 * Carries the fields of a request that acts on one invitation: an invitation id and an action
 * string, plus app, user, device, language and region values under Gson keys. Callers chain
 * JalbeVelBodyBuilder setters and call build(), which hands the builder to the private
 * constructor. That constructor forwards the builder's context to RequestBaseParam and copies each
 * other builder value. Timezone and timestamp are read from DateFormats when their setters run,
 * and any field whose setter is never called stays null.
 */
package com.jalbevel.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;
import com.utilities.Utils;

/**
 * Request body for answering a card update invitation. It is built only through
 * JalbeVelBodyBuilder, and the Gson keys are the wire names.
 */
public class JalbeVelBody extends RequestBaseParam {

    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("app-type")
    @Expose
    private String appType;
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
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("invitation-id")
    @Expose
    private String invitationId;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("region")
    @Expose
    private String region;
    /**
     * subApp has no getter and no builder setter; the constructor is its only writer.
     */
    @SerializedName("sub-app")
    @Expose
    private String subApp;

    public String getAction() {
        return action;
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

    public String getInvitationId() {
        return invitationId;
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Only build() reaches this. Values are copied at construction, so later setter calls on the
     * same builder do not alter a body already built.
     */
    private JalbeVelBody(JalbeVelBodyBuilder jalbeVelBodyBuilder) {
        super(jalbeVelBodyBuilder.context);
        appVersion = jalbeVelBodyBuilder.appVersion;
        appType = jalbeVelBodyBuilder.appType;
        userToken = jalbeVelBodyBuilder.userToken;
        deviceToken = jalbeVelBodyBuilder.deviceToken;
        deviceTimezone = jalbeVelBodyBuilder.deviceTimezone;
        language = jalbeVelBodyBuilder.language;
        timestamp = jalbeVelBodyBuilder.timestamp;
        invitationId = jalbeVelBodyBuilder.invitationId;
        action = jalbeVelBodyBuilder.action;
        region = jalbeVelBodyBuilder.region;
        if (!Utils.isNull(""))
            subApp = "";
    }

    /**
     * Builder class for card update invite card data params
     */
    public static class JalbeVelBodyBuilder {
        /**
         * Used only as the argument handed to the RequestBaseParam constructor when the body is
         * built.
         */
        private Context context;
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("app-type")
        @Expose
        private String appType;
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
        @SerializedName("timestamp")
        @Expose
        private String timestamp;
        @SerializedName("invitation-id")
        @Expose
        private String invitationId;
        @SerializedName("action")
        @Expose
        private String action;
        @SerializedName("region")
        @Expose
        private String region;

        /**
         * Each setter overwrites any earlier value, stores null without checks and returns the
         * same builder, so calls chain in any order.
         */
        public JalbeVelBodyBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public JalbeVelBodyBuilder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public JalbeVelBodyBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public JalbeVelBodyBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Takes no argument: the timezone comes from a fresh DateFormats at the moment of the
         * call.
         */
        public JalbeVelBodyBuilder setDeviceTimezone() {
            this.deviceTimezone = (new DateFormats()).getTimeZone();
            return this;
        }

        public JalbeVelBodyBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public JalbeVelBodyBuilder setInvitationId(String invitationId) {
            this.invitationId = invitationId;
            return this;
        }

        public JalbeVelBodyBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public JalbeVelBodyBuilder setRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * Stamps the current UTC time when this setter runs, not when build() runs or the request
         * is sent, so an early call leaves an older stamp and a repeated call refreshes it.
         */
        public JalbeVelBodyBuilder setTimestamp() {
            this.timestamp = (new DateFormats()).currentUTCTimestamp();
            return this;
        }

        public JalbeVelBodyBuilder setUserToken(String userToken) {
            this.userToken = userToken;
            return this;
        }

        /**
         * Method to return {@link JalbeVelBody} object
         *
         * @return jalbeVelBody object
         */
        public JalbeVelBody build() {
            // Each call creates a new body from the builder's current values; the builder is not
            // cleared and can be reused with only some fields changed.
            return new JalbeVelBody(this);
        }
    }
}
