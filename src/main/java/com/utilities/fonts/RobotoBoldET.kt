/*
 * An edit text that starts loading FontResources.robotoBold on a background thread as it is
 * constructed, then sets the result as its own typeface.
 */
package com.utilities.fonts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import app.resources.FontResources

class RobotoBoldET @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatEditText(context, attrs, defStyle)  {
    init {
        init(context)
    }

    // Loads the font on a worker thread and applies it on the main thread.
    private fun init(context: Context) {
        // Handler is bound to the main looper here so the worker thread can hand its result back
        // to the UI thread.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val typeface =
                ResourcesCompat.getFont(context, FontResources.robotoBold)
            // The view is already shown with its default typeface when this runs, so text may
            // visibly change font once the load finishes.
            handler.post {
                this@RobotoBoldET.typeface = typeface
            }
        }.start()
    }
}
