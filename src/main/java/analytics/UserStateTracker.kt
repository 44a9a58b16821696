package analytics

import android.content.Context

/**
 * Keeps the signed-in state as a user property of the analytics events.
 */
object UserStateTracker {

    fun onUserLoggedIn(context: Context) {
        AnalyticsTracker.initialize(context)
        AnalyticsTracker.setUserProperty("logged_in", "true")
    }

    fun onUserNotLoggedIn(context: Context) {
        AnalyticsTracker.initialize(context)
        AnalyticsTracker.setUserProperty("logged_in", "false")
    }
}
