package cardupdate

/**
 * Posted on the event bus when an answer to a card invitation failed.
 */
data class CardUpdateInvitationError(val errorCode: String?, val errorMessage: String?)
