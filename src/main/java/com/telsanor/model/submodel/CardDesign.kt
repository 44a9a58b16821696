/*
 * Holds a card's appearance, moderation, banner and status settings, filled from JSON by Gson and
 * passed between Android components as a Parcelable. Gson matches each annotated property to its
 * hyphenated key, while deactivated, isSSOVerified and signatureAdded carry no @Expose or
 * @SerializedName. The Parcel constructor reads values back in exactly the order writeToParcel
 * writes them, so the two must always change together. CardActionInfo and CardStatus go through
 * writeValue and readValue, while OfflineCardSetting is written inline by its own writeToParcel
 * and rebuilt by its CREATOR.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and a new
 * instance starts with a right layout, English language, an active card and a fresh
 * OfflineCardSetting.
 */
data class CardDesign(
    @Expose
    @SerializedName("card-action-info")
    var cardActionInfo: CardActionInfo? = null,

    @Expose
    @SerializedName("card-active")
    var cardActive: Boolean = true,

    @Expose
    @SerializedName("card-logo-type")
    var cardLogoType: String? = null,

    @Expose
    @SerializedName("card-logo-url")
    var cardLogoUrl: String? = null,

    @Expose
    @SerializedName("card-logo-alternate-text")
    var cardLogoAlternateText: String? = null,

    @Expose
    @SerializedName("card-text")
    var cardText: String? = null,

    @Expose
    @SerializedName("card-bg-color")
    var cardBgColor: String? = null,

    @Expose
    @SerializedName("card-label-color")
    var cardLabelColor: String? = null,

    @Expose
    @SerializedName("card-layout")
    var cardLayout: String = "right",

    @Expose
    @SerializedName("card-animation")
    var cardAnimation: Boolean = false,

    @Expose
    @SerializedName("card-animation-color")
    var cardAnimationColor: String? = null,

    @Expose
    @SerializedName("card-hologram")
    var cardHologram: Boolean = false,

    @Expose
    @SerializedName("card-tint")
    var cardTint: Float? = null,

    @Expose
    @SerializedName("under-moderation")
    var underModeration: Boolean = false,

    @Expose
    @SerializedName("moderation-text")
    var moderationText: String? = null,

    @Expose
    @SerializedName("moderation-bg-color")
    var moderationBgColor: String? = null,

    @Expose
    @SerializedName("moderation-label-color")
    var moderationLabelColor: String? = null,

    @Expose
    @SerializedName("banner-text")
    var bannerText: String? = null,

    @Expose
    @SerializedName("banner-bg-color")
    var bannerBgColor: String? = null,

    @Expose
    @SerializedName("banner-label-color")
    var bannerLabelColor: String? = null,

    @Expose
    @SerializedName("banner-info-url")
    var bannerInfoUrl: String? = null,

    @Expose
    @SerializedName("signature")
    var signature: Boolean = false,

    @Expose
    @SerializedName("card-status")
    var cardStatus: CardStatus? = null,

    @Expose
    @SerializedName("offline-card-settings")
    var offlineCardSettings: OfflineCardSetting = OfflineCardSetting(),

    @Expose
    @SerializedName("card-footer-image")
    var cardFooterImage: String? = null,

    @Expose
    @SerializedName("card-bodyview-bg-color")
    var cardBodyviewBgColor: String? = null,

    @Expose
    @SerializedName("card-bodyview-label-color")
    var cardBodyviewLabelColor: String? = null,

    @Expose
    @SerializedName("language")
    var language: String = "en",

    var deactivated: Boolean = false,

    var isSSOVerified: Boolean = false,

    var signatureAdded: Boolean = false
): Parcelable {
    // Each argument consumes the next value at the same position writeToParcel wrote it, with
    // booleans stored as ints where any nonzero value means true. cardLayout and language are
    // non-null properties, so they are always written as real strings, and the !! on their reads
    // fails only if the parcel is out of step with the writer. cardTint is preceded by a presence
    // flag, so a 0 flag yields null without reading a float.
    constructor(parcel: Parcel) : this(
        parcel.readValue(CardDesign::class.java.classLoader) as CardActionInfo?,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readFloat(),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readValue(CardDesign::class.java.classLoader) as CardStatus?,
        OfflineCardSetting.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0
    ) {
    }

    // The order here defines the wire layout that the Parcel constructor depends on; inserting,
    // removing or reordering a write shifts every later read.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(cardActionInfo)
        parcel.writeInt(if (cardActive) 1 else 0)
        parcel.writeString(cardLogoType)
        parcel.writeString(cardLogoUrl)
        parcel.writeString(cardLogoAlternateText)
        parcel.writeString(cardText)
        parcel.writeString(cardBgColor)
        parcel.writeString(cardLabelColor)
        parcel.writeString(cardLayout)
        parcel.writeInt(if (cardAnimation) 1 else 0)
        parcel.writeString(cardAnimationColor)
        parcel.writeInt(if (cardHologram) 1 else 0)
        // A tint of 0.5 writes 1 and then 0.5; a null tint writes only 0, which matches the reader
        // skipping readFloat.
        if (cardTint == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeFloat(cardTint!!) }
        parcel.writeInt(if (underModeration) 1 else 0)
        parcel.writeString(moderationText)
        parcel.writeString(moderationBgColor)
        parcel.writeString(moderationLabelColor)
        parcel.writeString(bannerText)
        parcel.writeString(bannerBgColor)
        parcel.writeString(bannerLabelColor)
        parcel.writeString(bannerInfoUrl)
        parcel.writeInt(if (signature) 1 else 0)
        // Read back with readValue using CardDesign's class loader.
        parcel.writeValue(cardStatus)
        // Written with no null marker because the property is non-null, and the reader calls
        // OfflineCardSetting.CREATOR.createFromParcel at this same position.
        offlineCardSettings.writeToParcel(parcel, flags)
        parcel.writeString(cardFooterImage)
        parcel.writeString(cardBodyviewBgColor)
        parcel.writeString(cardBodyviewLabelColor)
        parcel.writeString(language)
        // The three properties without serialization annotations come last in both the writer and
        // the reader.
        parcel.writeInt(if (deactivated) 1 else 0)
        parcel.writeInt(if (isSSOVerified) 1 else 0)
        parcel.writeInt(if (signatureAdded) 1 else 0)
    }

    // Returning 0 reports no special contents, such as file descriptors, in the parcel.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up to
    // rebuild parcelled instances.
    companion object CREATOR : Parcelable.Creator<CardDesign> {
        override fun createFromParcel(parcel: Parcel): CardDesign {
            return CardDesign(parcel)
        }

        /**
         * Returns an all-null array of the requested size.
         */
        override fun newArray(size: Int): Array<CardDesign?> {
            return arrayOfNulls(size)
        }
    }

}
