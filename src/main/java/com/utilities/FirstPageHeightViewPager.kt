/*
 * A ViewPager whose paging gestures can be switched off and whose height follows its first child's
 * natural height. disableScroll sets a flag that both touch handlers read; while it is set they
 * return false without ever reaching ViewPager. IllegalArgumentExceptions from ViewPager's pointer
 * handling are logged and reported as unhandled events.
 */
package com.utilities

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import timber.log.Timber

class FirstPageHeightViewPager : ViewPager {

    private var disable: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun disableScroll(disable: Boolean) {
        this.disable = disable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            !disable && super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "Pointer index out of range in onInterceptTouchEvent")
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            !disable && super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "Pointer index out of range in onTouchEvent")
            false
        }
    }

    /**
     * Measures the pager once normally, then measures child 0 with an unbounded height to learn
     * its natural height h. A nonzero h becomes an EXACTLY spec of h plus 20, so 300 gives 320,
     * and the pager is measured again. Any exception is only logged at debug level.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newHeightMeasureSpec = heightMeasureSpec
        try {
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
            val view = getChildAt(0)
            view.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            // Extra padding
            val extraPadding = 20
            val h = view.measuredHeight
            if (h != 0)
                newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY) + extraPadding
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }
}
