/*
 * Opens a blocking connection to the URL and decodes the response into a Bitmap, which is null if
 * the data is not decodable. The stream and any HTTP connection are closed after decoding, even if
 * decoding throws.
 */
package com.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

fun decodeImageUrl(imageUrl: String): Bitmap? {
    // Fetch the bitmap from the URL
    val url = URL(imageUrl)
    val connection = url.openConnection()
    val input = connection.getInputStream()
    return try {
        input.use { BitmapFactory.decodeStream(it) }
    } finally {
        (connection as? HttpURLConnection)?.disconnect()
    }
}
