/*
 * Collects the fields of the deep-link organisation request through a nested builder and turns
 * them into a body that Gson writes under the hyphenated keys. Callers create the builder, call
 * the setters they need in any order, and then call build(). The private constructor copies each
 * builder field once, so setter calls made on the builder after build() do not change a body
 * already built. The timezone and timestamp setters take no argument and read their values from
 * DateFormats at the moment they are called. The context set on the builder goes only to the
 * RequestBaseParam constructor.
 */
package com.zenmedex.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;

import app.prefs.PreferenceStore;

/**
 * Body of the organisation lookup for a deep link: the institute and card template the link names,
 * with the link's token.
 */
public class OrganisationBodyForDeepLinkingData extends RequestBaseParam {
    /**
     * The SerializedName strings, not the Java names, are the keys sent on the wire. Renaming a
     * field leaves the request unchanged, but editing an annotation changes it.
     */
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;
    @SerializedName("region")
    @Expose
    private String region;
    /**
     * Copied exactly as the caller gives it. Nothing here checks for null or empty, so a missing
     * token simply drops the key from the body.
     */
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("template-id")
    @Expose
    private String templateId;
    @SerializedName("institute-id")
    @Expose
    private String instituteId;

    /**
     * Fluent builder; every setter returns this builder. Setters left uncalled give null fields,
     * which Gson leaves out.
     */
    public static class OrganisationBodyForDeepLinkingDataBuilder {
        private String appVersion;
        private String appType;
        private String language;
        private String deviceTimezone;
        private String requestTimestamp;
        private String region;
        private String token;
        private String templateId;
        private String instituteId;
        /**
         * Read only by the body's constructor, which passes it to super. If setContext is never
         * called, the superclass receives null.
         */
        private Context context;
        private PreferenceStore sharedPreferenceData;

        public OrganisationBodyForDeepLinkingDataBuilder() {
        }

        public OrganisationBodyForDeepLinkingDataBuilder setContext(Context context) {
            this.context = context;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        public OrganisationBodyForDeepLinkingDataBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        public OrganisationBodyForDeepLinkingDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        public OrganisationBodyForDeepLinkingDataBuilder setAppType(String appType) {
            this.appType = appType;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        public OrganisationBodyForDeepLinkingDataBuilder setLanguage(String language) {
            this.language = language;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        /**
         * Builds a new DateFormats on each call. Calling this setter again replaces the earlier
         * value.
         */
        public OrganisationBodyForDeepLinkingDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        /**
         * The timestamp is fixed when this setter runs, not when build() runs or the body is sent.
         * A builder that is filled early and built later therefore carries the older time.
         */
        public OrganisationBodyForDeepLinkingDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        public OrganisationBodyForDeepLinkingDataBuilder setRegion(String region) {
            this.region = region;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        public OrganisationBodyForDeepLinkingDataBuilder setToken(String token) {
            this.token = token;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        public OrganisationBodyForDeepLinkingDataBuilder setTemplateId(String templateId) {
            this.templateId = templateId;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        public OrganisationBodyForDeepLinkingDataBuilder setInstituteId(String instituteId) {
            this.instituteId = instituteId;
            return OrganisationBodyForDeepLinkingDataBuilder.this;
        }

        /**
         * Each call makes a new body from the builder's current fields, so one builder can produce
         * several bodies that differ only in what was set between the calls.
         */
        public OrganisationBodyForDeepLinkingData build() {
            return new OrganisationBodyForDeepLinkingData(OrganisationBodyForDeepLinkingDataBuilder.this);
        }
    }

    /**
     * Java requires super(...) to run first, so the context reaches RequestBaseParam before any
     * body field is copied. The copies that follow are reference copies of Strings, which cannot
     * change afterwards.
     */
    private OrganisationBodyForDeepLinkingData(OrganisationBodyForDeepLinkingDataBuilder builder) {
        super(builder.context);
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.language = builder.language;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
        this.region = builder.region;
        this.token = builder.token;
        this.templateId = builder.templateId;
        this.instituteId = builder.instituteId;
    }
}
