/*
 * Stand-in for the phone's camera hardware and its Google Play services (test scope). Robolectric's device has a
 * camera (android.hardware.Camera, ShadowCamera) that never sees anything, no compositor that creates the surfaces of
 * SurfaceViews, and no genuine Play services. These shadows play those parts of the device:
 *  - [ShadowDeviceSurfaceView]: a SurfaceView's surface is created once the view is attached to a window, then
 *    reported changed to the view's size, as the compositor does;
 *  - [ShadowDeviceCamera]: while a preview runs, the camera sees [DeviceCamera.scene], the text of the QR code held in
 *    front of the lens, and delivers it as NV21 preview frames (10 a second, on the main thread) to the preview
 *    callback; with no scene it sees a blank wall;
 *    takePicture gives the JPEG photo of the same scene ([DeviceCamera.photo]), as a camera's picture callback gets it;
 *  - [ShadowPlayServices]: Play services are installed and up to date.
 * Use them with @Config(shadows = [ShadowDeviceCamera::class, ShadowDeviceSurfaceView::class, ShadowPlayServices::class],
 * instrumentedPackages = ["com.google.android.gms.common"]). The app's own code (camera.CameraSource and the scanner
 * screens) runs unchanged.
 */
package standin

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView

object DeviceCamera {
    /** The text of the QR code in front of the camera, or null for none. */
    @Volatile
    var scene: String? = null
        private set

    /** Holds a QR code with this text in front of the phone's back camera (null: takes it away). */
    fun hold(code: String?) {
        scene = code
        if (Camera.getNumberOfCameras() == 0) {
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        }
    }

    private var lastFrame: Triple<String?, Int, ByteArray>? = null

    /** One preview frame of the scene: the code drawn black on white, centred, as NV21 (luminance, then chroma). */
    fun frame(width: Int, height: Int): ByteArray {
        lastFrame?.takeIf { it.first == scene && it.second == width * 100000 + height }?.let { return it.third }
        return draw(width, height).also { lastFrame = Triple(scene, width * 100000 + height, it) }
    }

    /** A photo of the scene, as the camera's JPEG: the frame's luminance (the code on a white wall) in grey. */
    fun photo(width: Int, height: Int): ByteArray {
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_BYTE_GRAY)
        image.raster.setDataElements(0, 0, width, height, frame(width, height).copyOf(width * height))
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun draw(width: Int, height: Int): ByteArray {
        val data = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xFF.toByte() else 0x80.toByte() }
        val text = scene ?: return data
        val side = minOf(width, height) * 3 / 4
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val left = (width - side) / 2
        val top = (height - side) / 2
        for (y in 0 until side) for (x in 0 until side) {
            if (code[x, y]) data[(top + y) * width + left + x] = 0
        }
        return data
    }
}

@Implements(Camera::class)
class ShadowDeviceCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera
    private val main = Handler(Looper.getMainLooper())

    private val nextFrame = object : Runnable {
        override fun run() {
            if (!isPreviewing || isReleased) return
            val size = camera.parameters.previewSize
            invokePreviewCallback(DeviceCamera.frame(size.width, size.height))
            main.postDelayed(this, 100)
        }
    }

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val size = camera.parameters.pictureSize
        shutter?.onShutter()
        main.post { jpeg?.onPictureTaken(DeviceCamera.photo(size.width, size.height), camera) }
    }

    @Implementation
    override fun startPreview() {
        super.startPreview()
        main.removeCallbacks(nextFrame)
        main.postDelayed(nextFrame, 100)
    }
}

@Implements(SurfaceView::class)
class ShadowDeviceSurfaceView : ShadowSurfaceView() {
    @RealObject
    private lateinit var view: SurfaceView

    @Implementation
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val holder = fakeSurfaceHolder
        Handler(Looper.getMainLooper()).post {
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            holder.callbacks.toList().forEach { it.surfaceChanged(holder, PixelFormat.OPAQUE, view.width, view.height) }
        }
    }
}

@Implements(GoogleApiAvailability::class)
class ShadowPlayServices {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
