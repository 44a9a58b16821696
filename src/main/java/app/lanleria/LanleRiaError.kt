package app.lanleria

/**
 * Posted on the event bus when the invitation list cannot be fetched.
 */
data class LanleRiaError(val errorCode: String?, val errorMessage: String?)
