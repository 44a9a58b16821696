package app.notification

/**
 * Posted for meta failures; ErrorResult covers the notification list call.
 */
class FailureResult(private val status: String, private val errorMessage: String, private val errorCode: String)
