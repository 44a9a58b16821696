package com.utilities

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun loadBitmapFromUrl(context: Context, imageUrl: String) {
    try {
        val futureTarget: FutureTarget<Bitmap> = Glide.with(context)
            .asBitmap()
            .load(imageUrl)
            .submit()
        // get() blocks until Glide finishes loading or throws, so the caller's dispatcher must
        // allow blocking.
        val bitmap = try { futureTarget.get() } finally { Glide.with(context).clear(futureTarget) }

        // Hand the bitmap over on the main dispatcher
        withContext(Dispatchers.Main) {
            // The bitmap is only the block's result; it is not returned or stored.
            bitmap
        }
    } catch (e: Exception) {
        // Handle errors gracefully
        withContext(Dispatchers.Main) {
            // This null is discarded in the same way; the error is only logged.
            null
        }
        Timber.tag("UtilsNew").e("Error loading image: ${e.message}")
    }
}
