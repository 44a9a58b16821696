@file:JvmName("SampleSize")

package imaging

import android.content.Context
import android.net.Uri
import image.ImageUtils

/**
 * The power-of-two sample size that decodes the picture at uri within the display's size limit
 * (see ImageUtils.calculateInSampleSize); 1 when its bounds cannot be read.
 */
fun calculateInSampleSize(context: Context?, uri: Uri?): Int = ImageUtils.calculateInSampleSize(context, uri)
