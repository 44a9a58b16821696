/*
 * An event holding one check-user response that can also travel inside a Bundle. The Parcel
 * constructor and writeToParcel must read and write the same field in the same order. CREATOR is
 * the entry point Android uses to rebuild the object from a Parcel.
 */
package com.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.login.model.CheckUserDataResponse;

/**
 * Posted by LoginRepository.checkUser when check-user succeeds. Parcelable, as screens hand it on
 * in a Bundle.
 */
public class LoginEmailDataResponseEvent implements Parcelable {
    private final CheckUserDataResponse checkUserDataResponse;

    public LoginEmailDataResponseEvent(CheckUserDataResponse checkUserDataResponse) {
        this.checkUserDataResponse = checkUserDataResponse;
    }

    protected LoginEmailDataResponseEvent(Parcel in) {
        // Uses CheckUserDataResponse's class loader so the nested Parcelable can be found when the
        // Parcel is read in another component.
        checkUserDataResponse = in.readParcelable(CheckUserDataResponse.class.getClassLoader());
    }

    public CheckUserDataResponse getCheckUserDataResponse() {
        return checkUserDataResponse;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field written, matching the single read in the Parcel constructor. A null
        // response writes a null marker that reads back as null.
        dest.writeParcelable(checkUserDataResponse, flags);
    }

    @Override
    public int describeContents() {
        // Zero signals that no file descriptors are held.
        return 0;
    }

    public static final Creator<LoginEmailDataResponseEvent> CREATOR = new Creator<LoginEmailDataResponseEvent>() {
        @Override
        public LoginEmailDataResponseEvent createFromParcel(Parcel in) {
            return new LoginEmailDataResponseEvent(in);
        }

        @Override
        public LoginEmailDataResponseEvent[] newArray(int size) {
            return new LoginEmailDataResponseEvent[size];
        }
    };
}
