package app.dashboard.ui

import android.graphics.BitmapFactory
import android.widget.ImageView

/**
 * Applies the provided image data (or fallback resource) to the given ImageView.
 * Does nothing when the view's tag no longer matches the expected tag.
 */
internal suspend fun applyLogoToView(
    view: ImageView,
    tag: String,
    bytes: ByteArray?,
    resId: Int
) {
    // The tag acts as a guard: a recycled view now tagged for another card is left untouched.
    if (view.tag != tag) return

    if (bytes != null) {
        // decodeByteArray returns null for undecodable bytes, which clears the image rather than
        // falling back to resId.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        view.setImageBitmap(bitmap)
    } else {
        view.setImageResource(resId)
    }
}
