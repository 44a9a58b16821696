package app.dashboard.ui

import android.graphics.Bitmap
import databinding.CardDetailsBinding
import kotlinx.coroutines.withContext

/**
 * Applies the visible title and barcode bitmap to the holder on the Main thread.
 * Returns the binding if applied, or null to indicate stale holder.
 */
private suspend fun applyTitleAndBitmap(
    holderRef: java.lang.ref.WeakReference<CardDashboardAdapter.CardViewHolder>,
    position: Int,
    title: String,
    bitmap: Bitmap
): CardDetailsBinding? = withContext(kotlinx.coroutines.Dispatchers.Main) {
    // Collected or rebound holders yield null and nothing is written.
    val holder = holderRef.get()?.takeIf { it.adapterPosition == position } ?: return@withContext null
    holder.getBinding().apply {
        // Title and both barcode views are set together so they never show different cards.
        tvTitle.text = title
        ivBarcode.setImageBitmap(bitmap)
        ivBarcodeSecondary.setImageBitmap(bitmap)
    }
    holder.getBinding()
}
