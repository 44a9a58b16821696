/*
 * Wraps the verification badge so that it can be read from JSON and carried through a Parcel
 * together with its Organization. Only the one nested object is written and read.
 */
package com.zenmedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Labels the directory attaches to an organisation; only the verification badge is used.
 */
public class Tags implements Parcelable {

    @SerializedName("verification")
    @Expose
    private Verification verification;

    public Tags() {
    }

    /**
     * Must read exactly what writeToParcel wrote: one parcelable, which may be null.
     */
    protected Tags(Parcel in) {
        verification = in.readParcelable(Verification.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null verification is written as a null marker and comes back as null in the Parcel
        // constructor.
        dest.writeParcelable(verification, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tags> CREATOR = new Creator<Tags>() {
        @Override
        public Tags createFromParcel(Parcel in) {
            return new Tags(in);
        }

        @Override
        public Tags[] newArray(int size) {
            return new Tags[size];
        }
    };

    public Verification getVerification() {
        return verification;
    }
}
