package analytics

/**
 * Reports the outcome of the e-mail verification flows (status and cause in the params).
 */
object FirebaseEventRegister {

    const val EVENT_REGISTER = AnalyticsTracker.EVENT_REGISTER
    const val EVENT_LOGIN = AnalyticsTracker.LOGIN
    const val EVENT_UNLINK_DEVICE = AnalyticsTracker.EVENT_TYPE_UNLINK
    const val EVENT_RESEND_CODE = "resend_code"

    fun registerEvent(event: String, params: Map<out String?, Any?>) {
        AnalyticsTracker.logEvent(event, params)
    }
}
