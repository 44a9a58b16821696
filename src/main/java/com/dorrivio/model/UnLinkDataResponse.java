package com.dorrivio.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The authenticate-user (unlink) response: status, message, the error code/message when it failed,
 * and the auth token issued when it succeeded.
 */
public class UnLinkDataResponse {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("error-code")
    @Expose
    private String erroCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("auth-token")
    @Expose
    private String authToken;

    public String getStatus() {
        return status;
    }

    public String getErroCode() {
        return erroCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthToken() {
        return authToken;
    }
}
