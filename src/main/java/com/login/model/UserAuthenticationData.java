/*
 * Holds a user's profile details (first and last name, gender, date of birth, country and photo)
 * as plain strings. Each field is mapped to a JSON key by @SerializedName. Values are gathered on
 * the nested builder through chained setters, and build() copies them into a new instance. Because
 * the constructor is private, build() is the only way to create one. The class has no parent class
 * and needs no context.
 */
package com.login.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserAuthenticationData {

    //region Private Properties
    @SerializedName("first-name")
    @Expose
    private String firstName;
    @SerializedName("last-name")
    @Expose
    private String lastName;
    @SerializedName("gender")
    @Expose
    private String gender;
    /**
     * Kept as a plain string. No date format is checked or applied anywhere in this class.
     */
    @SerializedName("dob")
    @Expose
    private String dob;
    @SerializedName("country")
    @Expose
    private String country;
    @SerializedName("photo")
    @Expose
    private String photo;

    //region Public Methods
    public String getCountry() {
        return country;
    }

    public String getDob() {
        return dob;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * Copies all six builder fields. Any field the builder never set arrives here as null.
     */
    private UserAuthenticationData(UserAuthenticationDataBuilder userAuthenticationDataBuilder) {

        this.firstName = userAuthenticationDataBuilder.firstName;
        this.lastName = userAuthenticationDataBuilder.lastName;
        this.gender = userAuthenticationDataBuilder.gender;
        this.dob = userAuthenticationDataBuilder.dob;
        this.country = userAuthenticationDataBuilder.country;
        this.photo = userAuthenticationDataBuilder.photo;

    }


    public static class UserAuthenticationDataBuilder {


        //region Private Properties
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
        @SerializedName("country")
        @Expose
        private String country;
        @SerializedName("photo")
        @Expose
        private String photo;
        //endregion


        public UserAuthenticationDataBuilder() {

        }

        /**
         * Setters may be chained in any order. A repeated call to the same setter keeps only the
         * last value.
         */
        public UserAuthenticationDataBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public UserAuthenticationDataBuilder setDob(String dob) {
            this.dob = dob;
            return this;
        }

        public UserAuthenticationDataBuilder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public UserAuthenticationDataBuilder setGender(String gender) {
            this.gender = gender;
            return this;
        }

        public UserAuthenticationDataBuilder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public UserAuthenticationDataBuilder setPhoto(String photo) {
            this.photo = photo;
            return this;
        }

        /**
         * Each call returns a separate instance holding the builder's current values, so later
         * setter calls do not change bodies already built.
         */
        public UserAuthenticationData build() {

            return new UserAuthenticationData(this);
        }

    }
}
