/*
 * A text view that, once built, loads the FontResources.brittanySignature typeface on a new thread
 * and applies it to itself; @JvmOverloads generates the three View constructor signatures that
 * layout inflation calls.
 */
package com.utilities.fonts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import app.resources.FontResources

class BrittanySignatureTV @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatTextView(context, attrs, defStyle)  {
    init {
        init(context)
    }

    // Loads the font on a worker thread and applies it on the main thread.
    private fun init(context: Context) {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val typeface =
                ResourcesCompat.getFont(context, FontResources.brittanySignature)
            // Typeface assignment is posted to the main looper because views may only be changed
            // on the UI thread; until the post runs, the default font shows.
            handler.post {
                this@BrittanySignatureTV.typeface = typeface
            }
        }.start()
    }
}
