/*
 * Builds the JSON body for the organisation search: callers chain the builder's setters, call
 * build(), and the private constructor copies each builder value into a field whose
 * @SerializedName gives the JSON key, such as searchName to "search-name". The builder's context
 * goes to the RequestBaseParam superclass constructor and is not kept as a body field. The built
 * object has no setters, so its values are fixed once build() returns, apart from changes made to
 * the AdvancedFilters object the caller still holds.
 */
package com.zenmedex.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.network.RequestBaseParam;
import com.utilities.DateFormats;

import app.prefs.PreferenceStore;

/**
 * Body of the organisation search: what to search for (name, type, place, radius) or the advanced
 * filters, and which page (limit/offset).
 */
public class OrganisationBodyData extends RequestBaseParam {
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
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("search-type")
    @Expose
    private String searchType;
    /**
     * Three separate country keys are sent: this one, user-country-shortname and
     * device-country-shortname; the builder fills each only from its own setter, never from
     * another.
     */
    @SerializedName("country-shortname")
    @Expose
    private String countryShortName;
    @SerializedName("zip")
    @Expose
    private String zip;
    /**
     * Radius and unit travel as separate strings with no check or conversion, so setRadius("abc")
     * is sent as "abc".
     */
    @SerializedName("radius")
    @Expose
    private String radius;
    @SerializedName("unit")
    @Expose
    private String unit;
    @SerializedName("search-name")
    @Expose
    private String searchName;
    /**
     * Kept as String, so Gson writes "limit":"20" for setLimit("20") rather than a JSON number;
     * the same holds for offset.
     */
    @SerializedName("limit")
    @Expose
    private String limit;
    @SerializedName("offset")
    @Expose
    private String offset;
    @SerializedName("user-country-shortname")
    @Expose
    private String userCountryShortName;
    @SerializedName("device-country-shortname")
    @Expose
    private String deviceCountryShortName;
    /**
     * Serialized as a nested JSON object carrying its own sso-enabled and domain keys.
     */
    @SerializedName("advanced-filters")
    @Expose
    private AdvancedFilters advancedFilters;

    /**
     * Fluent builder; every setter returns this builder. Setters left uncalled give null fields,
     * which Gson leaves out.
     */
    public static class OrganisationBodyDataBuilder {
        private String appVersion;
        private String appType;
        private String language;
        private String deviceTimezone;
        private String requestTimestamp;
        private String region;
        private String type;
        private String searchType;
        private String countryShortName;
        private String zip;
        private String radius;
        private String unit;
        private String searchName;
        private String limit;
        private String offset;
        private String userCountryShortName;
        private String deviceCountryShortName;
        private AdvancedFilters advancedFilters;
        private Context context;
        private PreferenceStore sharedPreferenceData;

        /**
         * Every field starts null, and no setter is required before build(), so an untouched
         * builder yields a body whose own fields are all null.
         */
        public OrganisationBodyDataBuilder() {
        }

        /**
         * The context is not a body field; build() passes it to the superclass constructor, null
         * included if this setter is never called.
         */
        public OrganisationBodyDataBuilder setContext(Context context) {
            this.context = context;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setSharedPreferenceData(PreferenceStore sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setAppType(String appType) {
            this.appType = appType;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setLanguage(String language) {
            this.language = language;
            return OrganisationBodyDataBuilder.this;
        }

        /**
         * Reads the time zone from a new DateFormats when this is called, not when build() runs.
         */
        public OrganisationBodyDataBuilder setDeviceTimezone() {
            this.deviceTimezone = new DateFormats().getTimeZone();
            return OrganisationBodyDataBuilder.this;
        }

        /**
         * The UTC stamp is taken here, so a builder built again later still carries this earlier
         * time unless the setter is called again.
         */
        public OrganisationBodyDataBuilder setRequestTimestamp() {
            this.requestTimestamp = new DateFormats().currentUTCTimestamp();
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setRegion(String region) {
            this.region = region;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setType(String type) {
            this.type = type;
            return OrganisationBodyDataBuilder.this;
        }

        /**
         * type and searchType are two distinct keys, "type" and "search-type"; setting one does
         * not set the other.
         */
        public OrganisationBodyDataBuilder setSearchType(String searchType) {
            this.searchType = searchType;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setCountryShortName(String countryShortName) {
            this.countryShortName = countryShortName;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setZip(String zip) {
            this.zip = zip;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setRadius(String radius) {
            this.radius = radius;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setUnit(String unit) {
            this.unit = unit;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setSearchName(String searchName) {
            this.searchName = searchName;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setLimit(String limit) {
            this.limit = limit;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setOffset(String offset) {
            this.offset = offset;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setUserCountryShortName(String userCountryShortName) {
            this.userCountryShortName = userCountryShortName;
            return OrganisationBodyDataBuilder.this;
        }

        public OrganisationBodyDataBuilder setDeviceCountryShortName(String deviceCountryShortName) {
            this.deviceCountryShortName = deviceCountryShortName;
            return OrganisationBodyDataBuilder.this;
        }

        /**
         * The object is kept by reference here and in the constructor, so setting its fields after
         * build() still changes what Gson writes.
         */
        public OrganisationBodyDataBuilder setAdvancedFilters(AdvancedFilters advancedFilters) {
            this.advancedFilters = advancedFilters;
            return OrganisationBodyDataBuilder.this;
        }

        /**
         * Each call makes a new body from the builder's current values; bodies built from one
         * builder share the same AdvancedFilters object.
         */
        public OrganisationBodyData build() {
            return new OrganisationBodyData(OrganisationBodyDataBuilder.this);
        }
    }

    /**
     * Copies the builder values one by one; a new field has to be added to the builder, its setter
     * and this list, or it stays null.
     */
    private OrganisationBodyData(OrganisationBodyDataBuilder builder) {
        // Must come first in a Java constructor; the context given to setContext is handed on
        // here.
        super(builder.context);
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.language = builder.language;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
        this.region = builder.region;
        this.type = builder.type;
        this.searchType = builder.searchType;
        this.countryShortName = builder.countryShortName;
        this.zip = builder.zip;
        this.radius = builder.radius;
        this.unit = builder.unit;
        this.searchName = builder.searchName;
        this.limit = builder.limit;
        this.offset = builder.offset;
        this.userCountryShortName = builder.userCountryShortName;
        this.deviceCountryShortName = builder.deviceCountryShortName;
        this.advancedFilters = builder.advancedFilters;
    }
}
