package app.dashboard.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears the holder job on the Main dispatcher when the holder is still at the given position.
 */
private suspend fun resetTimer(
    holderRef: java.lang.ref.WeakReference<CardDashboardAdapter.CardViewHolder>,
    position: Int
) = withContext(Dispatchers.Main) {
    // Runs on Main so the job field is only written from the main thread.
    holderRef.get()?.takeIf { it.adapterPosition == position }?.let { h -> h.setJob(null) }
}
