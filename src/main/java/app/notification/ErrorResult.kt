package app.notification

/**
 * Represents an error result with a status, an error message and an error code.
 * Used for communicating failed notification requests.
 */
class ErrorResult(
    private var status: String,
    val errorMessage: String,
    val errorCode: String) {
}
