/*
 * Writes a bitmap into the app cache as one image file and reports its absolute path, or null on
 * failure, through a callback on the main dispatcher. The input bitmap is recycled in every case,
 * so callers must not use it afterwards.
 */
package com.utilities

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

private suspend fun saveBitmapToFile(
    context: Context,
    bitmap: Bitmap,
    callback: (String?) -> Unit,
) {
    // The extension follows UtilsNew.bitmapHasTransparency on the input bitmap: .png when true,
    // .jpg otherwise.
    val file = File(
        context.cacheDir,
        if (UtilsNew.bitmapHasTransparency(bitmap)) "Image.png" else "Image.jpg"
    )
    try {
        UtilsNew.deleteImageFiles(context)
        val optimizedBitmap = UtilsNew.optimizeBitmapForSaving(bitmap)
        // Quality 90 affects only JPEG output, because Android's PNG compression is lossless and
        // ignores it.
        FileOutputStream(file).use { fileOutputStream ->
            optimizedBitmap.compress(
                if (UtilsNew.bitmapHasTransparency(optimizedBitmap))
                    Bitmap.CompressFormat.PNG
                else
                    Bitmap.CompressFormat.JPEG, 90, fileOutputStream
            )
            fileOutputStream.flush()
        }
        withContext(Dispatchers.Main) {
            callback.invoke(file.absolutePath)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            callback.invoke(null)
        }
        Timber.e("Error saving bitmap: ${e.message}")
    } finally {
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}
