/*
 * Turns a string into a black-and-white barcode Bitmap using ZXing writers. encode picks a writer
 * and target size for the format, adds format-specific hints, then renders the resulting matrix.
 * QR matrices go through renderScaledBitmap, and every other format is painted one module per
 * pixel by toBitmap. Any exception, including an unsupported format or an over-long CODE_39 input,
 * is logged and returns a blank 350x80 white bitmap instead of propagating. parseFormat maps
 * format names to BarcodeFormat, and the object keeps no state between calls.
 */
package barcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.aztec.AztecWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.oned.Code39Writer
import com.google.zxing.pdf417.PDF417Writer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import timber.log.Timber

object BarcodeGenerator {
    /**
     * Each matrix cell becomes exactly one pixel at row-major index y*w+x, so the bitmap is the
     * same size as the matrix.
     */
    private fun toBitmap(matrix: BitMatrix): Bitmap {
        val w = matrix.getWidth()
        val h = matrix.getHeight()
        val pixels = IntArray(w * h)

        for (y in 0..<h) {
            for (x in 0..<w) {
                pixels[y * w + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        return bmp
    }

    // Crops the matrix to its enclosing rectangle, stretches it to width x height, then shrinks to 70%
    private fun renderScaledBitmap(matrix: BitMatrix, width: Int, height: Int): Bitmap {
        // enclosingRectangle gives left, top, width and height of the set bits, or null when no
        // bit is set.
        val rect = matrix.enclosingRectangle
        if (rect == null) {
            return createBlankBitmap()
        }

        val left = rect[0]
        val top = rect[1]
        val rectWidth = rect[2]
        val rectHeight = rect[3]

        val pixels = IntArray(width * height)
        for (y in 0..<height) {
            // Nearest-neighbour sampling: with rectHeight 29 and height 350, y=100 maps to
            // 100*29/350 = 8, then top is added.
            val inputY = (y * rectHeight / height) + top
            for (x in 0..<width) {
                val inputX = (x * rectWidth / width) + left
                pixels[y * width + x] = if (isBlackPixel(matrix, inputX, inputY)) Color.BLACK else Color.WHITE
            }
        }

        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        bmp.setPixels(pixels, 0, width, 0, 0, width, height)

        // For the 350x350 QR size this yields a 245x245 bitmap.
        return Bitmap.createScaledBitmap(bmp, (width * 0.7).toInt(), (height * 0.7).toInt(), true)
    }

    /**
     * Shared fallback for an empty matrix and for any failure in encode.
     */
    private fun createBlankBitmap(): Bitmap {
        return Bitmap.createBitmap(350, 80, Bitmap.Config.RGB_565).apply {
            eraseColor(Color.WHITE)
        }
    }

    /**
     * Coordinates outside the matrix count as white rather than being passed to matrix.get.
     */
    private fun isBlackPixel(matrix: BitMatrix, x: Int, y: Int): Boolean {
        return x >= 0 && x < matrix.getWidth() && y >= 0 && y < matrix.getHeight() && matrix.get(x, y)
    }

    /**
     * Matching ignores case, and null or unknown names fall back to QR_CODE.
     */
    fun parseFormat(value: String?): BarcodeFormat = when (value?.lowercase()) {
        "qrcode" -> BarcodeFormat.QR_CODE
        "pdf417" -> BarcodeFormat.PDF_417
        "code128" -> BarcodeFormat.CODE_128
        "aztec" -> BarcodeFormat.AZTEC
        "code39" -> BarcodeFormat.CODE_39
        else -> BarcodeFormat.QR_CODE
    }

    @Suppress("ReturnCount")
    fun encode(data: String, format: BarcodeFormat, errorLevel: ErrorCorrectionLevel?): Bitmap {
        try {
            val writer = when (format) {
                BarcodeFormat.QR_CODE -> QRCodeWriter()
                BarcodeFormat.PDF_417 -> PDF417Writer()
                BarcodeFormat.CODE_128 -> Code128Writer()
                BarcodeFormat.AZTEC -> AztecWriter()
                BarcodeFormat.CODE_39 -> Code39Writer()
                else -> throw IllegalArgumentException("Unsupported format: $format")
            }

            if (format == BarcodeFormat.CODE_39 && data.length > 80) {
                throw IllegalArgumentException("CODE_39 supports max 80 characters. Got ${data.length}.")
            }
            // Code 39 has no lowercase letters, so input is uppercased; the 80-character limit is
            // checked on the original length.
            val effectiveData = if (format == BarcodeFormat.CODE_39) data.uppercase() else data

            val (width, height) = when (format) {
                BarcodeFormat.QR_CODE -> 350 to 350
                // Linear codes widen with the text: 30 characters give 750, and 10 characters hit
                // the 500 floor. Both sides are then capped at 4096, so 200 characters give 4096
                // rather than 5000.
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39 -> maxOf(effectiveData.length * 25, 500) to 175
                else -> 500 to 175
            }.let { (w, h) -> w.coerceAtMost(4096) to h.coerceAtMost(4096) }

            val hints = mutableMapOf<EncodeHintType, Any>()
            // The error correction level is applied only to QR_CODE and is ignored for the other
            // formats.
            if (format == BarcodeFormat.QR_CODE && errorLevel != null) {
                hints[EncodeHintType.ERROR_CORRECTION] = errorLevel
            }
            if (format == BarcodeFormat.PDF_417) {
                hints[EncodeHintType.MARGIN] = 2
            }

            val matrix = writer.encode(effectiveData, format, width, height, hints)

            return if (format == BarcodeFormat.QR_CODE) {
                renderScaledBitmap(matrix, width, height)
            } else {
                toBitmap(matrix)
            }
        } catch (e: Exception) {
            // Both the IllegalArgumentExceptions thrown above and writer failures land here.
            Timber.e(e, "Barcode generation failed for format: $format")
            return createBlankBitmap()
        }
    }
}
