/*
 * Draws a touch ripple behind the layout's own children: a press adds a masked inner circle and a
 * full-size outer layer, and letting go fades both out and removes them. onTouchEvent drives the
 * flow. On ACTION_DOWN it calls setupViews and starts the shared scale and fade animations; on up,
 * cancel, outside or a move past the bounds it calls release. The animation listeners keep the
 * scaling and fading flags current, and release reads them to choose between finishing the grow
 * and fade-in early or fading out at once. The size field must be set by the first layout with a
 * non-zero width before the inner circle gets a real size.
 */
package com.raltaria

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import app.resources.DrawableIds
import app.resources.RippleStyleable
import ui.animation.AnimationListenerAdapter
import ui.animation.CircleMaskLayout
import ui.animation.TrackingAlphaAnimation
import ui.animation.TrackingScaleAnimation

public class CircleRippleLayout
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {
    private var innerView: View? = null

    private var outerView: View? = null

    private var container: ViewGroup? = null

    // Layout width, captured once by the global layout listener. It stays 0 if a press arrives
    // before the first layout, and the inner circle then has no size.
    private var size = 0

    private var margin = 0

    // True only between the scale animation's start and end callbacks; release uses it to decide
    // whether the grow must be finished first.
    private var scaling = false

    private var fading = false

    // Set by the first release in a gesture and cleared on ACTION_DOWN, so an out-of-bounds move
    // followed by ACTION_UP fades the ripple out only once.
    private var released = false

    private var scaleAnimation: TrackingScaleAnimation? = null

    private var fadeAnimation: TrackingAlphaAnimation? = null

    private var innerColor = 0

    private var outerColor = 0

    private var interpolator: Interpolator? = null

    init {
        init(context, attrs)
    }

    // Adding at index 0 puts each view beneath every existing child, so ripples draw behind the
    // layout's content. The margin insets the view on all four sides.
    private fun addWithMargin(view: View?) {
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(margin, margin, margin, margin)

        this@CircleRippleLayout.addView(view, 0, layoutParams)
    }

    // New views are built on every press, so an earlier ripple that is still fading keeps its own
    // views until its listeners remove them. Both views go in at index 0, so outerView ends up
    // below container.
    private fun setupViews() {
        innerView = createRippleView(innerColor)
        outerView = createRippleView(outerColor)

        container = CircleMaskLayout(context)

        (container as CircleMaskLayout).addView(
            innerView,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        addWithMargin(container)
        addWithMargin(outerView)
    }

    // Returns a fresh instance on each call because the inner and outer views each need their own
    // end listener.
    private fun createFadeOutAnimation(): Animation {
        val animation = AlphaAnimation(1f, 0f)
        animation.interpolator = interpolator
        animation.duration = 150
        return animation
    }

    // Attribute values override the defaults, and the TypedArray is recycled once it has been
    // read.
    private fun init(context: Context, attrs: AttributeSet?) {
        interpolator = LinearInterpolator()

        //#409a989b
        outerColor = 0x409A989B
        innerColor = 0x409A989B

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, RippleStyleable.CircleRippleLayout)

            innerColor = a.getColor(RippleStyleable.CircleRippleLayout_innerColor, innerColor)
            outerColor = a.getColor(RippleStyleable.CircleRippleLayout_outerColor, outerColor)
            margin = a.getDimensionPixelSize(RippleStyleable.CircleRippleLayout_margin, 0)

            a.recycle()
        }

        val observer = viewTreeObserver
        // Waits for the first layout with a non-zero width, stores that width as size and then
        // unregisters, so later width changes do not update size.
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @Suppress("DEPRECATION")
            override fun onGlobalLayout() {
                if (this@CircleRippleLayout.width != 0) {
                    val observer = this@CircleRippleLayout.viewTreeObserver
                    observer.removeGlobalOnLayoutListener(this)

                    size = this@CircleRippleLayout.width
                }
            }
        })

        initAnimations()
    }

    private fun initAnimations() {
        // Grows from nothing to three times the circle's layout size, pivoting on its own centre,
        // which is the touch point. It runs for 700 ms after a 300 ms start offset.
        scaleAnimation =
            TrackingScaleAnimation(
                0f, 3f, 0f, 3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )
        scaleAnimation!!.interpolator = interpolator
        scaleAnimation!!.duration = 700
        scaleAnimation!!.startOffset = 300

        scaleAnimation!!.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationStart(animation: Animation) {
                innerView!!.visibility = VISIBLE

                scaling = true
            }

            override fun onAnimationEnd(animation: Animation) {
                scaling = false

                // On a normal finish the touch offset is cleared. When release has cancelled the
                // animation this is skipped, and release's own follow-up does the reset.
                if (!scaleAnimation!!.isCanceled()) {
                    val layoutParams = innerView!!.layoutParams as LayoutParams
                    layoutParams.leftMargin = 0
                    layoutParams.topMargin = 0

                    innerView!!.requestLayout()
                }
            }
        })

        // Fades the outer layer in over 250 ms; fading stays true until it ends.
        fadeAnimation = TrackingAlphaAnimation(0f, 1f)
        fadeAnimation!!.interpolator = interpolator
        fadeAnimation!!.duration = 250

        fadeAnimation!!.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationStart(animation: Animation) {
                outerView!!.visibility = VISIBLE

                fading = true
            }

            override fun onAnimationEnd(animation: Animation) {
                fading = false
            }
        })
    }

    // The rippleCircle background is cast to GradientDrawable so it can be tinted. The view starts
    // invisible, and the animation start callbacks show it.
    private fun createRippleView(color: Int): View {
        val view = View(context)

        view.setBackgroundResource(DrawableIds.rippleCircle)

        val background = view.background as GradientDrawable
        background
            .setColor(color)

        view.visibility = INVISIBLE

        return view
    }

    private fun release() {
        if (released) return

        released = true

        // The fields are copied to locals first, so the listeners remove these exact views even if
        // a new press has already replaced the fields.
        val inner = innerView
        val container = container
        val outer = outerView

        // untilEaten fades the inner circle and then removes its whole container; afterEaten fades
        // the outer layer and then removes it.
        val untilEaten = createFadeOutAnimation()

        untilEaten.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                this@CircleRippleLayout.removeView(container)
            }
        })

        val afterEaten = createFadeOutAnimation()

        afterEaten.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                this@CircleRippleLayout.removeView(outer)
            }
        })

        // If the release comes mid-grow, the circle is not cut off. The scale restarts from three
        // times the value currentScale reports and runs to 3 in 250 ms before the fade-out begins.
        if (scaling) {
            scaleAnimation!!.cancel()
            scaleAnimation!!.reset()

            val startScale = 3 * scaleAnimation!!.currentScale

            val unfinished = ScaleAnimation(
                startScale,
                3f,
                startScale,
                3f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            unfinished.interpolator = interpolator
            unfinished.duration = 250

            unfinished.setAnimationListener(
                object : AnimationListenerAdapter() {
                    override fun onAnimationEnd(animation: Animation) {
                        val layoutParams = inner!!.layoutParams as LayoutParams
                        layoutParams.leftMargin = 0
                        layoutParams.topMargin = 0

                        inner.requestLayout()

                        inner.startAnimation(untilEaten)
                    }
                }
            )

            inner!!.startAnimation(unfinished)

            // Lengthens the outer fade-out from 150 to 250 ms on this path.
            afterEaten.duration = 250

            // If the outer fade-in is still running, it is completed from its reported alpha to 1
            // over 150 ms before fading out, so the layer does not vanish from a partial alpha.
            if (fading) {
                fadeAnimation!!.cancel()
                fadeAnimation!!.reset()

                val alpha = fadeAnimation!!.currentAlpha

                val glitch = AlphaAnimation(alpha, 1f)
                glitch.interpolator = interpolator
                glitch.duration = 150

                glitch.setAnimationListener(
                    object : AnimationListenerAdapter() {
                        override fun onAnimationEnd(animation: Animation) {
                            outer!!.startAnimation(afterEaten)
                        }
                    }
                )

                outer!!.startAnimation(glitch)
            } else {
                outer!!.startAnimation(afterEaten)
            }
        } else {
            // When the circle is not growing, both layers start fading out at once over 150 ms.
            inner!!.startAnimation(untilEaten)

            outer!!.startAnimation(afterEaten)
        }
    }

    @Suppress("ReturnCount")
    public override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only an enabled, clickable layout draws a ripple. Every path still returns
        // super.onTouchEvent, so the frame layout's own click handling runs too.
        if ((isEnabled and isClickable)) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new gesture clears the flag so that its own release can run.
                    released = false

                    setupViews()

                    val inner = innerView

                    val layoutParams = inner!!.layoutParams as LayoutParams
                    layoutParams.width = size
                    layoutParams.height = size
                    // Centres the square circle on the touch point. For example, size 200 and a
                    // touch at (50, 80) give margins of -50 and -20.
                    layoutParams.leftMargin = (event.x - (layoutParams.width / 2)).toInt()
                    layoutParams.topMargin = (event.y - (layoutParams.height / 2)).toInt()

                    innerView!!.requestLayout()

                    innerView!!.startAnimation(scaleAnimation)
                    outerView!!.startAnimation(fadeAnimation)
                }

                MotionEvent.ACTION_UP -> {
                    release()
                }

                MotionEvent.ACTION_MOVE -> {
                    // Leaving the bounds in any direction releases the ripple; moving back inside
                    // does not restart it.
                    if (event.x < 0 || event.y < 0 || event.x > width || event.y > height) {
                        release()
                    }
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                    release()
                }

                else -> {
                    return super.onTouchEvent(event)
                }
            }
        }

        return super.onTouchEvent(event)
    }

    public companion object
}
