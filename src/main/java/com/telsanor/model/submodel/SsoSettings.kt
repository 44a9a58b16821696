/*
 * Carries a card's single-sign-on settings from JSON, through Gson, and across Android parcels.
 * SsoSettings writes its three strings and the forceSso flag first. It then writes the nested
 * design and the activation list, each behind a 0/1 presence int. SsoCardDesign uses the same flag
 * for its CardDesign template. The Parcel constructor mirrors writeToParcel step for step, so a
 * change on one side needs the same change on the other.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A card's single-sign-on settings: where to sign in, the identity provider, the e-mail that
 * must sign in, whether sign-in is forced, the design used while SSO is not valid, and the
 * activation info shown then.
 */
data class SsoSettings(
    @SerializedName("sso-url")
    @Expose
    var ssoUrl: String? = null,

    @SerializedName("source-idp")
    @Expose
    var sourceIdp: String? = null,

    @SerializedName("sso-enabled-email")
    @Expose
    var ssoEnabledEmail: String? = null,

    @SerializedName("force-sso")
    @Expose
    var forceSso: Boolean? = null,

    @SerializedName("sso-card-design")
    @Expose
    var ssoCardDesign: SsoCardDesign? = null,

    @SerializedName("card-activation-info")
    @Expose
    var cardActivationInfo: List<CardActivationInfo>? = null
) : Parcelable {
    /**
     * The read order is fixed: three strings, then forceSso through readValue, then the design
     * flag, then the list flag followed by its count. A list of one entry is read as 1, 1, entry;
     * a null list is a single 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
        if (parcel.readInt() == 0) null else SsoCardDesign.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else List(parcel.readInt()) {
            CardActivationInfo.CREATOR.createFromParcel(parcel)
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ssoUrl)
        parcel.writeString(sourceIdp)
        parcel.writeString(ssoEnabledEmail)
        // writeValue writes a type tag before the value, so a null forceSso comes back as null
        // instead of being forced to false.
        parcel.writeValue(forceSso)
        val design = ssoCardDesign
        if (design == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            design.writeToParcel(parcel, flags)
        }
        val activation = cardActivationInfo
        if (activation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Writing the size before the entries lets the reader call the CardActivationInfo
            // creator exactly that many times; an empty list writes 1, 0.
            parcel.writeInt(activation.size)
            activation.forEach { it.writeToParcel(parcel, flags) }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SsoSettings> {
        override fun createFromParcel(parcel: Parcel): SsoSettings {
            return SsoSettings(parcel)
        }

        override fun newArray(size: Int): Array<SsoSettings?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * The design a card takes while its SSO sign-in is not valid ("invalid-sso-template").
 */
data class SsoCardDesign(
    @SerializedName("invalid-sso-template")
    @Expose
    var invalidSSOTemplate: CardDesign? = null
) : Parcelable {
    /**
     * Reads 0 as a missing template; otherwise the CardDesign creator reads the fields that
     * writeToParcel wrote after the 1.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else CardDesign.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val template = invalidSSOTemplate
        if (template == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            template.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SsoCardDesign> {
        override fun createFromParcel(parcel: Parcel): SsoCardDesign {
            return SsoCardDesign(parcel)
        }

        override fun newArray(size: Int): Array<SsoCardDesign?> {
            return arrayOfNulls(size)
        }
    }
}
