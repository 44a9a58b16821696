/*
 * Holds an error message that Gson fills from the "error-message" key and that travels between
 * Android components as a Parcelable whose parcel holds that single string.
 */
package com.zenmedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Why an organisation's cards cannot be requested (e.g. an invite-only institution); the message
 * is shown as it comes.
 */
public class Error implements Parcelable {

    @SerializedName("error-message")
    @Expose
    private String errorMessage;

    public Error() {
    }

    /**
     * Reads the one string writeToParcel writes; any field added later must be written and read in
     * the same order in both.
     */
    protected Error(Parcel in) {
        errorMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Error> CREATOR = new Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel in) {
            return new Error(in);
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };

    public String getErrorMessage() {
        return errorMessage;
    }
}
