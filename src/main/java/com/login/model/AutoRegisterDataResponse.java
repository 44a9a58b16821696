/*
 * Holds the decoded auto-register answer. Gson fills the private fields from the hyphenated JSON
 * keys, and callers read them only through the getters, since there are no setters. A key absent
 * from the JSON leaves its getter returning null.
 */
package com.login.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of v02/auto-register: the user and device tokens of the new or signed-in user; action tells "register" from a login.
 */
public class AutoRegisterDataResponse {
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
     * Kept as plain text; nothing in this class limits it to particular values.
     */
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
