package com.utilities

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun loadBitmapFromUrl(context: Context, imageUrl: String): Bitmap? {
    try {
        val futureTarget: FutureTarget<Bitmap> = Glide.with(context)
            .asBitmap()
            .load(imageUrl)
            .submit()
        // get() blocks until Glide finishes loading or throws, so the caller's dispatcher must
        // allow blocking.
        val bitmap = try { futureTarget.get() } finally { Glide.with(context).clear(futureTarget) }

        // Hand the bitmap over on the main dispatcher
        return withContext(Dispatchers.Main) {
            bitmap
        }
    } catch (e: Exception) {
        // Handle errors gracefully
        Timber.tag("UtilsNew").e("Error loading image: ${e.message}")
        return withContext(Dispatchers.Main) {
            // The caller gets null when the image could not be loaded.
            null
        }
    }
}
