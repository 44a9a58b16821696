/*
 * A Gson model of the user-update response, filled by reflection from the JSON keys in
 * @SerializedName, including the hyphenated error keys. Keys missing from the JSON leave their
 * fields null. It has only getters, so its contents come from deserialization, and user carries
 * the saved profile.
 */
package com.cytalor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telsanor.model.submodel.User;

/**
 * Response of the update-user request (UpdateUserProfile): the user's profile as saved.
 */
public class ProfileDataResponse {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    @SerializedName("user")
    @Expose
    private User user;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public User getUser() {
        return user;
    }
}
