/*
 * A Gson model of the logout result, filled by reflection from the keys named in @SerializedName,
 * including the hyphenated error keys. Fields whose keys are absent stay null. It has only
 * getters, so its contents come from deserialization, and callers check status before reading the
 * error fields.
 */
package com.dorrivio.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The logout response: status, message, and the error code/message when it failed.
 */
public class LogoutDataResponse {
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
}
