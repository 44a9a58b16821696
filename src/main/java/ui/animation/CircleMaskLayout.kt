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
        // The bitmap and canvas are rebuilt only when width and height both change. Until then
        // they stay null.
        if (w!=oldw && h!=oldh) {
            bounds = RectF(0f, 0f, w.toFloat(), h.toFloat())
            maskBitmap = Bitmap.createBitmap(bounds!!.width().toInt(), bounds!!.height().toInt(), Bitmap.Config.ARGB_8888)
            maskCanvas = maskBitmap?.let { Canvas(it) }
        }
    }

    /**
     * onSizeChanged must have created the mask first; otherwise the !! calls throw.
     */
    override fun dispatchDraw(canvas: Canvas) {
        // Clear the offscreen bitmap so the previous frame does not show through.
        maskCanvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
        super.dispatchDraw(maskCanvas!!)

        // A new shader and paint are built on every frame from the freshly drawn bitmap.
        val shader: BitmapShader = BitmapShader(maskBitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val paint: Paint = Paint()
        paint.isAntiAlias = true
        paint.shader = shader
        canvas.drawRect(bounds!!.centerX(), bounds!!.centerY(), bounds!!.width() / 2, bounds!!.width() / 2, paint)
    }
}
