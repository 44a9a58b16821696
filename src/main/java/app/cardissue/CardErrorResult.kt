package app.cardissue

import com.valvaren.model.IssueCardResponse

/**
 * Posted when a card step fails with per-field errors: the status, the field errors (none when
 * the response had none) and the step.
 */
class CardErrorResult(
    val status: String?,
    errorInfo: MutableList<IssueCardResponse.ErrorInfo>?,
    val stepAction: String
) {
    val errorInfoList: MutableList<IssueCardResponse.ErrorInfo> = errorInfo ?: mutableListOf()
}
