/*
 * Stretches or shortens the scroll animations this Scroller starts by a factor the caller sets,
 * and keeps their distance and interpolator as given.
 */
package com.utilities

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/** A Scroller whose scroll animations last [setScrollDurationFactor] times as long. */
class ScrollerCustomDuration(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

    private var scrollFactor = 1.0

    fun setScrollDurationFactor(scrollFactor: Double) {
        this.scrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // For example, 250 ms at factor 2.0 becomes 500 ms; toInt truncates any fraction.
        super.startScroll(startX, startY, dx, dy, (duration * scrollFactor).toInt())
    }
}
