package ui.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.widget.FrameLayout

/**
 * FrameLayout that draws its children into an offscreen bitmap and paints that bitmap through a shader.
 */
class CircleMaskLayout(context: Context?) : FrameLayout(context!!) {

    private var maskBitmap: Bitmap? = null
    private var maskCanvas: Canvas? = null
    private var bounds: RectF? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The bitmap and canvas are rebuilt whenever the width or height changes to a non-empty size.
        // Until then they stay null.
        if ((w!=oldw || h!=oldh) && w > 0 && h > 0) {
            bounds = RectF(0f, 0f, w.toFloat(), h.toFloat())
            maskBitmap = Bitmap.createBitmap(bounds!!.width().toInt(), bounds!!.height().toInt(), Bitmap.Config.ARGB_8888)
            maskCanvas = maskBitmap?.let { Canvas(it) }
        }
    }

    /**
     * Nothing is drawn until onSizeChanged has created the mask.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (maskCanvas == null) return
        // Clear the offscreen bitmap so the previous frame does not show through.
        maskCanvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
        super.dispatchDraw(maskCanvas!!)

        // A new shader and paint are built on every frame from the freshly drawn bitmap.
        val shader: BitmapShader = BitmapShader(maskBitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val paint: Paint = Paint()
        paint.isAntiAlias = true
        paint.shader = shader
        canvas.drawCircle(bounds!!.centerX(), bounds!!.centerY(), bounds!!.width() / 2, paint)
    }
}
