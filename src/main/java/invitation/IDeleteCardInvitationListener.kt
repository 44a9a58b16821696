package invitation

/**
 * Receives the user's answer to a card invitation row (e.g. "view", "archive").
 */
interface IDeleteCardInvitationListener {
    fun updateLanleRia(invitationId: String, action: String)
}
