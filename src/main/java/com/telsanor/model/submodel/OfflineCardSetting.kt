/*
 * Carries a card's offline appearance from JSON and across Android parcels. Each nullable part is
 * preceded by a 0/1 presence int. The design is handed to OfflineCardDesign, which hands its
 * template to the CardDesign creator. The activation list is written as a count followed by each
 * CardActivationInfo. Reading must consume the same ints in the same order, or every later value
 * in the parcel shifts.
 */
package com.telsanor.model.submodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * How a card looks while offline: the offline design and the activation info shown then.
 */
data class OfflineCardSetting(
    @SerializedName("offline-card-design")
    @Expose
    var offlineCardDesign: OfflineCardDesign? = null,

    @SerializedName("card-activation-info")
    @Expose
    var cardActivationInfoList: List<CardActivationInfo>? = null
) : Parcelable {
    /**
     * A 0 flag means the part was null and nothing follows it. For the list, the 1 flag is
     * followed by the size: two entries are written as 1, 2, entry, entry, and List(2) calls the
     * creator twice. An empty list writes 1, 0 and comes back empty, not null.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else OfflineCardDesign.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else List(parcel.readInt()) {
            CardActivationInfo.CREATOR.createFromParcel(parcel)
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val design = offlineCardDesign
        if (design == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            design.writeToParcel(parcel, flags)
        }
        val activation = cardActivationInfoList
        if (activation == null) {
            parcel.writeInt(0)
        } else {
            // The size has to come before the entries so the reader knows how many creator calls
            // to make.
            parcel.writeInt(1)
            parcel.writeInt(activation.size)
            activation.forEach { it.writeToParcel(parcel, flags) }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OfflineCardSetting> {
        override fun createFromParcel(parcel: Parcel): OfflineCardSetting {
            return OfflineCardSetting(parcel)
        }

        override fun newArray(size: Int): Array<OfflineCardSetting?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * The design a card switches to while offline ("offline-card-template").
 */
data class OfflineCardDesign(
    @SerializedName("offline-card-template")
    @Expose
    var offlineCardTemplate: CardDesign? = null
) : Parcelable {
    /**
     * Uses the same flag scheme as OfflineCardSetting: 0 for a missing template, or 1 followed by
     * whatever the CardDesign creator reads.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else CardDesign.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val template = offlineCardTemplate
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

    companion object CREATOR : Parcelable.Creator<OfflineCardDesign> {
        override fun createFromParcel(parcel: Parcel): OfflineCardDesign {
            return OfflineCardDesign(parcel)
        }

        override fun newArray(size: Int): Array<OfflineCardDesign?> {
            return arrayOfNulls(size)
        }
    }
}
