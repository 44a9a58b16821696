/*
 * Downloads an image from a URL string and decodes it into a Bitmap. loadBitmap reads the whole
 * response through copy into an in-memory byte buffer, decodes that buffer, and in every outcome
 * hands both streams to closeStream, which logs close failures instead of rethrowing them.
 */
package com.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

class BitmapUtils {

    private fun closeStream(stream: Closeable?) {  //Closes Stream.

        if (stream != null) try {
            stream.close()
        } catch (e: IOException) {
            Utils.printLog("BITMAP", "Could not close stream" + e)
        }

    }

    @Throws(IOException::class)
    private fun copy(`in`: InputStream, out: OutputStream) { // Copies the data from one stream channel to other.

        val b = ByteArray(IO_BUFFER_SIZE)
        var read: Int
        // Each write uses the count that read returned, so a short last chunk is not padded; -1
        // marks end of stream.
        while (`in`.read(b).also { read = it } != -1) {
            out.write(b, 0, read)
        }
    }

    fun loadBitmap(url: String): Bitmap? {
        var `in`: BufferedInputStream? = null
        var out: BufferedOutputStream? = null
        try {
            `in` = BufferedInputStream(URL(url).openStream(), IO_BUFFER_SIZE)

            val dataStream = ByteArrayOutputStream()
            out = BufferedOutputStream(dataStream, IO_BUFFER_SIZE)
            copy(`in`, out)
            out.flush()

            val data = dataStream.toByteArray()
            val bit: Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)

            return bit
        } catch (e: IOException) {
            Utils.printLog("BITMAP", "Could not load Bitmap from: $url")
        } finally {
            closeStream(`in`)
            closeStream(out)
        }
        // Reached only after an IOException was caught, which also covers a malformed URL string.
        return null
    }

    companion object {
        private const val IO_BUFFER_SIZE = 4 * 1024
        private const val TAG = "BITMAP"
    }

}
