/*
 * A text view that fetches FontResources.robotoRegular on a separate thread when constructed and
 * sets it as its typeface afterwards.
 */
package com.utilities.fonts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import app.resources.FontResources

class RobotoRegularTV @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatTextView(context, attrs, defStyle)  {
    init {
        init(context)
    }

    // Loads the font on a worker thread and applies it on the main thread.
    private fun init(context: Context) {
        val handler = Handler(Looper.getMainLooper())
        // Each instance starts its own thread, so a layout with many of these views starts that
        // many loads.
        Thread {
            val typeface =
                ResourcesCompat.getFont(context, FontResources.robotoRegular)
            // Posting back keeps the view change on the UI thread; the earlier text renders in the
            // default font meanwhile.
            handler.post {
                this@RobotoRegularTV.typeface = typeface
            }
        }.start()
    }
}
