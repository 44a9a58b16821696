/*
 * An immutable failure event built from the status, message and code of the response. Only the
 * message and the code have getters for subscribers.
 */
package com.login;

/**
 * Posted by LoginRepository when auto-register fails.
 */
public class AutoRegisterDataErrorEvent {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public AutoRegisterDataErrorEvent(String status, String errorMessage, String errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
