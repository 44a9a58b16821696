package com.quarevex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView

internal fun SetImageTask(imageBytes: ByteArray?, target: ImageView, fallbackResId: Int) {
    if (imageBytes != null) {
        // decodeByteArray returns null for undecodable bytes, which then show the fallback
        // resource.
        val bitmap: Bitmap? = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        if (bitmap != null) target.setImageBitmap(bitmap) else target.setImageResource(fallbackResId)
    } else {
        // Null bytes show the fallback resource instead.
        target.setImageResource(fallbackResId)
    }
}
