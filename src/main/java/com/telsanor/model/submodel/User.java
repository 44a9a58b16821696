/*
 * Holds the user profile that Gson fills from hyphenated JSON keys, exposed through plain getters
 * and setters. The region field carries no JSON annotations and is set only through setRegion. The
 * alternate e-mails exist in two forms: the list used by code, and a JSON array string. The
 * no-argument setAlternateEmailsListInString produces that string, and the String overload parses
 * it back into the list, so a stored value round-trips to an equal list.
 */
package com.telsanor.model.submodel;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's profile as the dashboard response returns it and as the user table stores it.
 */
public class User {

    /**
     * Each SerializedName gives the JSON key Gson maps to the field. Renaming a Java field leaves
     * the wire format unchanged, but changing a key breaks parsing of responses that use the old
     * key.
     */
    @SerializedName("full-name")
    @Expose
    private String fullName;

    @SerializedName("first-name")
    @Expose
    private String firstName;

    @SerializedName("last-name")
    @Expose
    private String lastName;

    @SerializedName("gender")
    @Expose
    private String gender;

    @SerializedName("dob")
    @Expose
    private String dob;

    @SerializedName("street")
    @Expose
    private String street;

    @SerializedName("city")
    @Expose
    private String city;

    @SerializedName("zip")
    @Expose
    private String zip;

    @SerializedName("state")
    @Expose
    private String state;

    @SerializedName("country")
    @Expose
    private String country;

    @SerializedName("country-shortname")
    @Expose
    private String countryShortname;

    @SerializedName("photo")
    @Expose
    private String photo;

    @SerializedName("thumb")
    @Expose
    private String thumb;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("phone-country-shortname")
    @Expose
    private String phoneCountryShortname;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    /**
     * Stays null when the response has no "alternate-emails" key and no setter ran. The string
     * methods below turn that null into an empty array or an empty list.
     */
    @SerializedName("alternate-emails")
    @Expose
    private List<String> alternateEmailsList;

    // Kept only locally: the region the stored user belongs to.
    private String region;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryShortname() {
        return countryShortname;
    }

    public void setCountryShortname(String countryShortname) {
        this.countryShortname = countryShortname;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneCountryShortname() {
        return phoneCountryShortname;
    }

    public void setPhoneCountryShortname(String phoneCountryShortname) {
        this.phoneCountryShortname = phoneCountryShortname;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Returns the field itself, not a copy, so a caller that adds to the returned list changes
     * this user.
     */
    public List<String> getAlternateEmailsList() {
        return alternateEmailsList;
    }

    public void setAlternateEmailsList(List<String> alternateEmailsList) {
        this.alternateEmailsList = alternateEmailsList;
    }

    /**
     * The alternate e-mails as the JSON array text the user table stores ("[]" when there are none).
     */
    public String setAlternateEmailsListInString() {
        // A null list is written as an empty array, so the stored text is never the word null. For
        // example, a list of the strings x and y becomes ["x","y"], and null becomes [].
        return new Gson().toJson(alternateEmailsList != null ? alternateEmailsList : new ArrayList<String>());
    }

    /**
     * Reads the alternate e-mails back from the JSON array text the user table stores.
     */
    public void setAlternateEmailsListInString(String alternateEmails) {
        // Null or empty text yields an empty list rather than null, matching the "[]" the writer
        // produces for a missing list.
        if (alternateEmails == null || alternateEmails.isEmpty()) {
            this.alternateEmailsList = new ArrayList<>();
            return;
        }
        // The anonymous TypeToken subclass keeps the ArrayList<String> element type that erasure
        // would otherwise lose. Text that is not valid JSON makes Gson throw, and the literal text
        // null leaves the list null.
        this.alternateEmailsList = new Gson().fromJson(alternateEmails, new TypeToken<ArrayList<String>>() {}.getType());
    }
}
