package app.keyexchange

/** Posted when the requester's callback URL answered the identity response. */
data class JwtResponseEvent(val body: Body) {

    /** The requester's answer: its status, the message to show and that message's title. */
    data class Body(val status: String?, val message: String?, val title: String?)
}
