package com.utilities

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView

// Custom view that applies a colorful holographic effect to an image within a rounded rectangle.
class HologramImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    // ValueAnimator to control the animation of the shader
    private var valueAnimator: ValueAnimator? = null

    // Paint object for drawing on the canvas
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Matrix for applying transformations to the shader
    private var hologramMatrix = Matrix()

    // Offset values for the shader position
    private var shaderOffsetX = 0f
    /**
     * Both offsets run from 0 up to twice the view size and drive the gradient's translation.
     */
    private var shaderOffsetY = 0f

    // Corner radius for the clipping path
    private val cornerRadius = 60f

    // Path used for clipping the canvas to create a rounded rectangle
    private val path = Path()

    // Array of holographic colors
    private val hologramColors = intArrayOf(
        Color.parseColor("#CCFF0000"), // Red (with alpha 0xCC for transparency)
        Color.parseColor("#CCFF7F00"), // Orange (with alpha 0xCC for transparency)
        Color.parseColor("#CCFFFF00"), // Yellow (with alpha 0xCC for transparency)
        Color.parseColor("#CC00FFFF"), // Cyan (with alpha 0xCC for transparency)
        Color.parseColor("#CC00FF00"), // Green (with alpha 0xCC for transparency)
        Color.parseColor("#CC8A2BE2"), // Violet (with alpha 0xCC for transparency)
        Color.parseColor("#CCFF1493"), // Pink (with alpha 0xCC for transparency)
        Color.parseColor("#CC32CD32")  // Lime (with alpha 0xCC for transparency)
    )


    // Array of positions for the color stops (0.0 to 1.0) for each color in 'hologramColors'
    private val positions = floatArrayOf(0f, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 1f)

    // Shader object to create the holographic effect
    private var hologramShader: Shader = LinearGradient(
        0f, 0f, 1f, 1f, hologramColors, positions, Shader.TileMode.MIRROR
    )

    // Initialize the animator when the view is created
    init {
        // The animation starts at construction; it is cancelled when the view leaves the window
        // and started again when the view is attached.
        startHologramAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (valueAnimator == null) startHologramAnimation()
    }

    override fun onDetachedFromWindow() {
        valueAnimator?.cancel()
        valueAnimator = null
        super.onDetachedFromWindow()
    }

    // Method to start the shader animation
    private fun startHologramAnimation() {
        // Create an animator that transitions from 0f to 2f
        val animator = ValueAnimator.ofFloat(0f, 2f).apply {
            // With the value going from 0 to 2 in 8000 ms, the gradient moves two view sizes per
            // cycle; MIRROR tiling keeps that sweep continuous.
            duration = 8000 // Set animation duration to 8 seconds
            repeatCount = ValueAnimator.INFINITE // Repeat animation indefinitely
            interpolator = LinearInterpolator() // Set interpolator to linear for smooth animation
            addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Float
                // Update shader offsets based on animated value, ensuring it loops smoothly
                shaderOffsetX = (width * animatedValue) % (width * 2)
                // Before layout, width and height are 0, so the modulo is 0 % 0 and yields NaN for
                // a float; offsets become valid once a size exists.
                shaderOffsetY = (height * animatedValue) % (height * 2)
                invalidate() // Redraw the view when animation updates
            }
        }
        animator.start() // Start the animation
        valueAnimator = animator // Store the animator in the class property
    }

    // Method called when the view needs to be drawn
    override fun onDraw(canvas: Canvas) {
        // With no drawable, nothing is drawn at all, not even the base image.
        val drawable = drawable ?: return // Return early if the drawable is null

        // Save the canvas state before clipping
        val saveCount = canvas.save()
        // Clip the canvas using the rounded rectangle path
        canvas.clipPath(path)
        // Draw the original image content first
        super.onDraw(canvas)

        // Reset the matrix transformations
        hologramMatrix.reset()
        // Set the translation (movement) of the shader based on the animation offsets
        hologramMatrix.setTranslate(shaderOffsetX, shaderOffsetY)

        // Apply the current transformation matrix to the shader
        hologramShader.setLocalMatrix(hologramMatrix)
        // Set the paint shader to the holographic shader
        paint.shader = hologramShader
        // Set the transfer mode to blend the paint with the underlying image
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.OVERLAY)

        // Get the bounds of the drawable (the image itself)
        val bounds = drawable.bounds
        // Draw a rectangle filled with the dynamic shader, blended over the image.
        // The transfer mode applied to the paint handles the blending.
        canvas.drawRect(
            bounds.left.toFloat(), bounds.top.toFloat(),
            bounds.right.toFloat(), bounds.bottom.toFloat(), paint // Use the paint with the shader and mode
        )

        // Restore the canvas to its state before clipping
        canvas.restoreToCount(saveCount)
    }

    // Method called when the size of the view changes
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The shader and clip path depend on the view size, so both are rebuilt here; until then
        // the gradient spans only 1×1 pixel and the path is empty.
        super.onSizeChanged(w, h, oldw, oldh)

        // Update the shader with the new width and height of the view
        hologramShader = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(), hologramColors, positions, Shader.TileMode.MIRROR
        )
        // Reset the path and add a new rounded rectangle path for clipping
        path.reset()
        // A 60-pixel radius is applied whatever the view size, so small views are almost fully
        // rounded.
        path.addRoundRect(
            0f, 0f, w.toFloat(), h.toFloat(), cornerRadius, cornerRadius, Path.Direction.CW
        )
    }
}
