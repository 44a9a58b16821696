/*
 * Drives an android.hardware.Camera for an overlay capture screen. startCamera opens the camera
 * given by the static cameraId, builds a CameraPreview inside the container and enables an
 * orientation listener; release undoes those steps. The preview's SurfaceEventListener calls
 * startPreview and stopPreview, and the previewing flag keeps those calls and takePicture from
 * running in the wrong state. Flash mode and display orientation are kept in fields and reapplied
 * by applyPreviewSettings whenever a camera is opened, including by switchCamera. Captured JPEG
 * bytes are decoded, compressed, mirrored for the front camera and handed to the CameraHost, which
 * also receives flash and camera-availability events.
 */
package com.camera.overlay;

import app.resources.StringIds;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorbedex.dorbedex.Id123Application;
import com.utilities.ImageCorrectOrientationCompressBitmap;
import com.utilities.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class CameraUtils {
    /**
     * Static, so the chosen camera is shared by every instance; switchCamera flips it between the
     * back-facing and front-facing constants.
     */
    public static int cameraId;
    private final Context context;
    private final CameraHost host;
    private final RelativeLayout container;
    private final SurfaceEventListener surfaceListener;
    private final OrientationEventListener orientationEventListener;
    private Camera camera;
    /**
     * True only between a successful camera.startPreview and the next stop or capture. Guards
     * against double starts and stops, and against capturing with no preview running.
     */
    private boolean previewing = false;
    private CameraPreview overlayView = null;
    /**
     * -1 means updateDisplayOrientation has not computed a value yet, so applyPreviewSettings
     * leaves the camera's default.
     */
    private int displayOrientation = -1;
    /**
     * Last flash mode accepted by setFlashMode or read by getFlashMode2. It is null until then and
     * is reapplied to a reopened camera.
     */
    private String flashMode = null;
    private final RelativeLayout.LayoutParams layoutParams = null;
    /**
     * Surface size last reported through onSurfaceChanged; switchCamera uses it to lay out the
     * preview for the new camera.
     */
    private int previewHeight;
    private int previewWidth;
    /**
     * takePicture sets previewing to false before this runs, so startPreview here restarts the
     * preview that the capture stopped. A facing of 1 is Camera.CameraInfo.CAMERA_FACING_FRONT,
     * whose image is mirrored before delivery. Any decode or processing failure is only logged,
     * and the host then gets no callback.
     */
    private final Camera.PictureCallback pictureCallback =
            new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    startPreview();
                    try {
                        ImageCorrectOrientationCompressBitmap imagerotateclass =
                                new ImageCorrectOrientationCompressBitmap();
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, cameraInfo);
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap returnBitmap = null;
                        Bitmap wallpaper = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        Bitmap wallpaper1 = Utils.getCompressBitmapForCaptureImage(wallpaper);
                        if (cameraInfo.facing == 1) {
                            returnBitmap =
                                    imagerotateclass.getMirrorEffectBitmap(wallpaper1);
                        } else {
                            returnBitmap = wallpaper1;
                        }
                        host.onPictureTaken2(returnBitmap);
                    } catch (Exception exception) {
                        Timber.d(exception);
                    }
                }
            };

    CameraUtils(Context context, CameraHost host, RelativeLayout container) {
        this.context = context;
        this.host = host;
        this.container = container;
        orientationEventListener =
                new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        try {
                            // -1 is OrientationEventListener.ORIENTATION_UNKNOWN. Events that
                            // arrive while no camera is open are ignored.
                            if (orientation == -1 || camera == null) {
                                return;
                            }
                            final Camera.Parameters parameters = camera.getParameters();
                            Camera.CameraInfo info = new Camera.CameraInfo();
                            Camera.getCameraInfo(cameraId, info);
                            // Rounds the sensor angle to the nearest multiple of 90. For example,
                            // 100 gives 145 / 90 * 90 = 90, 44 gives 0, and 350 gives 360, which
                            // the modulo below folds back into range.
                            orientation = (orientation + 45) / 90 * 90;
                            int rotation;
                            // Example with sensor orientation 270 and device at 90: a front camera
                            // gives (270 - 90 + 360) % 360 = 180, and a back camera at 90 gives
                            // (90 + 90) % 360 = 180. setRotation sets the rotation for captured
                            // pictures, not for the preview.
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                rotation = (info.orientation - orientation + 360) % 360;
                            } else {  // back-facing camera
                                rotation = (info.orientation + orientation) % 360;
                            }
                            parameters.setRotation(rotation);
                            if (camera != null) {
                                camera.setParameters(parameters);
                            }
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    }
                };
        // onSurfaceChanged only records the size. The preview starts when CameraPreview calls
        // onStartPreview and stops when the surface is destroyed.
        surfaceListener = new SurfaceEventListener() {
            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onSurfaceDestroyed() {
                stopPreview();
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                previewWidth = width;
                previewHeight = height;
            }

            @Override
            public void onStartPreview() {
                startPreview();
            }

            @Override
            public void onStopPreview() {
            }
        };
    }

    /**
     * Returns null instead of throwing when Camera.open fails, so every caller checks for null and
     * reports onCameraOpenFailed.
     */
    private Camera openCamera() {
        try {
            return Camera.open(cameraId);
        } catch (Exception ex) {
            Timber.d(ex);
            return null;
        }
    }

    /**
     * Runs after each open. setFlashMode is itself a no-op without a camera, and display
     * orientation is only pushed once it has been computed.
     */
    private void applyPreviewSettings() {
        if (layoutParams != null) {
            this.overlayView.setLayoutParams(this.layoutParams);
        }

        if (flashMode != null) {
            setFlashMode(flashMode);
        }
        if (camera == null) {
            return;
        }

        if (-1 != displayOrientation) {
            camera.setDisplayOrientation(displayOrientation);
        }
        configureFocusMode();
    }

    /**
     * Prefers continuous-picture focus if the camera lists it, otherwise tries the auto value, and
     * writes the parameters back in every case.
     */
    private void configureFocusMode() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        camera.setParameters(parameters);
    }

    /**
     * A failure in camera.startPreview is logged and leaves previewing false, so a later call
     * tries again.
     */
    private void startPreview() {
        if (camera != null && !previewing) {
            try {
                camera.startPreview();
                previewing = true;
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
    }

    private void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
                previewing = false;
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
    }

    /**
     * The camera stops its preview when capturing, so previewing is cleared here and
     * pictureCallback restarts it. Calls made while no preview runs are ignored, which also blocks
     * a second capture before the first completes.
     */
    public void takePicture() {
        try {
            if (camera != null && previewing) {
                camera.takePicture(null, null, pictureCallback);
                previewing = false;
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Toggles cameraId, where any value other than the back constant becomes back. It then tears
     * down in order: stop preview, release, and detach from the view, before reopening.
     */
    public void switchCamera() {
        if (camera == null) {
            return;
        }
        if (cameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        this.stopPreview();
        camera.release();
        this.overlayView.clearCamera();
        camera = null;

        camera = openCamera();
        // On reopen failure the host is told and overlayView is left without a camera. Otherwise
        // the new camera is bound to the existing surface, gets its aspect ratio and saved
        // settings, and is laid out with the last surface size before the preview starts.
        if (camera == null) {
            host.onCameraOpenFailed();
            return;
        }
        this.overlayView.setCamera(camera);
        try {
            camera.setPreviewDisplay(this.overlayView.getHolder());
        } catch (IOException e) {
            Timber.d(e);
        }
        final double aspectRatio = getPreviewAspectRatio();
        this.overlayView.setAspectRatio(aspectRatio);
        this.applyPreviewSettings();
        this.overlayView.layoutPreview(previewWidth, previewHeight);
        this.startPreview();
    }

    /**
     * Reads the current mode from the camera and also stores it in flashMode, where
     * toggleFlashMode and applyPreviewSettings see it; returns null when no camera is open.
     */
    public String getFlashMode2() {
        if (camera == null) {
            return (null);
        }
        Camera.Parameters p = camera.getParameters();
        return (flashMode = p.getFlashMode());
    }

    /**
     * Calls onNoCameraAvailable only when exactly one camera exists; zero or several cameras
     * report nothing.
     */
    public void notifyIfSingleCamera() {
        if (Camera.getNumberOfCameras() == 1) {
            host.onNoCameraAvailable();
        }
    }

    /**
     * The orientation listener is disabled even when no camera is open. The preview view is
     * removed from the container and dropped, so a later startCamera builds a new one.
     */
    public void release() {
        orientationEventListener.disable();
        if (camera == null) {
            return;
        }
        this.overlayView.clearCamera();
        stopPreview();
        camera.release();
        camera = null;
        container.removeView(overlayView);
        overlayView = null;
    }

    /**
     * On failure a centred toast is shown, the host is notified, and no view is added. The
     * orientation listener is enabled last, once there is a camera for it to update.
     */
    public void startCamera() {
        if ((camera = openCamera()) == null) {
            Toast toast = Toast.makeText(Id123Application.Companion.getInstance(), Objects.requireNonNull(Id123Application.Companion.getInstance()).getResources().getString(StringIds.cameraUnavailable), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            host.onCameraOpenFailed();
            return;
        }

        final double aspectRatio = getPreviewAspectRatio();
        this.overlayView = new CameraPreview(this.context, camera, this.surfaceListener,
                aspectRatio);
        container.addView(this.overlayView);
        overlayView.setZOrderOnTop(true);
        overlayView.setZOrderMediaOverlay(true);
        this.applyPreviewSettings();
        orientationEventListener.enable();
    }

    /**
     * Takes the widest width/height ratio among picture sizes and among preview sizes, caps each
     * at 4/3 and returns the smaller. Example: pictures up to 16/9 and previews up to 1.5 both cap
     * to 1.333, giving 1.333; previews topping out at 1.2 would give 1.2. With no camera it
     * returns 4/3. An empty size list leaves its maximum at 0.0, so the result is then 0.0.
     */
    public double getPreviewAspectRatio() {
        if (camera == null) {
            return (4.0 / 3.0);
        }
        double maxPreviewAspectRatio = 0.0;
        double maxPictureAspectRatio = 0.0;
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        for (Camera.Size pictureSize : pictureSizes) {
            double aspectRatio = (double) pictureSize.width / (double) pictureSize.height;
            if (aspectRatio > maxPictureAspectRatio) {
                maxPictureAspectRatio = aspectRatio;
            }
        }
        if (maxPictureAspectRatio > (4.0 / 3.0)) {
            maxPictureAspectRatio = (4.0 / 3.0);
        }
        for (Camera.Size size : previewSizes) {
            double aspectRatio = (double) size.width / (double) size.height;
            if (aspectRatio > maxPreviewAspectRatio) {
                maxPreviewAspectRatio = aspectRatio;
            }
        }
        if (maxPreviewAspectRatio > (4.0 / 3.0)) {
            maxPreviewAspectRatio = (4.0 / 3.0);
        }

        return (maxPreviewAspectRatio > maxPictureAspectRatio ? maxPictureAspectRatio
                : maxPreviewAspectRatio);
    }

    /**
     * Example: a back camera with sensor orientation 90 and the display at ROTATION_90 gives (90 -
     * 90 + 360) % 360 = 0. A front camera at 270 with the same display gives (360 - 360 % 360) %
     * 360 = 0, the outer modulo folding 360 to 0. The value is stored so applyPreviewSettings can
     * reapply it after a camera switch.
     */
    public void updateDisplayOrientation(Activity activity) {
        if (this.camera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
            } else {  // back-facing
                displayOrientation = (info.orientation - degrees + 360) % 360;
            }
            if (this.camera != null) {
                camera.setDisplayOrientation(displayOrientation);
            }
        }
    }

    /**
     * Every call reports whether the camera lists any flash modes. A mode the camera does not list
     * is ignored, leaving flashMode and the host's mode unchanged. Exceptions are logged.
     */
    public void setFlashMode(String mode) {
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> flashModes = parameters.getSupportedFlashModes();
                if (flashModes == null) {
                    host.onFlashSupportChanged(false);
                } else {
                    host.onFlashSupportChanged(true);
                    if (flashModes.contains(mode)) {
                        flashMode = mode;
                        parameters.setFlashMode(mode);
                        host.onFlashModeChanged(mode);
                        camera.setParameters(parameters);
                    }
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Cycles auto to on to off. From any other state (off, null, or a step whose target is
     * unsupported) it goes to auto if the camera lists it; otherwise nothing changes.
     */
    public void toggleFlashMode() {
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> flashModes = parameters.getSupportedFlashModes();
                if (flashModes == null) {
                    host.onFlashSupportChanged(false);
                } else {
                    host.onFlashSupportChanged(true);
                    if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)
                            && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)
                            && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Callbacks to the owning screen; onPictureTaken2 receives the compressed, possibly mirrored
     * bitmap.
     */
    public interface CameraHost {
        void onPictureTaken2(Bitmap wallpaper);

        void onFlashModeChanged(String mode);

        void onNoCameraAvailable();

        void onCameraOpenFailed();

        void onFlashSupportChanged(boolean hasSupport);
    }

    /**
     * Surface events from CameraPreview; only destroy, size change and start-preview have effects
     * here.
     */
    public interface SurfaceEventListener {
        void onSurfaceCreated();

        void onSurfaceDestroyed();

        void onSurfaceChanged(int width, int height);

        void onStartPreview();

        void onStopPreview();
    }
}
