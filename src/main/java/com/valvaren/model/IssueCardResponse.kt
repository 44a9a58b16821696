package com.valvaren.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.telsanor.model.submodel.Card
import com.telsanor.model.submodel.SsoSettings

/**
 * Response of the card issue/update calls: status (with error code/message or per-field errors
 * when it failed), the card, its institute, SSO settings and the workflow steps still to do.
 */
data class IssueCardResponse(
    @SerializedName("status")
    @Expose
    val status: String? = null,

    @SerializedName("error-code")
    @Expose
    val errorCode: String? = null,

    @SerializedName("error-message")
    @Expose
    val errorMessage: String? = null,

    @SerializedName("error-info")
    @Expose
    val errorInfo: MutableList<ErrorInfo>? = null,

    @SerializedName("card")
    @Expose
    val card: Card = Card(),

    @SerializedName("institute-id")
    @Expose
    val instituteId: String? = null,

    @SerializedName("sso-settings")
    @Expose
    val ssoSettings: SsoSettings? = null,

    @SerializedName("workflow-steps")
    @Expose
    val workflowSteps: List<String>? = null,

    @SerializedName("next-step-action")
    @Expose
    val nextStepAction: String? = null
) {
    /**
     * One field error: the field's key, the error code and the message to show under the field.
     */
    data class ErrorInfo(
        @SerializedName("field-key")
        @Expose
        val fieldKey: String? = null,

        @SerializedName("error-code")
        @Expose
        val errorCode: String? = null,

        @SerializedName("error-message")
        @Expose
        val errorMessage: String? = null
    )
}
