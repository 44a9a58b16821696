package com.scanner.camera

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The view laid over the camera preview of the scanner screen.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs)
