/*
 * An AlphaAnimation that stores each frame's interpolated time in currentAlpha before applying it,
 * so callers can read progress. The stored value is that time, not the computed alpha.
 */
package ui.animation

import android.view.animation.AlphaAnimation
import android.view.animation.Transformation

/**
 * AlphaAnimation variation that records the latest interpolated time.
 */
class TrackingAlphaAnimation(fromAlpha: Float, toAlpha: Float): AlphaAnimation(fromAlpha, toAlpha) {
    var currentAlpha: Float = 0f
        private set

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        currentAlpha = interpolatedTime
        super.applyTransformation(interpolatedTime, t)
    }
}
