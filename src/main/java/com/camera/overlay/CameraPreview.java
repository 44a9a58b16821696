/*
 * A SurfaceView that shows a Camera's preview and passes its surface lifecycle to a
 * CameraUtils.SurfaceEventListener. When the surface is created, the current camera is attached to
 * the holder. Each surface change then asks the listener to resize and start the preview, and
 * destruction asks it to stop and then tear down. The aspectRatio field shapes both onMeasure and
 * layoutPreview, and a ratio of zero or less leaves the sizes unchanged.
 */
package com.camera.overlay;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import timber.log.Timber;

/**
 * The surface the overlay camera previews on. It keeps the given width/height aspect ratio when
 * measured and reports its surface events to CameraUtils.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * May be replaced or cleared at any time. surfaceCreated skips setPreviewDisplay while it is
     * null but still notifies the listener.
     */
    private Camera camera;
    private final CameraUtils.SurfaceEventListener listener;
    private double aspectRatio;

    public CameraPreview(Context context, Camera camera, CameraUtils.SurfaceEventListener listener, double aspectRatio) {
        super(context);
        this.camera = camera;
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void clearCamera() {
        this.camera = null;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    /**
     * Sizes the preview to the given surface size, narrowed to the aspect ratio.
     */
    public void layoutPreview(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int previewWidth = width;
        int previewHeight = height;
        if (aspectRatio > 0) {
            // Example: width 1080, height 1920, ratio 0.75. 1920 × 0.75 = 1440 is not below 1080,
            // so the height becomes 1080 / 0.75 = 1440, giving a 1080 × 1440 buffer.
            if (height * aspectRatio < width) {
                previewWidth = (int) (height * aspectRatio);
            } else {
                previewHeight = (int) (width / aspectRatio);
            }
        }
        getHolder().setFixedSize(previewWidth, previewHeight);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio > 0 && width > 0 && height > 0) {
            // The preview is taller than wide in portrait, so the long side follows the ratio.
            if (height > width) {
                // Example: width 1080, height 1920, ratio 1.333 gives a height of 1440. In
                // landscape, 1920 × 1080 gives a width of 1440 instead.
                height = (int) (width * aspectRatio);
            } else {
                width = (int) (height * aspectRatio);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Timber.d(e);
        }
        // Runs even when the camera was null or setPreviewDisplay threw, so the listener always
        // hears of the new surface.
        listener.onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        listener.onSurfaceChanged(width, height);
        listener.onStartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stop is reported before the surface destruction, so the listener can end the
        // preview before teardown.
        listener.onStopPreview();
        listener.onSurfaceDestroyed();
    }
}
