package cardupdate

import com.jalbevel.model.JalbeVelDataResponse

/**
 * Posted on the event bus when an answer to a card invitation was accepted.
 */
data class CardUpdateInvitationResult(val response: JalbeVelDataResponse)
