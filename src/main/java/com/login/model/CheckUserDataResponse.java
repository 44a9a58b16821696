/*
 * Holds the decoded check-user answer and can also travel through a Parcel. Gson fills the fields
 * from JSON. writeToParcel and the Parcel constructor move the same five fields in the same order,
 * and CREATOR rebuilds an instance on the receiving side.
 */
package com.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of v02/check-user (status "success"/"failure" with error-code and error-message).
 * Parcelable, as screens hand it on in a Bundle inside LoginEmailDataResponseEvent.
 */
public class CheckUserDataResponse implements Parcelable {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    /**
     * A primitive, so it reads false when the key is absent from the JSON.
     */
    @SerializedName("authentication-required")
    @Expose
    private boolean authenticationRequired;
    @SerializedName("data")
    @Expose
    private Data data;

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean getAuthenticationRequired() {
        return authenticationRequired;
    }

    public Data getData() {
        return data;
    }

    public CheckUserDataResponse() {
    }

    /**
     * The reads must keep the exact order and types of writeToParcel; if one is swapped, every
     * value after it is read from the wrong bytes.
     */
    protected CheckUserDataResponse(Parcel in) {
        status = in.readString();
        errorCode = in.readString();
        errorMessage = in.readString();
        // The boolean travels as a byte: true is written as 1 and false as 0, and any nonzero byte
        // reads back as true.
        authenticationRequired = in.readByte() != 0;
        // Data's class loader is needed to rebuild the nested Parcelable; a null data written by
        // writeParcelable reads back as null.
        data = in.readParcelable(Data.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(errorCode);
        dest.writeString(errorMessage);
        dest.writeByte((byte) (authenticationRequired ? 1 : 0));
        dest.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this factory by the field name CREATOR; newArray serves typed arrays of this
     * class.
     */
    public static final Creator<CheckUserDataResponse> CREATOR = new Creator<CheckUserDataResponse>() {
        @Override
        public CheckUserDataResponse createFromParcel(Parcel in) {
            return new CheckUserDataResponse(in);
        }

        @Override
        public CheckUserDataResponse[] newArray(int size) {
            return new CheckUserDataResponse[size];
        }
    };
}
