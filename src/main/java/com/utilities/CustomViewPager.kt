/*
 * A ViewPager that swaps in a ScrollerCustomDuration through reflection, so the page scroll
 * duration can be scaled. It takes horizontal drags for itself and hands vertical ones back to its
 * parent. The touch overrides wrap the base calls in try/catch, log failures with Timber and
 * report the event as unhandled instead of throwing. initialX and initialY, recorded on
 * ACTION_DOWN, are the point that later moves are measured against.
 */
package com.utilities

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager
import timber.log.Timber
import kotlin.math.abs

/**
 * A custom ViewPager implementation with extended features including:
 * - Customizable scroll duration
 * - Improved touch handling
 * - Nested scrolling support
 * - Error handling and logging
 */
class CustomViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Set only when the reflection succeeds; while it is null, setScrollDurationFactor does
     * nothing.
     */
    private var mScroller: ScrollerCustomDuration? = null
    private var initialX: Float = 0f
    private var initialY: Float = 0f
    /**
     * Set on the first ACTION_DOWN and not cleared afterwards, so later downs skip the request
     * here; dispatchTouchEvent makes the same request on every event anyway.
     */
    private var parentInterceptFlag = false
    /**
     * A fixed 2 pixels, compared against movement from the down point.
     */
    private val touchSlop: Int = 2

    init {
        initializeCustomScroller()
    }

    private fun initializeCustomScroller() {
        if (mScroller == null) {
            try {
                val viewPager = ViewPager::class.java
                // ViewPager's private fields mScroller and sInterpolator are read by name;
                // sInterpolator is static, hence the null receiver below. If either step fails,
                // the exception is logged and the default scroller stays.
                val scroller = viewPager.getDeclaredField("mScroller").apply { isAccessible = true }
                val interpolatorField = viewPager.getDeclaredField("sInterpolator").apply { isAccessible = true }

                val interpolator = interpolatorField.get(null) as Interpolator
                ScrollerCustomDuration(context, interpolator).also {
                    mScroller = it
                    scroller.set(this, it)
                }
            } catch (e: Exception) {
                Timber.tag("CustomViewPager").e(e, "Error initializing scroller: ${e.message}")
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return try {
            // Request parent to not intercept touch events
            parent.requestDisallowInterceptTouchEvent(true)
            super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            Timber.tag("CustomViewPager").e(e, "Error dispatching touch event: ${e.message}")
            false
        }
    }

    override fun fakeDragBy(xOffset: Float) {
        try {
            super.fakeDragBy(xOffset)
        } catch (e: IllegalStateException) {
            Timber.tag("CustomViewPager").e(e, "Error in fake drag: ${e.message}")
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        try {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = event.x
                    initialY = event.y
                    if (!parentInterceptFlag) {
                        parent.requestDisallowInterceptTouchEvent(true)
                        parentInterceptFlag = true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val xDiff = abs(event.x - initialX)
                    val yDiff = abs(event.y - initialY)

                    // A move of 5 px across and 8 px down lets the parent intercept again and the
                    // pager declines. A move of 6 across and 1 down returns true and the pager
                    // takes the gesture. Moves within 2 px on both axes fall through to the base
                    // class.
                    when {
                        // Vertical scroll - let parent handle it
                        yDiff > xDiff && yDiff > touchSlop -> {
                            parent.requestDisallowInterceptTouchEvent(false)
                            return false
                        }
                        // Horizontal scroll - handle ourselves
                        xDiff > touchSlop -> {
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag("CustomViewPager").e(e, "Error intercepting touch event: ${e.message}")
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(event)
        } catch (e: Exception) {
            Timber.tag("CustomViewPager").e(e, "Error in touch event: ${e.message}")
            false
        }
    }

    /**
     * Sets the duration for scrolling animations
     * @param scrollFactor Duration scale factor (0.1 to 3.0)
     */
    fun setScrollDurationFactor(scrollFactor: Double) {
        // Factors outside 0.1 to 3.0 are ignored, leaving the previous one in effect.
        if (scrollFactor in 0.1..3.0) {
            mScroller?.setScrollDurationFactor(scrollFactor)
        }
    }
}
