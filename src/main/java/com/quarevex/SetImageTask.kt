package com.quarevex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView

internal fun SetImageTask(imageBytes: ByteArray?, target: ImageView, fallbackResId: Int) {
    if (imageBytes != null) {
        // decodeByteArray returns null for undecodable bytes, and this non-null Bitmap declaration
        // then throws.
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        target.setImageBitmap(bitmap)
    } else {
        // Null bytes show the fallback resource instead.
        target.setImageResource(fallbackResId)
    }
}
