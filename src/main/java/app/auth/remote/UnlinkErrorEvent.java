package app.auth.remote;

/**
 * Posted by AuthRepository.authenticateUser when the request fails or the server answers with an
 * error.
 */
public class UnlinkErrorEvent {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public UnlinkErrorEvent(String status, String errorMessage, String errorCode) {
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
