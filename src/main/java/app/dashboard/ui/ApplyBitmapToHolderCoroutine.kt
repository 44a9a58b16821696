package app.dashboard.ui

import databinding.CardDetailsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets the bitmap on both barcode views of the holder when it is still at the given position.
 * Returns the binding if applied, or null for a stale holder.
 */
private suspend fun applyBitmapToHolder(
    holderRef: java.lang.ref.WeakReference<CardDashboardAdapter.CardViewHolder>,
    position: Int,
    bitmap: android.graphics.Bitmap
): CardDetailsBinding? = withContext(Dispatchers.Main) {
    // The holder may already be collected; the weak reference keeps this coroutine from retaining
    // it.
    val holder = holderRef.get() ?: return@withContext null
    // A recycled holder now showing another position must not receive this bitmap.
    if (holder.adapterPosition != position) return@withContext null

    // apply returns the binding, which becomes the result for a live holder.
    holder.getBinding().apply {
        // Both barcode views always show the same bitmap.
        ivBarcode.setImageBitmap(bitmap)
        ivBarcodeSecondary.setImageBitmap(bitmap)
    }
}
