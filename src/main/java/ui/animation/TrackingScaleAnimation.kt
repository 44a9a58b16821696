/*
 * A ScaleAnimation that exposes progress and cancellation. Each frame's interpolated time goes
 * into currentScale, and cancel marks the animation as canceled. setStartTime clears that mark, so
 * a restarted animation reads as not canceled.
 */
package ui.animation

import android.view.animation.ScaleAnimation
import android.view.animation.Transformation

/**
 * ScaleAnimation variation that records the latest interpolated time and whether it was canceled.
 */
class TrackingScaleAnimation(
        fromX: Float, toX: Float, fromY: Float, toY: Float,
        pivotXType: Int, pivotXValue: Float, pivotYType: Int, pivotYValue: Float
) : ScaleAnimation(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue) {
    var currentScale: Float = 0f
        private set
    private var canceled: Boolean = false

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        currentScale = interpolatedTime
        super.applyTransformation(interpolatedTime, t)
    }

    override fun cancel() {
        canceled = true
        super.cancel()
    }

    fun isCanceled(): Boolean {
        return canceled
    }

    override fun setStartTime(startTimeMillis: Long) {
        // Animation.start() goes through setStartTime, so restarting clears the canceled flag.
        canceled = false
        super.setStartTime(startTimeMillis)
    }
}
