/*
 * Moves on from registration. If the shared session state is queued, it clears the flag and shows
 * a card template fragment for the first card of the first organisation. Otherwise it starts the
 * dashboard in a fresh task and finishes this activity.
 */
package com.quarevex

import android.content.Intent
import android.os.Bundle
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.SessionState
import com.utilities.UtilsNew

// OpenDashboardStep.kt (Extension function)
suspend fun RegisterEmailFragment.openDashboardStep() {
    val instance = SessionState.getInstance()
    if (instance != null && instance.isQueued()) {
        SessionState.getInstance()?.setQueued(false)
        val cardTemplateFragment = CardTemplateFragment()
        // Needs organisations and its first cards list to be non-empty, since indexing [0] on an
        // empty list throws.
        UtilsNew.setFragment(
            cardTemplateFragment,
            RegisterEmailFragment.tag,
            requireActivity(),
            Bundle(),
            0,
            organisations[0].cards[0].cardName,
            organisations[0].cards[0].termsConditions,
            organisations[0]
        )
    } else {
        val dashboardIntent = Intent(requireActivity(), DashboardNativeActivity::class.java)
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(dashboardIntent)
        // Only this path leaves the screen; the card template above is shown in this activity.
        requireActivity().finish()
    }
}
