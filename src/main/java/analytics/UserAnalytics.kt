package analytics

import android.content.Context

/**
 * User milestones reported to analytics.
 */
object UserAnalytics {

    private const val FIRST_LOGIN = "first_login"

    /** Called once, on the first successful sign-in on this device. */
    fun trackFirstLogin(context: Context) {
        AnalyticsTracker.initialize(context)
        AnalyticsTracker.setUserProperty(FIRST_LOGIN, System.currentTimeMillis().toString())
        AnalyticsTracker.logEvent(FIRST_LOGIN, null, null)
    }
}
