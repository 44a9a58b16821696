/*
 * Shows the card binding's floating action button by setting it visible.
 */
package app.dashboard.ui

import android.view.View
import app.databinding.CardDetailsBinding

/**
 * Makes the FAB visible.
 */
private suspend fun showFabVisible(binding: CardDetailsBinding) {
    binding.fab.visibility = View.VISIBLE
}
