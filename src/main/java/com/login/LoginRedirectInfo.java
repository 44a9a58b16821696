/*
 * An immutable error event built from the status, message and code of the response. Getters expose
 * the message and the code for the screens that subscribe to it.
 */
package com.login;

/**
 * Posted by LoginRepository2.authenticateUser when authenticate-user answers with an error.
 */
public class LoginRedirectInfo {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public LoginRedirectInfo(String status, String errorMessage, String errorCode) {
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
