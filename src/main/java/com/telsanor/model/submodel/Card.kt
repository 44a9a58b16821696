/*
 * Holds one card's data as parsed from JSON by Gson and moves it between Android components as a
 * Parcelable. Gson maps the exposed fields from hyphenated JSON keys. When Gson is built to honor
 * @Expose, it skips position, isCardActivated, token and tokenPresent, so those values hold local
 * state only. writeToParcel and the private Parcel constructor must stay in lockstep: each
 * property is written and read in the same order and encoding, and nested models go through their
 * own writeToParcel and CREATOR. copy(position) builds a new Card with freshly built lists and an
 * optional new position.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so the JVM class also gets a no-argument constructor.
 * Non-null strings default to empty and cardDesign defaults to a fresh CardDesign. Adding,
 * removing or reordering a parameter also needs matching edits in the Parcel constructor, which
 * calls this constructor by position, and in writeToParcel.
 */
data class Card(
    @Expose(serialize = false, deserialize = false)
    var position: Int = 0,
    @Expose
    @SerializedName("card-id")
    var cardId: String = "",
    @Expose
    @SerializedName("card-name")
    var cardName: String = "",
    @Expose
    @SerializedName("card-topic")
    var cardTopic: String = "",
    @Expose
    @SerializedName("card-type")
    var cardType: String = "",
    @Expose
    @SerializedName("card-template-id")
    var cardTemplateId: String = "",
    @Expose
    @SerializedName("card-title")
    var cardTitle: String = "",
    @Expose
    @SerializedName("card-url")
    var cardUrl: String? = "",
    @Expose
    @SerializedName("card-credential")
    var cardCredential: String = "",
    @Expose
    @SerializedName("barcode-image-url")
    var barcodeImageUrl: String? = "",
    @Expose
    @SerializedName("barcode-type")
    var barcodeType: String = "",
    @Expose
    @SerializedName("card-terms-url")
    var cardTermsUrl: String? = "",
    @Expose
    @SerializedName("card-tnc-url")
    var cardTncUrl: String? = "",
    @Expose
    @SerializedName("created-at")
    var createdAt: String = "",
    @Expose
    @SerializedName("last-updated")
    var lastUpdated: String = "",
    @Expose
    @SerializedName("expired")
    var expired: String = "",
    @Expose
    @SerializedName("expiration-date")
    var expirationDate: String? = "",
    @Expose
    @SerializedName("expiration-date-text")
    var expirationDateText: String? = "",
    @Expose
    @SerializedName("expiration-user-tz")
    var expirationTimeZone: String? = "",
    @Expose
    @SerializedName("expiration-tz")
    var expirationTZ: String? = "",
    @Expose
    @SerializedName("expiration-date-format")
    var expirationDateFormat: String? = "",
    @Expose
    @SerializedName("show-expiration")
    var showExpiration: Boolean = false,
    @Expose
    @SerializedName("permissible-offline-window")
    var permissibleOfflineWindow: Long? = 0,
    @Expose
    @SerializedName("card-editable")
    var cardEditable: Boolean = true,
    @Expose
    @SerializedName("allow-photo-navigation")
    var allowPhotoNavigation: Boolean = false,
    @Expose
    @SerializedName("issuance-type")
    var issuanceType: String = "",
    @Expose
    @SerializedName("terms-conditions")
    var termsConditions: String = "",
    @Expose
    @SerializedName("institute-id")
    var instituteId: String = "",
    @Expose
    @SerializedName("institute-email-id")
    var instituteEmailId: String = "",
    @Expose
    @SerializedName("force-sso")
    var isForceSso: String = "",
    @Expose(serialize = false, deserialize = false)
    var isCardActivated: Boolean = false,
    @Expose(serialize = false, deserialize = false)
    var token: String = "",
    @Expose(serialize = false, deserialize = false)
    var tokenPresent: Boolean = false,
    @Expose
    @SerializedName("api-token")
    var apiToken: String = "",
    @Expose
    @SerializedName("organization")
    var organization: String = "",
    @Expose
    @SerializedName("type")
    var type: String? = null,
    @Expose
    @SerializedName("support")
    var support: Support? = null,
    @Expose
    @SerializedName("custom-links")
    var customLinks: List<CustomLinks>? = null,
    @Expose
    @SerializedName("barcode-details")
    var barcodeDetails: BarcodeDetails? = null,
    @Expose
    @SerializedName("card-design")
    var cardDesign: CardDesign = CardDesign(),
    @Expose
    @SerializedName("card-media")
    var cardMedia: CardMedia? = null,
    @Expose
    @SerializedName("fields")
    var cardFieldsList: ArrayList<CardFields> = arrayListOf(),
    @Expose
    @SerializedName("authentication-fields")
    var authenticationFields: ArrayList<CardFields> = arrayListOf(),
    @Expose
    @SerializedName("sso-settings")
    var ssoSettings: SsoSettings? = null,
    @Expose
    @SerializedName("contacts")
    var contactList: ArrayList<Support>? = null,
    @Expose
    @SerializedName("access-control")
    var accessControl: AccessControl? = null,
    @Expose
    @SerializedName("card-feedback-url")
    var cardFeedbackUrl: String? = null,
) : Parcelable {
    // Rebuilds a Card by reading values in exactly the order writeToParcel wrote them and passing
    // them by position to the primary constructor. Strings for non-null properties are read with
    // !!, so a null in one of those slots throws NullPointerException, while nullable properties
    // take readString() as is. Booleans arrive as ints, and any non-zero value counts as true. The
    // local-only values such as position and token also come back from the parcel even though JSON
    // leaves them out.
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
        if (parcel.readInt()!=0) {
            // The int just read is a presence flag: non-zero means a long follows, so a window of
            // 5 is stored as 1 then 5.
            parcel.readLong()
        } else {
            // A zero flag means nothing else was written for this property, so the next read
            // already belongs to cardEditable.
            null
        },
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt().let {
            // Each nullable nested object is preceded by a 0/1 flag; on 1 the nested CREATOR must
            // consume exactly what that object's own writeToParcel produced, or every later read
            // shifts.
            if (it==0) {
                null
            } else {
                Support.CREATOR.createFromParcel(parcel)
            }
        },
        parcel.readInt().let {
            if (it==0) {
                null
            } else {
                // The layout here is flag, count, then one readValue entry per link, so two links
                // read as 1, 2, entry, entry. The cast throws ClassCastException if an entry is
                // not a CustomLinks.
                val entryCount = parcel.readInt()
                val customLinksList = arrayListOf<CustomLinks>()
                repeat(entryCount) {
                    // readValue needs a class loader to recreate the entry; the loader that loaded
                    // Card is used.
                    customLinksList.add(parcel.readValue(Card::class.java.classLoader) as CustomLinks)
                }
                customLinksList
            }
        },
        parcel.readInt().let {
            if (it==0) {
                null
            } else {
                BarcodeDetails.CREATOR.createFromParcel(parcel)
            }
        },
        CardDesign.CREATOR.createFromParcel(parcel),
        parcel.readInt().let {
            if (it==0) {
                null
            } else {
                CardMedia.CREATOR.createFromParcel(parcel)
            }
        },
        arrayListOf<CardFields>().apply {
            // The field lists have no presence flag: the count comes first, and a count of 0
            // yields an empty list, so this property is never null after unparcelling.
            repeat(parcel.readInt()) {
                this.add(CardFields.CREATOR.createFromParcel(parcel))
            }
        },
        arrayListOf<CardFields>().apply {
            // authenticationFields uses the same count-then-items layout and must be read right
            // after cardFieldsList.
            repeat(parcel.readInt()) {
                this.add(CardFields.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readInt().let {
            if (it==0) {
                null
            } else {
                SsoSettings.CREATOR.createFromParcel(parcel)
            }
        },
        parcel.readInt().let {
            if (it==0) {
                null
            } else {
                // contactList combines both schemes, flag then count then items, so a flag of 0
                // restores null, while a count of 0 restores an empty list.
                arrayListOf<Support>().apply {
                    repeat(parcel.readInt()) {
                        this.add(Support.CREATOR.createFromParcel(parcel))
                    }
                }
            }
        },
        parcel.readValue(Card::class.java.classLoader) as AccessControl?,
        parcel.readString()
    ) {
    }

    // Writes every property in constructor order; each write pairs with one read in the Parcel
    // constructor, so a write added without its matching read shifts every later value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(position)
        parcel.writeString(cardId)
        parcel.writeString(cardName)
        parcel.writeString(cardTopic)
        parcel.writeString(cardType)
        parcel.writeString(cardTemplateId)
        parcel.writeString(cardTitle)
        // writeString accepts null, and the constructor reads it back as null for this nullable
        // property.
        parcel.writeString(cardUrl)
        parcel.writeString(cardCredential)
        parcel.writeString(barcodeImageUrl)
        parcel.writeString(barcodeType)
        parcel.writeString(cardTermsUrl)
        parcel.writeString(cardTncUrl)
        parcel.writeString(createdAt)
        parcel.writeString(lastUpdated)
        parcel.writeString(expired)
        parcel.writeString(expirationDate)
        parcel.writeString(expirationDateText)
        parcel.writeString(expirationTimeZone)
        parcel.writeString(expirationTZ)
        parcel.writeString(expirationDateFormat)
        // Booleans are stored as 1 or 0 because they are read back with readInt() != 0.
        parcel.writeInt(
            if (showExpiration)
                1
            else
                0
        )
        // Writes 0 for null, or 1 followed by the long, so null survives the round trip instead of
        // turning into 0.
        if (permissibleOfflineWindow==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(permissibleOfflineWindow!!)
        }
        parcel.writeInt(
            if (cardEditable)
                1
            else 0
        )
        parcel.writeInt(
            if (allowPhotoNavigation)
                1
            else 0
        )
        parcel.writeString(issuanceType)
        parcel.writeString(termsConditions)
        parcel.writeString(instituteId)
        parcel.writeString(instituteEmailId)
        parcel.writeString(isForceSso)
        // These local-only values are parcelled even though Gson leaves them out of JSON, so they
        // survive passing a Card between components.
        parcel.writeInt(
            if (isCardActivated)
                1
            else 0
        )
        parcel.writeString(token)
        parcel.writeInt(
            if (tokenPresent)
                1
            else 0
        )
        parcel.writeString(apiToken)
        parcel.writeString(organization)
        parcel.writeString(type)
        if (support==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            support!!.writeToParcel(parcel, flags)
        }
        if (customLinks==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The size goes before the entries so the reader knows how many readValue calls to
            // make.
            parcel.writeInt(customLinks!!.size)
            customLinks!!.forEach {
                // writeValue tags each entry with its type so readValue can rebuild it, unlike the
                // direct writeToParcel calls used for the other nested objects.
                parcel.writeValue(it)
            }
        }
        if (barcodeDetails==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            barcodeDetails!!.writeToParcel(parcel, flags)
        }
        // cardDesign is non-null, so it is written with no flag and read back unconditionally
        // through CardDesign.CREATOR.
        cardDesign.writeToParcel(parcel, flags)
        if (cardMedia==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            cardMedia!!.writeToParcel(parcel, flags)
        }
        // A count of 0 writes no items, and reading gives back an empty list.
        parcel.writeInt(cardFieldsList.size)
        cardFieldsList.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(authenticationFields.size)
        authenticationFields.forEach {
            it.writeToParcel(parcel, flags)
        }
        if (ssoSettings==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            ssoSettings!!.writeToParcel(parcel, flags)
        }
        if (contactList==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(contactList!!.size)
            contactList!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        // writeValue encodes null itself, so accessControl needs no manual flag; the constructor
        // reads it back with readValue and a nullable cast.
        parcel.writeValue(accessControl)
        // This is the last value in the parcel, matched by the constructor's final readString.
        parcel.writeString(cardFeedbackUrl)
    }

    // Returns 0, declaring no special contents such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Deep copy: nested lists are copied element by element, nullable texts become empty strings.
    fun copy(position: Int = this.position) = Card(
        position = position,
        cardId = this.cardId,
        cardName = this.cardName,
        cardTopic = this.cardTopic,
        cardType = this.cardType,
        cardTemplateId = this.cardTemplateId,
        cardTitle = this.cardTitle,
        cardUrl = this.cardUrl,
        cardCredential = this.cardCredential,
        barcodeImageUrl = this.barcodeImageUrl.orEmpty(),
        barcodeType = this.barcodeType,
        cardTermsUrl = this.cardTermsUrl.orEmpty(),
        cardTncUrl = this.cardTncUrl.orEmpty(),
        createdAt = this.createdAt,
        lastUpdated = this.lastUpdated,
        expired = this.expired,
        expirationDate = this.expirationDate.orEmpty(),
        expirationDateText = this.expirationDateText.orEmpty(),
        expirationTimeZone = this.expirationTimeZone.orEmpty(),
        expirationTZ = this.expirationTZ.orEmpty(),
        expirationDateFormat = this.expirationDateFormat.orEmpty(),
        showExpiration = this.showExpiration,
        permissibleOfflineWindow = this.permissibleOfflineWindow ?: 0L,
        cardEditable = this.cardEditable,
        allowPhotoNavigation = this.allowPhotoNavigation,
        issuanceType = this.issuanceType,
        termsConditions = this.termsConditions,
        instituteId = this.instituteId,
        instituteEmailId = this.instituteEmailId,
        isForceSso = this.isForceSso,
        isCardActivated = this.isCardActivated,
        token = this.token,
        tokenPresent = this.tokenPresent,
        apiToken = this.apiToken,
        organization = this.organization,
        type = this.type,
        support = this.support,
        customLinks = this.customLinks?.map {
            // Each link gets its own copy() and the result is a new list, with null staying null.
            // By contrast, support, barcodeDetails, cardDesign, cardMedia, ssoSettings and
            // accessControl are passed as the same instances, so changes to them through either
            // Card show in both. A null permissibleOfflineWindow becomes 0, while cardUrl, type
            // and cardFeedbackUrl are passed through unchanged.
            it.copy()
        },
        barcodeDetails = this.barcodeDetails,
        cardDesign = this.cardDesign,
        cardMedia = this.cardMedia,
        cardFieldsList = ArrayList(this.cardFieldsList.map {
            // Wrapping the mapped list in ArrayList gives the copy its own mutable list, so adding
            // or removing fields on one Card leaves the other's list alone.
            it.copy()
        }),
        authenticationFields = ArrayList(this.authenticationFields.map {
            it.copy()
        }),
        ssoSettings = this.ssoSettings,
        contactList = ArrayList(this.contactList?.map {
            // A null contactList becomes an empty ArrayList in the copy, so the copy can no longer
            // tell a missing contact list from an empty one.
            it.copy()
        }.orEmpty()),
        accessControl = this.accessControl,
        cardFeedbackUrl = this.cardFeedbackUrl,
    )

    // Android looks up CREATOR by name to unparcel a Card; @JvmField exposes it as a static field
    // on Card itself rather than only through the companion.
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Card> = object : Parcelable.Creator<Card> {
            override fun createFromParcel(parcel: Parcel): Card {
                // Delegates to the private Parcel constructor, which reads the whole layout.
                return Card(parcel)
            }

            override fun newArray(size: Int): Array<Card?> {
                // Supplies slots for arrays of Cards read from a parcel; every entry starts as
                // null.
                return arrayOfNulls(size)
            }
        }
    }
}
