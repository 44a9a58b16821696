package app.dashboard.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets the generated bitmap into the holder when it is still at the given position,
 * then clears the holder job.
 */
private suspend fun applyBitmapAndResetTimer(
    bitmap: android.graphics.Bitmap?,
    holderRef: java.lang.ref.WeakReference<CardDashboardAdapter.CardViewHolder>,
    position: Int
) = withContext(Dispatchers.Main) {
    // A null bitmap leaves the existing barcode images unchanged, but the job is still cleared.
    if (bitmap != null) {
        holderRef.get()?.takeIf { it.adapterPosition == position }?.getBinding()?.apply {
            ivBarcode.setImageBitmap(bitmap)
            ivBarcodeSecondary.setImageBitmap(bitmap)
        }
    }
    // The job is cleared without checking the position
    holderRef.get()?.setJob(null)
}
