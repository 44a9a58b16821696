package com.telsanor;

/**
 * Posted when the dashboard sync fails: the error type (may be null), the message to show and the
 * error code (the server's code, the HTTP status, or "ENO01" when no response arrived).
 */
public class DashboardErrorEvent {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public DashboardErrorEvent(String status, String errorMessage, String errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
