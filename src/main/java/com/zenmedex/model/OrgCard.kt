/*
 * Describes one card template from the organisation search, filled by Gson from hyphenated JSON
 * keys and passed between Android components as a Parcelable. writeToParcel lays out the seven
 * strings first, then the installation, SSO settings, support entry, contact list and fields in
 * that order, and the Parcel constructor reads the same sequence back through each nested type's
 * CREATOR. Installation, at the end, is the nested type defined alongside it, parcelled as a
 * string plus a nullable Boolean.
 */
package com.zenmedex.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.telsanor.model.submodel.CardFields
import com.telsanor.model.submodel.SsoSettings
import com.telsanor.model.submodel.Support

/**
 * A card template an organisation issues, as the organisation search returns it.
 */
data class OrgCard(
    @SerializedName("card-name")
    @Expose
    var cardName: String = "",

    @SerializedName("card-title")
    @Expose
    var cardTitle: String? = null,

    @SerializedName("card-template-id")
    @Expose
    var cardTemplateId: String? = null,

    @SerializedName("terms-conditions")
    @Expose
    var termsConditions: String? = null,

    @SerializedName("issuance-type")
    @Expose
    var issuanceType: String? = null,

    @SerializedName("api-token")
    @Expose
    var apiToken: String? = null,

    @SerializedName("force-sso")
    @Expose
    var forceSso: String? = null,

    @SerializedName("installation")
    @Expose
    var installation: Installation? = null,

    @SerializedName("sso-settings")
    @Expose
    var ssoSettings: SsoSettings = SsoSettings(),

    @SerializedName("support")
    @Expose
    var support: Support? = null,

    @SerializedName("contacts")
    @Expose
    var contactList: ArrayList<Support>? = null,

    @SerializedName("fields")
    @Expose
    var fields: ArrayList<CardFields> = arrayListOf()
) : Parcelable {
    // Reads in the order writeToParcel writes; nullable objects carry a 0/1 presence flag first.
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else Installation.CREATOR.createFromParcel(parcel),
        SsoSettings.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Support.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else arrayListOf<Support>().apply {
            // Runs only when the presence flag was 1: reads the count, then that many Support
            // records, so a list written empty comes back as an empty list, not null.
            repeat(parcel.readInt()) { add(Support.CREATOR.createFromParcel(parcel)) }
        },
        arrayListOf<CardFields>().apply {
            // No presence flag here because fields is never null; the count is read straight away,
            // and a count of 0 gives an empty list.
            repeat(parcel.readInt()) { add(CardFields.CREATOR.createFromParcel(parcel)) }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cardName)
        parcel.writeString(cardTitle)
        parcel.writeString(cardTemplateId)
        parcel.writeString(termsConditions)
        parcel.writeString(issuanceType)
        parcel.writeString(apiToken)
        parcel.writeString(forceSso)
        // Copied into a local val because Kotlin cannot smart-cast a var property to non-null
        // after the null check.
        val installation = this.installation
        if (installation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            installation.writeToParcel(parcel, flags)
        }
        // Written with no flag, as the property is non-null and the reader calls
        // SsoSettings.CREATOR at this point without checking.
        ssoSettings.writeToParcel(parcel, flags)
        val support = this.support
        if (support == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            support.writeToParcel(parcel, flags)
        }
        val contacts = contactList
        if (contacts == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // After flag 1 comes the size, then each entry; a list of two gives the ints 1 and 2
            // followed by two Support records.
            parcel.writeInt(contacts.size)
            contacts.forEach { it.writeToParcel(parcel, flags) }
        }
        parcel.writeInt(fields.size)
        fields.forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class a static CREATOR field, the name Android looks
     * up to rebuild a parcelled OrgCard.
     */
    companion object CREATOR : Parcelable.Creator<OrgCard> {
        override fun createFromParcel(parcel: Parcel): OrgCard {
            return OrgCard(parcel)
        }

        override fun newArray(size: Int): Array<OrgCard?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * How a card template is installed; an invite-only card cannot be picked from the search.
 */
data class Installation(
    @SerializedName("type")
    @Expose
    var type: String? = null,

    @SerializedName("invite-only")
    @Expose
    var inviteOnly: Boolean? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        // writeValue writes a type tag before the value, so readValue in the constructor returns
        // true, false or null as it was.
        parcel.writeValue(inviteOnly)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Installation> {
        override fun createFromParcel(parcel: Parcel): Installation {
            return Installation(parcel)
        }

        override fun newArray(size: Int): Array<Installation?> {
            return arrayOfNulls(size)
        }
    }
}
