/*
 * Holds the decoded answer of the authenticate call. Gson fills the private fields from the
 * hyphenated JSON keys, and callers can only read them through the getters; a key missing from the
 * JSON leaves its getter returning null.
 */
package com.login.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of v02/authenticate-user.
 */
public class AuthenticateDataResponse {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    @SerializedName("auth-token")
    @Expose
    private String authToken;

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAuthToken() {
        return authToken;
    }
}
