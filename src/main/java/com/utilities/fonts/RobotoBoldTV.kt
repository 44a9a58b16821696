/*
 * A text view that starts loading FontResources.robotoBold on a new thread during construction and
 * applies it to itself once loaded, so the inflating thread never waits for the font.
 */
package com.utilities.fonts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import app.resources.FontResources

class RobotoBoldTV @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatTextView(context, attrs, defStyle)  {
    init {
        init(context)
    }

    // Loads the font on a worker thread and applies it on the main thread.
    private fun init(context: Context) {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val typeface =
                ResourcesCompat.getFont(context, FontResources.robotoBold)
            // The font reaches the view only through this main-thread post, since setting a view
            // property from the worker thread is not allowed.
            handler.post {
                this@RobotoBoldTV.typeface = typeface
            }
        }.start()
    }
}
