/*
 * Shows the moderation request dialog when moderation is required and the first card isn't loaded;
 * otherwise opens the dashboard.
 */
package com.quarevex

import com.utilities.UtilsNew

internal fun DashboardRouteTask(cardFragment: AddCardFieldsFragment) {
    if (cardFragment.isModerationRequired() && !cardFragment.isFirstCardLoaded()) {
        cardFragment.showModerationRequestDialogFor()
    } else {
        UtilsNew.launchDashboard(cardFragment.requireActivity())
    }
}
