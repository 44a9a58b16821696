/*
 * Fills this view with a SurfaceView and starts a camera source on it once two things hold: a
 * start was requested and the surface exists. start stores the source and sets startRequested.
 * surfaceCreated and onLayout both retry startIfReady, so whichever happens last starts the
 * camera. Clearing the flag after a start keeps later layouts from starting the camera again. stop
 * and release act on the stored source, and release also drops it.
 */
package com.scanner.camera

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import camera.CameraSource
import timber.log.Timber
import java.io.IOException

/**
 * Shows the preview of a camera source. The source starts as soon as both start() was called and
 * the preview surface exists.
 */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private val surfaceView = SurfaceView(context)
    /**
     * Set and cleared by the surface callback; while the surface is destroyed, a requested start
     * waits.
     */
    private var surfaceAvailable = false
    private var startRequested = false
    private var cameraSource: CameraSource? = null
    private var overlay: GraphicOverlay? = null
    private var flashOn = false

    init {
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView)
    }

    @Throws(IOException::class)
    fun start(cameraSource: CameraSource?, overlay: GraphicOverlay?, flashOn: Boolean) {
        if (cameraSource == null) {
            // Stops the previous source before the stored one is replaced with null.
            stop()
        }
        this.cameraSource = cameraSource
        this.overlay = overlay
        this.flashOn = flashOn
        if (cameraSource != null) {
            startRequested = true
            startIfReady()
        }
    }

    fun stop() {
        cameraSource?.stop()
    }

    fun release() {
        cameraSource?.release()
        cameraSource = null
    }

    @Throws(IOException::class)
    private fun startIfReady() {
        if (startRequested && surfaceAvailable) {
            cameraSource?.start(surfaceView.holder, flashOn)
            // The flag is cleared only after start returns, so an IOException leaves the request
            // pending for the next surface creation or layout.
            startRequested = false
        }
    }

    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surfaceAvailable = true
            try {
                startIfReady()
            } catch (e: IOException) {
                Timber.e(e, "Could not start camera source.")
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            surfaceAvailable = false
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            // Every child, including the surface view, is given this view's full width and height.
            getChildAt(i).layout(0, 0, right - left, bottom - top)
        }
        try {
            startIfReady()
        } catch (e: IOException) {
            Timber.e(e, "Could not start camera source.")
        }
    }
}
