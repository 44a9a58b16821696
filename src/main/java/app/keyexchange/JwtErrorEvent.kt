package app.keyexchange

/** Posted when the identity response could not be delivered to the requester's callback URL. */
data class JwtErrorEvent(val code: String?, val error: String?, val status: String?)
