package com.login;

/**
 * Posted by LoginRepository when check-user fails (and on transport failures of authenticate-user).
 */
public class LoginEmailDataErrorEvent {
    private final String errorCode;
    private final String errorMessage;

    public LoginEmailDataErrorEvent(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
