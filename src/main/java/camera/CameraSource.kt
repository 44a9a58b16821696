package camera

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.scanner.camera.GraphicOverlay
import detection.CameraCallback
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs one camera for the QR scanner: shows its preview on a surface, decodes the preview frames
 * with ZXing on a worker thread and passes every decoded text to the callback.
 */
@Suppress("DEPRECATION")
class CameraSource(private val context: Context, private val overlay: GraphicOverlay?) {

    private var cameraId = Camera.CameraInfo.CAMERA_FACING_BACK
    private var callback: CameraCallback? = null
    private var camera: Camera? = null
    private var decoder: ExecutorService? = null

    /** Set while a frame is being decoded; frames arriving meanwhile are skipped. */
    @Volatile
    private var decoding = false

    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    fun setCameraId(cameraId: Int) {
        this.cameraId = cameraId
    }

    fun setCallback(callback: CameraCallback) {
        this.callback = callback
    }

    /**
     * Opens the camera and starts the preview on the holder's surface; the torch is lit when
     * flashOn is set and the camera has one. Starting an already started source does nothing.
     */
    @Throws(IOException::class)
    fun start(holder: SurfaceHolder, flashOn: Boolean) {
        if (camera != null) return
        val opened = try {
            Camera.open(cameraId)
        } catch (e: RuntimeException) {
            Timber.e(e, "Camera open failed")
            null
        } ?: throw IOException("Could not find requested camera.")

        val parameters = opened.parameters
        val flashModes = parameters.supportedFlashModes
        if (flashModes != null) {
            val flashMode = if (flashOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            if (flashModes.contains(flashMode)) parameters.flashMode = flashMode
        }
        val focusModes = parameters.supportedFocusModes
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        opened.parameters = parameters

        try {
            opened.setPreviewDisplay(holder)
        } catch (e: IOException) {
            opened.release()
            throw e
        }
        decoding = false
        decoder = Executors.newSingleThreadExecutor()
        opened.setPreviewCallback { data, cam -> onFrame(data, cam) }
        opened.startPreview()
        camera = opened
    }

    private fun onFrame(data: ByteArray?, cam: Camera?) {
        if (data == null || cam == null || decoding) return
        val size = try {
            cam.parameters.previewSize
        } catch (e: RuntimeException) {
            null
        } ?: return
        val worker = decoder ?: return
        decoding = true
        worker.execute {
            try {
                // Preview frames are NV21: the first width * height bytes are the luminance plane.
                val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
                callback?.onCodeDecoded(result.text)
            } catch (e: NotFoundException) {
                // No code in this frame.
            } catch (e: Exception) {
                Timber.d(e)
            } finally {
                reader.reset()
                decoding = false
            }
        }
    }

    /**
     * Stops the preview and frees the camera; the source can be started again afterwards.
     */
    fun stop() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        decoder?.shutdownNow()
        decoder = null
    }

    fun release() {
        stop()
    }
}
