package com.utilities

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Saves up to three bitmaps off the main thread; callback always runs on the main thread, with an
 * empty map if anything throws.
 */
fun saveBitmapsToFile(
    context: Context,
    originalBitmap: Bitmap?,
    portraitBitmap: Bitmap?,
    squareBitmap: Bitmap?,
    callback: (Map<String, String>) -> Unit
) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // Old image files are removed first, so a null bitmap leaves no stale file of its type
            // behind.
            UtilsNew.deleteImageFiles(context)
            val bitmapsWithType =
                mutableMapOf<String, String>() // Map of image type to the saved result

            // Save each bitmap that is present and add the result to the map
            originalBitmap?.let {
                bitmapsWithType[ImageType.IMG_ORIGINAL.type] = UtilsNew.saveSingleBitmap(context, it, "IMG_ORIGINAL")
            }

            portraitBitmap?.let {
                bitmapsWithType[ImageType.IMG_CROPPED_3_4.type] = UtilsNew.saveSingleBitmap(context, it, "IMG_CROPPED_3_4")
            }

            squareBitmap?.let {
                bitmapsWithType[ImageType.IMG_CROPPED_1_1.type] = UtilsNew.saveSingleBitmap(context, it, "IMG_CROPPED_1_1")
            }

            // Switch to the main thread to notify the result
            withContext(Dispatchers.Main) {
                // Only types whose bitmap was non-null appear as keys; all three null gives an
                // empty map.
                callback(bitmapsWithType)
            }
        } catch (e: Exception) {
            Timber.e("Error saving bitmaps: ${e.message}")
            withContext(Dispatchers.Main) {
                callback(emptyMap())
            }
        }
    }
}
