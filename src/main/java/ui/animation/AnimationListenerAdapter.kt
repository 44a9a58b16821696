package ui.animation

import android.view.animation.Animation

/**
 * Adapter for AnimationListener callbacks we don't need.
 *
 * Subclasses must implement onAnimationEnd.
 */
abstract class AnimationListenerAdapter : Animation.AnimationListener {
    /**
     * Start and repeat events are ignored, so only onAnimationEnd is left to implement.
     */
    override fun onAnimationStart(animation: Animation) = Unit
    override fun onAnimationRepeat(animation: Animation) = Unit
}
