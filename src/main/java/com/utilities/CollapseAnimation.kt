package com.utilities

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 CollapseAnimation is an animation that collapses a given view by gradually reducing its height.
 It adjusts the height using interpolated time and hides the view when the animation is complete.
 */
class CollapseAnimation(private val view: View, private val initialHeight: Int) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // At the final frame the view is hidden instead of being set to zero height.
        if (interpolatedTime == 1f) {
            view.visibility = View.GONE
        } else {
            val layoutParams = view.layoutParams
            // Height shrinks linearly with interpolated time, e.g. 200 px at 0.25 gives 200 - 50 =
            // 150 px.
            layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
            view.requestLayout()
        }
    }

    /**
     * Returning true tells the framework the view's bounds change during the animation.
     */
    override fun willChangeBounds(): Boolean {
        return true
    }
}
