package app.dashboard.ui

import android.view.View
import databinding.CardDetailsBinding
import app.resources.DrawableIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resets the holder backgrounds to the default drawable and hides the overlay view.
 * Returns the binding if applied, or null for a stale holder.
 */
private suspend fun clearHolderBackground(
    holderRef: java.lang.ref.WeakReference<CardDashboardAdapter.CardViewHolder>,
    position: Int
): CardDetailsBinding? = withContext(Dispatchers.Main) {
    // Null means the holder was collected, so nothing is reset.
    val holder = holderRef.get() ?: return@withContext null
    // Stale holders are skipped so a different card's background is not wiped.
    if (holder.adapterPosition != position) return@withContext null

    holder.getBinding().apply {
        backgroundView.setBackgroundResource(DrawableIds.bgDefault)
        backgroundViewSecondary.setBackgroundResource(DrawableIds.bgDefault)
        // Clearing the background as well as hiding the overlay releases the drawable.
        overlayView.background = null
        overlayView.visibility = View.GONE
    }
}
