/*
 * A View that draws a picture read from a content Uri under a fixed crop frame and dims everything
 * outside the frame. The setters return the view for chaining. Most of them clear imageFitted, so
 * the next draw or output read recomputes the frame with updateFrame and refits the picture with
 * fitImage. Drags and pinches change imageMatrix directly, and keepFrameCovered runs after each
 * one to push the picture back over the frame. output maps the frame back through the inverse
 * matrix into bitmap pixels and copies that region.
 */
package com.cropview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import timber.log.Timber
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows a picture under a fixed crop frame of a chosen aspect ratio. The user drags and pinches
 * the picture; [output] is the part of the picture inside the frame.
 */
class CropView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Kept so setCropContext can load the picture later if nothing has been loaded yet.
     */
    private var imageUri: Uri? = null
    private var cropContext: Context? = null
    private var bitmap: Bitmap? = null

    /**
     * setAspectRatio accepts only positive values, so updateFrame never divides by zero.
     */
    private var aspectX = 1
    private var aspectY = 1

    /** Space left around the frame, as a part of the smaller view side. */
    private var framePadding = 0f
    /**
     * Pixel shifts added after centring. They are not clamped, so a large offset can push the
     * frame partly off the view.
     */
    private var frameOffsetX = 0f
    private var frameOffsetY = 0f
    private var showGuidelines = false

    private val frame = RectF()
    private val imageMatrix = Matrix()
    /**
     * Cleared whenever the picture, frame or view size changes. While it is false, onDraw and
     * output call fitImage, which discards any pan or zoom.
     */
    private var imageFitted = false

    private val dimPaint = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(170, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Zooms around the pinch focus, then keepFrameCovered undoes any zoom-out that would
            // uncover the frame.
            imageMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            keepFrameCovered()
            invalidate()
            return true
        }
    })

    /** Loads the picture to crop; a picture that cannot be read leaves the view empty. */
    fun setImageUri(uri: Uri): CropView {
        imageUri = uri
        // Reads synchronously on the calling thread, through the crop context when one was set.
        loadBitmap(cropContext ?: context)
        return this
    }

    fun setAspectRatio(x: Int, y: Int): CropView {
        if (x > 0 && y > 0) {
            aspectX = x
            aspectY = y
            imageFitted = false
            updateFrame()
            invalidate()
        }
        return this
    }

    /** The context whose content resolver reads the picture; the view's own one by default. */
    fun setCropContext(context: Context): CropView {
        cropContext = context
        // Reloads only when no picture is held, so a picture already read is not read again.
        if (bitmap == null && imageUri != null) loadBitmap(context)
        return this
    }

    /**
     * Places the frame: padding is the space around it as a part of the smaller view side, the
     * offsets move it in pixels, and showGuidelines draws the rule-of-thirds lines.
     */
    fun setFrame(padding: Float, offsetX: Float, offsetY: Float, showGuidelines: Boolean): CropView {
        framePadding = padding
        frameOffsetX = offsetX
        frameOffsetY = offsetY
        this.showGuidelines = showGuidelines
        imageFitted = false
        updateFrame()
        invalidate()
        return this
    }

    /** The part of the picture inside the frame, or null when no picture is loaded. */
    val output: Bitmap?
        get() {
            val source = bitmap ?: return null
            // Before the view has a size, the frame stays empty and fitImage returns early, so the
            // empty area below yields null.
            if (frame.isEmpty) updateFrame()
            if (!imageFitted) fitImage()
            val inverse = Matrix()
            // Inversion fails only for a singular matrix, such as one with zero scale.
            if (!imageMatrix.invert(inverse)) return null
            val area = RectF(frame)
            inverse.mapRect(area)
            // Example: frame (100, 300, 900, 1100) with matrix scale 2 and translate (−200, 100).
            // The inverse gives left (100 + 200) / 2 = 150, right 550, top (300 − 100) / 2 = 100,
            // bottom 500, so the crop is 400 × 400 at (150, 100). Clamping keeps the area inside
            // the bitmap.
            val left = max(0, area.left.roundToInt())
            val top = max(0, area.top.roundToInt())
            val right = min(source.width, area.right.roundToInt())
            val bottom = min(source.height, area.bottom.roundToInt())
            if (right <= left || bottom <= top) return null
            return Bitmap.createBitmap(source, left, top, right - left, bottom - top)
        }

    private fun loadBitmap(loadContext: Context) {
        val uri = imageUri ?: return
        // A null stream, an undecodable picture or a thrown exception all leave bitmap null, and
        // touches are then ignored.
        bitmap = try {
            loadContext.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Timber.e(e, "Unable to load the image to crop")
            null
        }
        imageFitted = false
        invalidate()
    }

    private fun updateFrame() {
        // Both sizes are 0 before the first layout. The frame stays empty until onSizeChanged
        // calls this again.
        if (width == 0 || height == 0) return
        // Example: view 1080 × 1920, padding 0.1, ratio 3:4. The padding is 108 and the space is
        // 864 × 1704. The height is 864 × 4 / 3 = 1152, which fits, so the frame is 864 × 1152 at
        // left 108 and top (1920 − 1152) / 2 = 384.
        val padding = min(width, height) * framePadding
        val availableWidth = width - 2 * padding
        val availableHeight = height - 2 * padding
        var frameWidth = availableWidth
        var frameHeight = frameWidth * aspectY / aspectX
        // Width comes first; if the frame would then be too tall, the height limit wins and the
        // width follows from it.
        if (frameHeight > availableHeight) {
            frameHeight = availableHeight
            frameWidth = frameHeight * aspectX / aspectY
        }
        val left = (width - frameWidth) / 2 + frameOffsetX
        val top = (height - frameHeight) / 2 + frameOffsetY
        frame.set(left, top, left + frameWidth, top + frameHeight)
    }

    /** Scales the picture so it covers the frame and centres it on the frame. */
    private fun fitImage() {
        val source = bitmap ?: return
        if (frame.isEmpty) return
        // The larger factor makes both sides cover the frame. For a 4000 × 3000 picture in an 864
        // × 1152 frame, 0.216 versus 0.384 picks 0.384, so the picture becomes 1536 × 1152 and
        // overflows sideways, centred.
        val scale = max(frame.width() / source.width, frame.height() / source.height)
        imageMatrix.reset()
        imageMatrix.postScale(scale, scale)
        imageMatrix.postTranslate(
            frame.centerX() - source.width * scale / 2,
            frame.centerY() - source.height * scale / 2
        )
        imageFitted = true
    }

    /** Moves and scales the picture back so the frame never shows anything outside it. */
    private fun keepFrameCovered() {
        val source = bitmap ?: return
        val bounds = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        imageMatrix.mapRect(bounds)
        // After a zoom-out that left the picture smaller than the frame, it is scaled up about the
        // frame centre, and the bounds are mapped again so the shift below uses the new size.
        if (bounds.width() < frame.width() || bounds.height() < frame.height()) {
            val scale = max(frame.width() / bounds.width(), frame.height() / bounds.height())
            imageMatrix.postScale(scale, scale, frame.centerX(), frame.centerY())
            bounds.set(0f, 0f, source.width.toFloat(), source.height.toFloat())
            imageMatrix.mapRect(bounds)
        }
        var dx = 0f
        var dy = 0f
        // Each gap between the picture edge and the frame edge is closed. Once the picture covers
        // the frame, at most one side per axis can show a gap.
        if (bounds.left > frame.left) dx = frame.left - bounds.left
        if (bounds.right < frame.right) dx = frame.right - bounds.right
        if (bounds.top > frame.top) dy = frame.top - bounds.top
        if (bounds.bottom < frame.bottom) dy = frame.bottom - bounds.bottom
        imageMatrix.postTranslate(dx, dy)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The frame follows the new size, and refitting resets any pan or zoom on the next draw.
        updateFrame()
        imageFitted = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (frame.isEmpty) updateFrame()
        if (!imageFitted) fitImage()
        bitmap?.let { canvas.drawBitmap(it, imageMatrix, bitmapPaint) }
        // Without a frame, only the picture is drawn, with no dimming or border.
        if (frame.isEmpty) return

        // An even-odd fill of the view rectangle plus the frame rectangle leaves the frame as a
        // hole, so only the outside is dimmed.
        val outside = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CW)
        }
        canvas.drawPath(outside, dimPaint)
        canvas.drawRect(frame, framePaint)
        if (showGuidelines) {
            // Draws lines at one third and two thirds of the frame, across both axes.
            for (i in 1..2) {
                val x = frame.left + frame.width() * i / 3
                val y = frame.top + frame.height() * i / 3
                canvas.drawLine(x, frame.top, x, frame.bottom, guidePaint)
                canvas.drawLine(frame.left, y, frame.right, y, guidePaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false when no picture is loaded lets the touch reach the parent views.
        if (bitmap == null) return false
        // Every event goes to the detector first, so isInProgress reflects the current pinch
        // before the pan is handled.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                    imageMatrix.postTranslate(event.x - lastX, event.y - lastY)
                    keepFrameCovered()
                    invalidate()
                }
                // Updated even when no pan happened, so the first drag after a pinch does not
                // jump.
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When a finger lifts, tracking moves to one of the fingers still down so the next
                // move starts from its position.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
