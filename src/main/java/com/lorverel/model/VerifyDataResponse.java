package com.lorverel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The verify-user response: status (error code/message when it failed), the message, the action the
 * verification leads to, and the user and device tokens it issued.
 */
public class VerifyDataResponse {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("user-token")
    @Expose
    private String userToken;
    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
