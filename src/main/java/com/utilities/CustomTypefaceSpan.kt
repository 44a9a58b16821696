/*
 * A span that applies a given Typeface both when text is measured and when it is drawn, so
 * measured sizes match what is drawn.
 */
package com.utilities

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(family: String?, private val newType: Typeface) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    companion object {
        /**
         * Set the custom typeface, faking the bold and italic styles it lacks
         */
        private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
            val old = paint.typeface
            val oldStyle = old?.style ?: 0

            // fake holds the style bits the old typeface had but tf lacks. For example, an old
            // BOLD_ITALIC (3) over a plain tf (0) gives 3, so both fake bold and the -0.25 skew
            // are applied.
            val fake = oldStyle and tf.style.inv()
            if (fake and Typeface.BOLD != 0) {
                paint.isFakeBoldText = true
            }

            if (fake and Typeface.ITALIC != 0) {
                paint.textSkewX = -0.25f
            }

            paint.typeface = tf
        }
    }
}
