/*
 * Holds a failure's status, message and code; only the message and code are readable from outside.
 */
package app.keyexchange

class ErrorInfo(status: String, errorMessage: String, errorCode: String) {
    private val status: String
    val errorMessage: String
    val errorCode: String

    init {
        this.status = status
        this.errorMessage = errorMessage
        this.errorCode = errorCode
    }
}
