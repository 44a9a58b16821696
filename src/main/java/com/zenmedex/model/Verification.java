/*
 * Three strings read from JSON and copied through a Parcel in the fixed order label, labelColor,
 * icon. The Parcel constructor and writeToParcel must keep that order, or the values land in the
 * wrong fields.
 */
package com.zenmedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The verification badge of an organisation: its text, the text colour ("#RRGGBB") and an icon
 * key ("SUCCESS" shows a check mark).
 */
public class Verification implements Parcelable {

    @SerializedName("label")
    @Expose
    private String label;
    /**
     * Stored as the raw string. Turning it into a colour is left to the caller, which must cope
     * with a null or malformed value.
     */
    @SerializedName("label-color")
    @Expose
    private String labelColor;
    @SerializedName("icon")
    @Expose
    private String icon;

    public Verification() {
    }

    /**
     * Read order matches the three writeString calls in writeToParcel.
     */
    protected Verification(Parcel in) {
        label = in.readString();
        labelColor = in.readString();
        icon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(labelColor);
        dest.writeString(icon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Tags rebuilds its badge through this CREATOR when it calls readParcelable with this class's
     * loader.
     */
    public static final Creator<Verification> CREATOR = new Creator<Verification>() {
        @Override
        public Verification createFromParcel(Parcel in) {
            return new Verification(in);
        }

        @Override
        public Verification[] newArray(int size) {
            return new Verification[size];
        }
    };

    public String getLabel() {
        return label;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public String getIcon() {
        return icon;
    }
}
