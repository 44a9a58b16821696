/*
 * Runs an endless loop of four translate animations that move a child view around its parent's
 * edges, starting along the top and turning clockwise. animateBorder builds the four segments,
 * links each one to the next through an end listener, and starts the first. The last segment's
 * listener restarts the first, so the loop only stops when animateBorder is called with hide =
 * true. The animating flag is the only shared state, and it keeps repeated calls from starting a
 * second loop.
 */
package ui.animation

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.TranslateAnimation
import timber.log.Timber

/**
 * Given a container (parent View), animates a border (child View)
 * around the outside edges, clockwise from the upper-left.
 * The animation starts at the moment of calling animateBorder and stops when the container needs to be hidden (call with hide = true).
 */
class BorderAnimator {
    /**
     * Set once a loop starts and cleared only on hide. A failed measurement check leaves it false,
     * so a later call can retry.
     */
    private var animating: Boolean = false

    private fun configureAnimation(animation: TranslateAnimation, duration: Long, interpolator: Interpolator) {
        animation.duration = duration
        // Each segment's end point equals the next segment's start point, so position continuity
        // comes from the chain, not from fillAfter.
        animation.fillAfter = false
        animation.interpolator = interpolator
    }

    fun animateBorder(childView: View, parentView: View, duration: Long, hide: Boolean) {
        try {
            if (hide) {
                // Dropping the running segment's listener first keeps clearAnimation from firing
                // its end callback and starting the next side.
                childView.animation?.setAnimationListener(null)
                childView.clearAnimation()
                childView.visibility = View.GONE
                animating = false
                return
            } else if (animating) {
                return
            }

            // Inset by half the child's height so it travels along the parent's edges.
            val inset = childView.height / 2f
            val right = parentView.width - inset
            val bottom = parentView.height - inset

            // These are zero or negative when the parent is not laid out yet or is no wider than
            // half the child's height. For example, child height 20 and parent 200x100 give inset
            // 10, right 190 and bottom 90.
            if (right <= 0f || bottom <= 0f) {
                Timber.e("Parent or child view not measured properly!")
                return
            }

            val easeInterpolator = AccelerateDecelerateInterpolator()

            val topSide: TranslateAnimation = run {
                // The arguments are fromX, toX, fromY, toY, as offsets from the child's layout
                // position. This side moves along y = -inset from x = -inset to right.
                val ta = TranslateAnimation(-inset, right, -inset, -inset)
                configureAnimation(ta, duration, easeInterpolator)
                ta
            }
            val rightSide: TranslateAnimation = run {
                val ta = TranslateAnimation(right, right, -inset, bottom)
                configureAnimation(ta, duration, easeInterpolator)
                ta
            }
            val bottomSide: TranslateAnimation = run {
                val ta = TranslateAnimation(right, -inset, bottom, bottom)
                configureAnimation(ta, duration, easeInterpolator)
                ta
            }
            val leftSide: TranslateAnimation = run {
                val ta = TranslateAnimation(-inset, -inset, bottom, -inset)
                configureAnimation(ta, duration, easeInterpolator)
                ta
            }

            // The left side's listener restarts the top side, which closes the loop.
            topSide.setAnimationListener(RightSideChainListener(childView, rightSide))
            rightSide.setAnimationListener(BottomSideChainListener(childView, bottomSide))
            bottomSide.setAnimationListener(LeftSideChainListener(childView, leftSide))
            leftSide.setAnimationListener(TopSideChainListener(childView, topSide))

            animating = true
            // Visibility is restored here because hide sets the view to GONE.
            childView.visibility = View.VISIBLE
            childView.startAnimation(topSide)
        } catch (e: Exception) {
            Timber.e(e, "Animation error")
        }
    }

    /**
     * Base listener that ignores start and repeat events.
     */
    private abstract class NoOpAnimationListener: Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) = Unit
        override fun onAnimationRepeat(animation: Animation) = Unit
    }

    // Each listener starts the next side when its own side ends.
    private class RightSideChainListener(private val view: View, private val next: TranslateAnimation): NoOpAnimationListener() {
        override fun onAnimationEnd(animation: Animation) {
            view.startAnimation(next)
        }
    }
    private class BottomSideChainListener(private val view: View, private val next: TranslateAnimation): NoOpAnimationListener() {
        override fun onAnimationEnd(animation: Animation) {
            view.startAnimation(next)
        }
    }
    private class LeftSideChainListener(private val view: View, private val next: TranslateAnimation): NoOpAnimationListener() {
        override fun onAnimationEnd(animation: Animation) {
            view.startAnimation(next)
        }
    }
    private class TopSideChainListener(private val view: View, private val next: TranslateAnimation): NoOpAnimationListener() {
        override fun onAnimationEnd(animation: Animation) {
            view.startAnimation(next)
        }
    }
}
