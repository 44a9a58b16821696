/*
 * Encodes a bitmap into the given file in the requested format at quality 90, replacing whatever
 * the file held.
 */
package com.utilities

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

fun compressToFile(
    imageFile: File,
    optimizedBitmap: Bitmap,
    targetFormat: Bitmap.CompressFormat
) {
    // The use block closes the stream even when compress throws.
    FileOutputStream(imageFile).use { fileOutputStream ->
        optimizedBitmap.compress(targetFormat, 90, fileOutputStream)
        fileOutputStream.flush()
    }
}
