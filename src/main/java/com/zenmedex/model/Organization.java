/*
 * Holds one organisation as Gson reads it and moves it between Android components through a
 * Parcel. The Parcel constructor and writeToParcel must handle the same fields in the same order:
 * the thirteen strings, then the branding, tags and error parcelables, then the card list. A new
 * field has to be added at the same position in both methods. The card list is written with
 * writeList, so each OrgCard must be a type that Parcel.writeValue accepts.
 */
package com.zenmedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * An organisation (institution) as the organisation search returns it, with the card templates it
 * issues. Travels between screens as a Parcelable ("ORGANIZATION_MODEL") or as a JSON string
 * ("ORGANISATION_MODEL").
 */
public class Organization implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("country")
    @Expose
    private String country;
    @SerializedName("zip")
    @Expose
    private String zip;
    @SerializedName("region")
    @Expose
    private String region;
    @SerializedName("institute-id")
    @Expose
    private String instituteId;
    @SerializedName("account-id")
    @Expose
    private String accountId;
    @SerializedName("sso-url")
    @Expose
    private String ssoUrl;
    /**
     * Kept as a String rather than a boolean, so callers compare the text themselves.
     */
    @SerializedName("sso-login-required")
    @Expose
    private String ssoLoginRequired;
    @SerializedName("logo-url")
    @Expose
    private String logoUrl;
    @SerializedName("institution-status")
    @Expose
    private String institutionStatus;
    @SerializedName("branding")
    @Expose
    private Branding branding;
    @SerializedName("tags")
    @Expose
    private Tags tags;
    @SerializedName("error")
    @Expose
    private Error error;
    @SerializedName("cards")
    @Expose
    private ArrayList<OrgCard> cards = new ArrayList<>();

    /**
     * Gson builds organisations through this constructor, so cards starts out empty, not null.
     */
    public Organization() {
    }

    /**
     * Reads fields back in the exact order writeToParcel wrote them. Any mismatch moves values
     * into the wrong fields or breaks the parcelable reads that follow.
     */
    protected Organization(Parcel in) {
        name = in.readString();
        type = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        zip = in.readString();
        region = in.readString();
        instituteId = in.readString();
        accountId = in.readString();
        ssoUrl = in.readString();
        ssoLoginRequired = in.readString();
        logoUrl = in.readString();
        institutionStatus = in.readString();
        // Each nested object is read with its own class's loader so the Parcel can find its
        // CREATOR. A null written by writeParcelable reads back as null.
        branding = in.readParcelable(Branding.class.getClassLoader());
        tags = in.readParcelable(Tags.class.getClassLoader());
        error = in.readParcelable(Error.class.getClassLoader());
        // readList appends to cards. The field initializer has already made cards an empty list
        // before this constructor body runs, so appending to it is valid.
        in.readList(cards, OrgCard.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(zip);
        dest.writeString(region);
        dest.writeString(instituteId);
        dest.writeString(accountId);
        dest.writeString(ssoUrl);
        dest.writeString(ssoLoginRequired);
        dest.writeString(logoUrl);
        dest.writeString(institutionStatus);
        dest.writeParcelable(branding, flags);
        dest.writeParcelable(tags, flags);
        dest.writeParcelable(error, flags);
        // Must stay last to match the final readList in the Parcel constructor.
        dest.writeList(cards);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * Android finds this static CREATOR by name to rebuild organisations from a Parcel, both
     * singly and as arrays.
     */
    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

    /**
     * Rebuilds an organisation from the JSON string form; a null string gives null.
     */
    public static Organization getOrganizationObjectFromString(String json) {
        // A plain Gson instance ignores @Expose, so every field present in the JSON is read.
        // Malformed JSON makes Gson throw JsonSyntaxException.
        return new Gson().fromJson(json, Organization.class);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getZip() {
        return zip;
    }

    public String getRegion() {
        return region;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public String getSsoLoginRequired() {
        return ssoLoginRequired;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getInstitutionStatus() {
        return institutionStatus;
    }

    public Branding getBranding() {
        return branding;
    }

    public Tags getTags() {
        return tags;
    }

    public Error getError() {
        return error;
    }

    /**
     * Returns the live list, so changes made by a caller are visible to every holder of this
     * organisation.
     */
    public ArrayList<OrgCard> getCards() {
        return cards;
    }
}
