/*
 * Turns raw image bytes into a downscaled, upright bitmap, optionally mirrored. The public
 * rotateImageIfRequired decodes bounds first and picks a power-of-two sample size for a 1024 by
 * 1024 target. It then decodes again, rotates using the orientation of the given Uri, and flips
 * front-camera images, all on Dispatchers.Default. The bytes supply the pixels and the Uri
 * supplies the orientation, so both must describe the same image. rotateImage and
 * getMirrorEffectBitmap recycle their input whenever they create a new bitmap.
 */
package com.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class ImageCorrectOrientationCompressBitmap {
    var isFromFrontCamera: Boolean = false

    /**
     * Returns 1 when neither dimension exceeds its limit. For 4000 by 3000 against 1024, the
     * ratios are 3 and 2, so the loop doubles once and returns 2. A 1500 by 1500 image has ratio 1
     * and stays at 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / reqHeight
            val halfWidth = width / reqWidth

            // Smallest power of two not below the smaller ratio
            while (inSampleSize < Math.min(halfHeight, halfWidth)) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Degree 0 hands back the same bitmap. Otherwise the input is recycled once a distinct rotated
     * copy exists, so callers must keep only the result; on failure the input comes back
     * unchanged.
     */
    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        if (degree == 0) return img

        val matrix = Matrix().apply { setRotate(degree.toFloat()) }

        return try {
            Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true).also { rotatedImg ->
                if (rotatedImg != img) img.recycle() // Recycle only if a new bitmap was created
            }
        } catch (e: Exception) {
            Timber.e(e, "Error rotating image.")
            img // Return the original image if rotation fails
        }
    }

    fun getMirrorEffectBitmap(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        // An x-scale of -1 flips the image left to right.
        matrix.preScale(-1f, 1f)

        return try {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also { mirroredBitmap ->
                if (mirroredBitmap != bitmap) bitmap.recycle() // Recycle only if a new bitmap was created
            }
        } catch (e: Exception) {
            Timber.e(e, "Error creating mirror effect on bitmap.")
            bitmap // Return the original image if mirroring fails
        }
    }

    suspend fun rotateImageIfRequired(context: Context, uri: Uri, fileBytes: ByteArray, isFrontCamera: Boolean): Bitmap? = withContext(Dispatchers.Default) {
        try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, this call fills only outWidth and outHeight, which
            // calculateInSampleSize needs before the real decode.
            BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.size, options)

            options.apply {
                inJustDecodeBounds = false
                inSampleSize = calculateInSampleSize(this, 1024, 1024)
            }

            // If this decode returns null, as with bytes that are not an image, the whole call
            // returns null.
            BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.size, options)?.let { decodedImg ->
                val rotatedImg = rotateImageIfRequired(decodedImg, context, uri)
                if (isFrontCamera) getMirrorEffectBitmap(rotatedImg) else rotatedImg
            }
        } catch (e: Exception) {
            Timber.e(e, "Error processing image")
            null
        }
    }

    private fun rotateImageIfRequired(img: Bitmap, context: Context, selectedImage: Uri): Bitmap {
        return try {
            // Content URIs are queried for the MediaStore ORIENTATION column, read as degrees.
            // Other URIs with a path are read for the EXIF orientation tag. Unhandled tags, no
            // row, no path or any exception leave the bitmap unrotated.
            if (selectedImage.scheme == "content") {
                context.contentResolver.query(selectedImage, arrayOf(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        rotateImage(img, cursor.getInt(0))
                    } else {
                        img
                    }
                } ?: img
            } else {
                selectedImage.path?.let { path ->
                    when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90)
                        ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180)
                        ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270)
                        else -> img
                    }
                } ?: img
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to rotate image.")
            img
        }
    }
}
