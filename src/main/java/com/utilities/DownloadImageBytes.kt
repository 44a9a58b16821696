/*
 * Reads the whole stream behind a URL into memory, returning null and logging on any exception.
 */
package com.utilities

import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.net.URL

fun downloadImageBytes(url: String): ByteArray? = try {
    URL(url).openStream().use { connection ->
        ByteArrayOutputStream().use {
            val buffer = ByteArray(1024)
            var len: Int
            // read returns -1 at end of stream; len holds each chunk's actual byte count.
            while (connection.read(buffer).also { len = it } != -1) {
                it.write(buffer, 0, len)
            }
            it.toByteArray()
        }
    }
} catch (e: Exception) {
    Timber.e(e,"Image download failed")
    null
}
