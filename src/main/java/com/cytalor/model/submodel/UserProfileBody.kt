/*
 * Holds a user's profile (name, gender, date of birth, address, photo, phone, token and source) as
 * an immutable object whose fields Gson writes under hyphenated JSON keys such as "first-name".
 * Instances can only come from the nested builder. Callers set values on UserProfileBodyBuilder,
 * either through its chaining setters or its public properties, and then call build(). build()
 * hands the builder to the private constructor, which copies every value across. Fields that were
 * never set stay null, and the getters only read the copied values back.
 */
package com.cytalor.model.submodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserProfileBody {

    @SerializedName("first-name")
    @Expose
    private val firstName: String?
    @SerializedName("last-name")
    @Expose
    private val lastName: String?
    @SerializedName("gender")
    @Expose
    private val gender: String?
    @SerializedName("dob")
    @Expose
    private val dob: String?

    @SerializedName("country")
    @Expose
    private val country: String?
    @SerializedName("state")
    @Expose
    private val state: String?
    @SerializedName("zip")
    @Expose
    private val zip: String?
    @SerializedName("city")
    @Expose
    private val city: String?
    @SerializedName("street")
    @Expose
    private val street: String?
    @SerializedName("photo")
    @Expose
    private val photo: String?
    @SerializedName("token")
    @Expose
    private val token: String?
    @SerializedName("phone")
    @Expose
    private val phoneNo: String?
    @SerializedName("source")
    @Expose
    private val source: String?

    private constructor(userProfileDataBuilder: UserProfileBodyBuilder) {
        // Copies each builder value at the moment build() runs, so later changes to the builder
        // affect only bodies built after them, and one builder can produce several differing
        // bodies.
        this.firstName = userProfileDataBuilder.firstNameUser
        this.lastName = userProfileDataBuilder.lastNameUser
        this.photo = userProfileDataBuilder.photoUser
        this.gender = userProfileDataBuilder.genderUser
        this.dob = userProfileDataBuilder.dobUser
        this.street = userProfileDataBuilder.streetUser
        this.city = userProfileDataBuilder.cityUser
        this.zip = userProfileDataBuilder.zipUser
        this.state = userProfileDataBuilder.stateUser
        this.country = userProfileDataBuilder.countryUser
        this.phoneNo = userProfileDataBuilder.phoneNumber
        this.token = userProfileDataBuilder.tokenUser
        this.source = userProfileDataBuilder.sourceUser
    }

    fun getCity(): String? {
        return city
    }


    fun getCountry(): String? {
        return country
    }


    fun getDob(): String? {
        return dob
    }


    fun getFirstName(): String? {
        return firstName
    }


    fun getGender(): String? {
        return gender
    }


    fun getLastName(): String? {
        return lastName
    }


    fun getPhoto(): String? {
        return photo
    }


    fun getSource(): String? {
        return source
    }


    fun getState(): String? {
        return state
    }


    fun getStreet(): String? {
        return street
    }


    fun getToken(): String? {
        return token
    }


    fun getZip(): String? {
        return zip
    }

    /**
     * Collects profile values before a body exists. Its properties are public vars, so they can be
     * set directly as well as through the setters. Each setter stores its argument, including
     * null, and returns this so calls chain, e.g.
     * UserProfileBodyBuilder().setFirstName(a).setCity(b).build().
     */
    class UserProfileBodyBuilder {

        //User's details

        @SerializedName("first-name")
        @Expose
        var firstNameUser: String? = null
        @SerializedName("last-name")
        @Expose
        var lastNameUser: String? = null
        @SerializedName("gender")
        @Expose
        var genderUser: String? = null
        @SerializedName("dob")
        @Expose
        var dobUser: String? = null
        @SerializedName("country")
        @Expose
        var countryUser: String? = null
        @SerializedName("state")
        @Expose
        var stateUser: String? = null
        @SerializedName("zip")
        @Expose
        var zipUser: String? = null
        @SerializedName("city")
        @Expose
        var cityUser: String? = null
        @SerializedName("street")
        @Expose
        var streetUser: String? = null
        @SerializedName("photo")
        @Expose
        var photoUser: String? = null

        @SerializedName("token")
        @Expose
        var tokenUser: String? = null

        /**
         * Moved into the body's phoneNo field, which is written under the "phone" key.
         */
        @SerializedName("phone")
        @Expose
        var phoneNumber: String? = null

        @SerializedName("source")
        @Expose
        var sourceUser: String? = null

        /**
         * Creates a new body from the current builder state on every call; calling it with nothing
         * set gives a body whose getters all return null.
         */
        fun build(): UserProfileBody {

            return UserProfileBody(this)
        }


        /**
         * The setter assigns without checking, so passing null clears a value that was set
         * earlier.
         */
        fun setCity(city: String?): UserProfileBodyBuilder {
            this.cityUser = city
            return this
        }


        fun setCountry(country: String?): UserProfileBodyBuilder {
            this.countryUser = country
            return this
        }


        fun setDob(dob: String?): UserProfileBodyBuilder {
            this.dobUser = dob
            return this
        }


        fun setFirstName(firstName: String?): UserProfileBodyBuilder {
            this.firstNameUser = firstName
            return this
        }


        fun setGender(gender: String?): UserProfileBodyBuilder {
            this.genderUser = gender
            return this
        }


        fun setLastName(lastName: String?): UserProfileBodyBuilder {
            this.lastNameUser = lastName
            return this
        }


        fun setPhoto(photo: String?): UserProfileBodyBuilder {
            this.photoUser = photo
            return this
        }


        fun setSource(source: String?): UserProfileBodyBuilder {
            this.sourceUser = source
            return this
        }


        fun setState(state: String?): UserProfileBodyBuilder {
            this.stateUser = state
            return this
        }


        fun setStreet(street: String?): UserProfileBodyBuilder {
            this.streetUser = street
            return this
        }


        fun setToken(token: String?): UserProfileBodyBuilder {
            this.tokenUser = token
            return this
        }


        fun setZip(zip: String?): UserProfileBodyBuilder {
            this.zipUser = zip
            return this
        }

        /**
         * Named differently from its field: it writes phoneNumber, which the constructor copies
         * into phoneNo.
         */
        fun setPhone(phoneNo: String?): UserProfileBodyBuilder {
            this.phoneNumber = phoneNo
            return this
        }
    }
}
