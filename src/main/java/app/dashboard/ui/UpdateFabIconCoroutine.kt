package app.dashboard.ui

import android.view.View
import androidx.core.content.ContextCompat
import app.databinding.CardDetailsBinding
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Makes the FAB visible and sets its icon according to the given state.
 */
private suspend fun updateFabIcon(b: CardDetailsBinding, active: Boolean): FloatingActionButton {
    val expandFab = b.fab
    expandFab.visibility = View.VISIBLE
    // The icon follows the active flag, so the same FAB reflects either state without being
    // recreated.
    val iconRes = if (active) app.resources.DrawableIds.icFabActive else app.resources.DrawableIds.icFabInactive
    expandFab.setImageDrawable(ContextCompat.getDrawable(expandFab.context, iconRes))
    return expandFab
}
