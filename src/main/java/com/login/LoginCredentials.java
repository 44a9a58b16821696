/*
 * An immutable error event built from the status, message and code of the response. Subscribers
 * read only the message and the code through its getters.
 */
package com.login;

/**
 * Posted by LoginRepository when authenticate-user answers with an error.
 */
public class LoginCredentials {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public LoginCredentials(String status, String errorMessage, String errorCode) {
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
