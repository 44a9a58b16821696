package app.dashboard.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears the holder job when the holder is still at the given position.
 */
private suspend fun resetHolderTimer(
    holderRef: java.lang.ref.WeakReference<CardDashboardAdapter.CardViewHolder>,
    position: Int
) = withContext(Dispatchers.Main) {
    // The job is cleared only for a holder still bound to this position.
    holderRef.get()?.takeIf { it.adapterPosition == position }?.let { h -> h.setJob(null) }
}
