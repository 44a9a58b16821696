/*
 * A custom view that records single-finger strokes and shows them as a signature. Each stroke is a
 * StrokePath holding its own Path, and touch events build that Path in place. On every draw, all
 * stored strokes are repainted into an offscreen bitmap, which is then copied to the screen. The
 * bitmap only exists after attachTo has registered a layout listener and the given view has a
 * size; until then nothing appears. An optional listener is told when a stroke starts or the view
 * is cleared, and is given each touch event that the view handles.
 */
package com.torrevel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import timber.log.Timber
import drawing.StrokePath

/**
 * A move shorter than 5 px on both axes is ignored, which keeps tiny jitters out of the path.
 */
private const val TOUCH_TOLERANCE = 5f


class SignatureCanvas(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    companion object {
    }
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private var path: Path? = null
    private val bitmapPaint = Paint(Paint.DITHER_FLAG)
    private var strokeColor = Color.BLACK
    /**
     * This list is the source for every redraw, so clearing it erases the picture on the next
     * frame.
     */
    private val strokes: ArrayList<StrokePath>
    private var actionListener: ActionPerformListener? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var lastX = 0f
    private var lastY = 0f
    private var penColor = Color.BLACK
    private var strokeWidth: Int = 15
    /**
     * Set to false at the first touch-down and back to true only by clearSignature.
     */
    private var empty = true
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        color = penColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        xfermode = null
        alpha = 0xff
    }

    init {
        strokes = ArrayList()
    }

    // Creates the drawing bitmap once the observed view has a size
    private fun initBitmap(view: View, signatureCanvas: SignatureCanvas) {
        // This runs on every global layout pass and swaps in a fresh bitmap each time; nothing is
        // lost because strokes are repainted from the list. A zero width or height is skipped.
        if (view.measuredHeight > 0 && view.measuredWidth > 0) {
            val height = view.measuredHeight
            signatureCanvas.bitmap = Bitmap.createBitmap(view.measuredWidth, height, Bitmap.Config.ARGB_8888)
            signatureCanvas.canvas = Canvas(signatureCanvas.bitmap!!)
            signatureCanvas.strokeColor = Color.BLACK
            signatureCanvas.strokeWidth = 15
        }
    }

    private fun extendPath(x: Float, y: Float) {
        val dx = Math.abs(x - lastX)
        val dy = Math.abs(y - lastY)
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point serves as the control point and the midpoint as the end. For
            // example, with the last point at (10,10) and a touch at (20,10), dx is 10, so the
            // curve ends at (15,10) and (20,10) becomes the next control point.
            path!!.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
            lastX = x
            lastY = y
        }
    }

    private fun startStroke(x: Float, y: Float) {
        path = Path()
        // The same Path object is stored before any points are added, so later moves show up in
        // the stored stroke.
        strokes.add(StrokePath(strokeColor, strokeWidth, path!!))
        path!!.reset()
        path!!.moveTo(x, y)
        lastX = x
        lastY = y
    }

    private fun finishStroke() {
        path!!.lineTo(lastX, lastY)
        // This adds half a pixel, so a tap with no movement still leaves a visible round-capped
        // dot.
        path!!.lineTo(lastX + 0.5f, lastY + 0.5f)
    }

    fun clearSignature() {
        empty = true;
        penColor = Color.BLACK
        strokes.clear();
        invalidate();
        if(actionListener != null) {
            actionListener!!.onReset()
        }
    }

    fun attachTo(view: View) {
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            initBitmap(view, this@SignatureCanvas)
        }
        // The listener goes on this view's tree observer, but it reads its size from the given
        // view.
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun isEmpty() : Boolean {
        return empty
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clean up the layout listener
        layoutListener?.let {
            viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        layoutListener = null
    }

    override fun onDraw(canvas: Canvas) {
        try {
            canvas.save()
            // The offscreen bitmap is wiped and every stroke repainted on each frame, so drawing
            // work grows with the number of strokes.
            this.canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            for (sp in strokes) {
                strokePaint.color = sp.color
                strokePaint.strokeWidth = sp.width.toFloat()
                strokePaint.maskFilter = null // Pen style (no blur)
                this.canvas?.drawPath(sp.path, strokePaint)
            }
            bitmap?.let {
                canvas.drawBitmap(it, 0f, 0f, bitmapPaint)
            }
            canvas.restore()
        } catch (e: Exception) {
            Timber.tag("SIGNATURE_ISSUE").d(e)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Multi-touch events are consumed but otherwise ignored, and the listener does not hear
        // about them.
        if(event.pointerCount > 1) return true
        val x = event.x
        val y = event.y
        val action = event.action
        when(action){
            MotionEvent.ACTION_DOWN -> {
                empty = false
                // onReset fires at the start of every stroke as well as on clearSignature.
                if(actionListener != null) {
                    actionListener!!.onReset()
                }
                startStroke(x, y)
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                extendPath(x, y)
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                finishStroke()
                invalidate()
            }

            MotionEvent.ACTION_SCROLL -> {
                finishStroke()
                invalidate()
            }
        }
        if(actionListener != null) {
            actionListener!!.onTouched(event)
        }
        // Returning true for every event keeps move and up events coming after a down.
        return true
    }

    interface ActionPerformListener{
        fun onTouched(event: MotionEvent)
        fun onReset()
    }

    fun setOnActionPerformListener(onActionPerformListener: ActionPerformListener){
        this.actionListener = onActionPerformListener
    }
}
