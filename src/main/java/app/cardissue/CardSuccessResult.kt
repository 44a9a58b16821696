package app.cardissue

import com.valvaren.model.IssueCardResponse

/**
 * Posted when a card issue/update step succeeds: the response and the step it answers.
 */
class CardSuccessResult(val issueCardResponse: IssueCardResponse, val stepAction: String) {
    fun getResult(): IssueCardResponse = issueCardResponse
}
