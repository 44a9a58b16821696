/*
 * Holds the status, message and error code of a failed meta request.
 */
package app.notification

class FailureResult(val status: String, val errorMessage: String, val errorCode: String)
