package profile.update;

/**
 * Posted by UpdateUserProfile when the update-user request fails or the server answers with an
 * error.
 */
public class ProfileErrorEvent {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public ProfileErrorEvent(String status, String errorMessage, String errorCode) {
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
