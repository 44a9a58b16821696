/*
 * Models one form field of a card as Gson reads it from JSON and Android passes it between
 * components as a Parcelable. The JSON keys come from the SerializedName annotations, and
 * writeToParcel and CREATOR move all twenty properties in a fixed order that each must follow
 * exactly. Equality and hashing are written by hand rather than generated, and sorting looks only
 * at whether a field is editable.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The last three properties have no Expose or SerializedName annotation. A Gson instance that
 * excludes fields without Expose will neither read nor write them, but they still travel through
 * the parcel. Because equals, hashCode and toString are overridden, the data class does not
 * generate those three, though copy and the component functions are still generated.
 */
data class CardFields(

    @Expose
    @SerializedName("field-type")
    var fieldType: String? = null,

    @Expose
    @SerializedName("field-label")
    var fieldLabel: String? = null,

    @Expose
    @SerializedName("field-tip")
    var fieldTip: String? = null,

    @Expose
    @SerializedName("field-key")
    var fieldKey: String? = null,

    @Expose
    @SerializedName("field-value")
    var fieldValue: String? = null,

    @Expose
    @SerializedName("field-value-visible")
    var fieldValueVisible: Boolean = false,

    @Expose
    @SerializedName("field-editable")
    var fieldEditable: Boolean = false,

    @Expose
    @SerializedName("field-moderation-required")
    var fieldModerationRequired: Boolean = false,

    @Expose
    @SerializedName("field-max-length")
    var fieldMaxLength: Int = 0,

    @Expose
    @SerializedName("field-min-length")
    var fieldMinLength: Int = 0,

    @Expose
    @SerializedName("field-required")
    var fieldRequired: Boolean = false,

    @Expose
    @SerializedName("field-visible")
    var fieldVisible: Boolean = false,

    @Expose
    @SerializedName("field-source")
    var fieldSource: String? = null,

    @Expose
    @SerializedName("field-source-key")
    var fieldSourceKey: String? = null,

    @Expose
    @SerializedName("field-disable-deeplink")
    var fieldDisableDeepLink: Boolean = false,

    @Expose
    @SerializedName("field-format")
    var fieldFormat: String? = null,

    @Expose
    @SerializedName("field-display-info")
    var fieldDisplayInfo: FieldDisplayInfo? = null,

    var emailInput:String? = null,
    var selectedEmail:String? = null,
    var finalEmail: String? = null,
    ) : Parcelable, Comparable<CardFields> {

    // Each value is written by position with no tag, so this order must match the argument order
    // read in createFromParcel. Adding or moving a property here without the same change there
    // shifts every later read.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fieldType)
        parcel.writeString(fieldLabel)
        parcel.writeString(fieldTip)
        parcel.writeString(fieldKey)
        parcel.writeString(fieldValue)
        // Parcel has no boolean write here, so each flag is stored as an int, 1 for true and 0 for
        // false, and read back as nonzero.
        parcel.writeInt(if (fieldValueVisible) 1 else 0)
        parcel.writeInt(if (fieldEditable) 1 else 0)
        parcel.writeInt(if (fieldModerationRequired) 1 else 0)
        parcel.writeInt(fieldMaxLength)
        parcel.writeInt(fieldMinLength)
        parcel.writeInt(if (fieldRequired) 1 else 0)
        parcel.writeInt(if (fieldVisible) 1 else 0)
        parcel.writeString(fieldSource)
        parcel.writeString(fieldSourceKey)
        parcel.writeInt(if (fieldDisableDeepLink) 1 else 0)
        parcel.writeString(fieldFormat)
        // A leading int marks whether the nested object follows: 0 means null and nothing else is
        // written, 1 means its fields come next.
        if (fieldDisplayInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            fieldDisplayInfo!!.writeToParcel(parcel, flags)
        }
        // The email values are written last, after the nested object, so they are read back after
        // it.
        parcel.writeString(emailInput)
        parcel.writeString(selectedEmail)
        parcel.writeString(finalEmail)

    }

    // Zero tells Android the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android finds the creator through this static CREATOR field, which JvmField exposes, to
    // rebuild instances from a parcel.
    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<CardFields> {
            // The constructor arguments are read positionally in the same order writeToParcel
            // wrote them, with the nested object rebuilt only when its marker int is not 0.
            override fun createFromParcel(parcel: Parcel): CardFields {
                return CardFields(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else FieldDisplayInfo.CREATOR.createFromParcel(
                        parcel
                    ),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<CardFields?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Compares the seventeen serialized properties. The three email properties are ignored, so two
    // fields that differ only in their email input are equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardFields) return false

        return fieldType == other.fieldType &&
                fieldLabel == other.fieldLabel &&
                fieldTip == other.fieldTip &&
                fieldKey == other.fieldKey &&
                fieldValue == other.fieldValue &&
                fieldValueVisible == other.fieldValueVisible &&
                fieldEditable == other.fieldEditable &&
                fieldModerationRequired == other.fieldModerationRequired &&
                fieldMaxLength == other.fieldMaxLength &&
                fieldMinLength == other.fieldMinLength &&
                fieldRequired == other.fieldRequired &&
                fieldVisible == other.fieldVisible &&
                fieldSource == other.fieldSource &&
                fieldSourceKey == other.fieldSourceKey &&
                fieldDisableDeepLink == other.fieldDisableDeepLink &&
                fieldFormat == other.fieldFormat &&
                fieldDisplayInfo == other.fieldDisplayInfo
    }

    // Only fieldKey is hashed. Equal objects always share fieldKey and so share a hash, while
    // fields with the same key but different labels collide but are not equal. A null key hashes
    // to 0.
    override fun hashCode(): Int {
        return fieldKey?.hashCode() ?: 0
    }

    // Unlike equals, this lists all twenty properties, including the three email values.
    override fun toString(): String {
        return "CardFields(fieldType=$fieldType, fieldLabel=$fieldLabel, fieldTip=$fieldTip, fieldKey=$fieldKey, fieldValue=$fieldValue, fieldValueVisible=$fieldValueVisible, fieldEditable=$fieldEditable, fieldModerationRequired=$fieldModerationRequired, fieldMaxLength=$fieldMaxLength, fieldMinLength=$fieldMinLength, fieldRequired=$fieldRequired, fieldVisible=$fieldVisible, fieldSource=$fieldSource, fieldSourceKey=$fieldSourceKey, fieldDisableDeepLink=$fieldDisableDeepLink, fieldFormat=$fieldFormat, fieldDisplayInfo=$fieldDisplayInfo, emailInput=$emailInput, selectedEmail=$selectedEmail, finalEmail=$finalEmail)"
    }

    // Non-editable fields sort before editable ones
    override fun compareTo(other: CardFields): Int {
        // Returns 0 whenever both flags match, so fields that differ in every other way still
        // compare as equal. If this field is editable and the other is not, the result is 1 and
        // this field sorts after the other. A stable sort keeps the incoming order within each
        // group.
        return if (fieldEditable == other.fieldEditable) 0 else if (fieldEditable) 1 else -1
    }


}
