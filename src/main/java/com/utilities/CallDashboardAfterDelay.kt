/*
 * Waits 1.5 seconds when asked to. If the activity is still alive, it clears the pending card
 * action, then opens the dashboard when the stored SUCCESS_DASHBOARD value is non-empty and the
 * WelcomeAddIdCard screen otherwise.
 */
package com.utilities

import androidx.fragment.app.FragmentActivity
import app.prefs.PreferenceStore
import com.quarevex.CardIssueFragment
import com.dorbedex.dorbedex.WelcomeAddIdCard
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 -> Waits (optionally) and then opens the dashboard or
 -> the WelcomeAddIdCard screen
 */
suspend fun callDashboardAfterDelay(activity: FragmentActivity, needsToDelay: Boolean, sharedPreferenceData: PreferenceStore) {
    if (needsToDelay) {
        delay(1500)
    }

    // The check runs after the delay because the activity can finish while the coroutine is
    // suspended.
    if (!activity.isFinishing && !activity.isDestroyed) {
        val isNavigatingToDashboard = sharedPreferenceData.getSecureString(activity, "SUCCESS_DASHBOARD")

        /*GUARDRAIL: Now reset */
        Constants.cardActionEnum = AddCardEnum.NONE

        // Any non-empty stored value leads to the dashboard.
        if (isNavigatingToDashboard.isNotEmpty()) {
            Timber.tag("UtilsNew").d("Call Dashboard")
            Timber.tag("UtilsNew").d(activity.toString())
            UtilsNew.launchDashboard(activity)
        } else {
            Timber.tag(CardIssueFragment.TAG).d("Call WelcomeAddIdCard")
            Utils.openWelcomeIdCardActivity(activity, WelcomeAddIdCard::class.java)
        }
    } else {
        Timber.tag("UtilsNew").d("Activity is finishing or destroyed. Aborting navigation.")
    }
}
