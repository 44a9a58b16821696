/*
 * Receives a card's description from JSON through Gson, keyed by the hyphenated names in
 * @SerializedName, and moves between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor handle the same eight fields in the same order, and CREATOR is what the
 * platform calls to rebuild an instance. Callers read the values through getters only.
 */
package com.seltatec.model.submodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telsanor.model.submodel.Support;

import java.util.ArrayList;

/**
 * A card as the card-info call returns it: its name and title, organisation, how it is issued,
 * whether it may be edited, and its support contacts and feedback link.
 */
public class CardInfoCard implements Parcelable {

    @SerializedName("card-name")
    @Expose
    private String cardName;
    @SerializedName("card-title")
    @Expose
    private String cardTitle;
    @SerializedName("organization")
    @Expose
    private String organization;
    @SerializedName("issuance-type")
    @Expose
    private String issuanceType;
    /**
     * Starts as true. Because a no-arg constructor exists, Gson keeps this value when the JSON has
     * no "card-editable" key.
     */
    @SerializedName("card-editable")
    @Expose
    private boolean cardEditable = true;
    @SerializedName("card-feedback-url")
    @Expose
    private String cardFeedbackUrl;
    @SerializedName("support")
    @Expose
    private Support support;
    @SerializedName("contacts")
    @Expose
    private ArrayList<Support> contactList;

    public CardInfoCard() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so adding or moving a field
     * means changing both methods.
     */
    protected CardInfoCard(Parcel in) {
        cardName = in.readString();
        cardTitle = in.readString();
        organization = in.readString();
        issuanceType = in.readString();
        // The boolean travels as an int: 1 for true, 0 for false.
        cardEditable = in.readInt() != 0;
        cardFeedbackUrl = in.readString();
        // Support's class loader lets the nested Parcelable class be found while it is read back.
        support = in.readParcelable(Support.class.getClassLoader());
        // Pairs with writeTypedList below; a null list written there reads back as null.
        contactList = in.createTypedArrayList(Support.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardName);
        dest.writeString(cardTitle);
        dest.writeString(organization);
        dest.writeString(issuanceType);
        dest.writeInt(cardEditable ? 1 : 0);
        dest.writeString(cardFeedbackUrl);
        dest.writeParcelable(support, flags);
        dest.writeTypedList(contactList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CardInfoCard> CREATOR = new Creator<CardInfoCard>() {
        @Override
        public CardInfoCard createFromParcel(Parcel in) {
            return new CardInfoCard(in);
        }

        @Override
        public CardInfoCard[] newArray(int size) {
            return new CardInfoCard[size];
        }
    };

    public String getCardName() {
        return cardName;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public String getIssuanceType() {
        return issuanceType;
    }

    public boolean getCardEditable() {
        return cardEditable;
    }

    public String getCardFeedbackUrl() {
        return cardFeedbackUrl;
    }

    public Support getSupport() {
        return support;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show in this object.
     */
    public ArrayList<Support> getContactList() {
        return contactList;
    }
}
