/*
 * Shows a camera capture screen and hands the captured photo back to the fragment that opened it.
 * onViewCreated asks for camera permission, and only the allow path runs initViews and then
 * startCameraPreview. initViews sizes a 4:3 box and builds CameraUtils with CameraCallback. A
 * capture arrives in CameraCallback.onPictureTaken2, is rotated by processBitmap on an IO
 * coroutine, and saveBitmap then runs on the main thread. saveBitmap stores the result in
 * SessionState, sets the "CARD_PHOTO" fragment result and pops the back stack. The camUtils field
 * and the companion orientation value are filled during initViews, so startCameraPreview and every
 * button listener depend on initViews having run first.
 */
package com.camera.overlay

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.window.layout.WindowMetricsCalculator
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.SessionState
import com.utilities.AskPermission
import com.utilities.Constants
import com.utilities.IDialogPermissionListener
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import com.utilities.UtilsNew
import databinding.CameraOverlayBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sizing.ScreenSize
import timber.log.Timber
import java.util.Locale
import kotlin.math.sqrt

/**
 * A Fragment that shows the camera interface and handles the capture process
 */
class CameraOverlayFragment : Fragment() {
    /**
     * Holds the latest capture: first the raw camera bitmap, then replaced by the compressed copy
     * in saveBitmap.
     */
    private lateinit var bitmap: Bitmap
    private lateinit var camUtils: CameraUtils
    private lateinit var flipCamera: ImageView
    private lateinit var cameraFlash: ImageView
    private lateinit var progressDialog: ProgressDialogFragment
    private var binding: CameraOverlayBinding? = null
    private lateinit var parentView: LinearLayout
    private var screenLayoutParams: RelativeLayout.LayoutParams? = null
    /**
     * The capture's coroutine; it is cancelled in onDestroyView.
     */
    private var captureJob: Job? = null
    /**
     * cameraToggleListener is bound to the flash button and cycles the flash mode through
     * switchCamera. flipListener is bound to the flip button and changes the camera facing through
     * toggleCamera.
     */
    private val cameraToggleListener = View.OnClickListener { view -> switchCamera(view) }
    private val flipListener = View.OnClickListener { view -> toggleCamera(view) }

    /**
     * Callback implementation for handling camera events
     */
    private inner class CameraCallback : CameraUtils.CameraHost {
        /**
         * Stores the raw bitmap as the session thumbnail before any processing. It then shows a
         * progress dialog that stays up until saveBitmap dismisses it or the catch block below
         * does.
         */
        override fun onPictureTaken2(mBitmap: Bitmap) {
            bitmap = mBitmap
            SessionState.getInstance()!!.setThumbnail(bitmap)
            progressDialog = ProgressDialogFragment()
            progressDialog.show(childFragmentManager, "ProgressDialogFragment")
            // The coroutine runs in a new scope that is not tied to the fragment lifecycle, so the
            // cancel in onDestroyView is what stops it.
            captureJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    val processedBitmap = processBitmap(mBitmap)
                    withContext(Dispatchers.Main) {
                        saveBitmap(processedBitmap)
                    }
                } catch (e: Exception) {
                    // Handle any errors
                    Timber.tag("CameraOverlayFragment").e(e)
                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()
                    }
                }
            }
        }

        override fun onNoCameraAvailable() {
        }

        override fun onCameraOpenFailed() {
        }

        override fun onFlashSupportChanged(b: Boolean) {
        }

        /**
         * The mode is lowercased before comparison, so "AUTO" counts as auto. Any value other than
         * "auto" or "on" gets the off description and off icon.
         */
        override fun onFlashModeChanged(flashMode: String) {
            cameraFlash.contentDescription = if (flashMode.lowercase(
                    Locale.getDefault()
                ) == "auto"
            ) {
                getString(StringIds.auto_flash_enabled)
            } else if (flashMode.lowercase(Locale.getDefault()) == "on") {
                getString(StringIds.flash_enabled)
            } else {
                getString(StringIds.flash_disabled)
            }
            cameraFlash.setImageResource(if (flashMode.lowercase(Locale.getDefault()) == "auto") DrawableIds.ic_flash_auto_selector else if (flashMode.lowercase(
                    Locale.getDefault()
                ) == "on"
            ) DrawableIds.ic_flash_on_selector else DrawableIds.ic_flash_off_selector)
        }
    }

    /**
     * The single callback instance passed to every CameraUtils created in openCameraView.
     */
    private val cameraCallback = CameraCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? DashboardNativeActivity)?.hideToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CameraOverlayBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Applies the screen layout size calculated based on the aspect ratio
     */
    private fun applyScreenLayout(screen: ScreenSize?) {
        // A null screen leaves screenLayoutParams unchanged.
        if (screen != null) {
            var height = screen.height
            var width = screen.width
            val defaultRatio = calculateScreenSize(screen.orientation, 1.3333333333333333)
            var moveheight = 0
            // Shrinks narrower ratios to the 4:3 box's width and pushes them down by the height
            // difference. Example, portrait 1080x2000 with ratio 1.2: the default box is
            // 1080x1440, the height becomes 1296 and the top margin is 144.
            if (screen.aspectRatio < defaultRatio.aspectRatio) {
                width = defaultRatio.width
                height = (screen.aspectRatio * width).toInt()
                moveheight = defaultRatio.height - height
            }
            val params = RelativeLayout.LayoutParams(width, height)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            params.setMargins(0, moveheight, 0, 0)
            // The params are kept in screenLayoutParams and are not applied to a view here.
            screenLayoutParams = params
        }
    }

    /**
     * Throws if used before onCreateView or after onDestroyView has cleared binding.
     */
    private val fragmentBinding get() = binding!!

    /**
     * Calculates screen size based on orientation and desired aspect ratio
     */
    private fun calculateScreenSize(orientation: Int, ar: Double): ScreenSize {
        val display = requireActivity().windowManager.defaultDisplay
        val screen = ScreenSize()
        val size = Point()
        display.getSize(size)

        val screenWidth = size.x
        val screenHeight = size.y
        var adjustedWidth = screenWidth
        var adjustedHeight = screenHeight

        // Landscape keeps the longer side as the width. Example, a 2000x1200 display with ratio
        // 4/3: 1.333 < 1.667, so the box is 1200 high and 1600 wide.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (screenWidth < screenHeight) {
                // If the width is smaller than the height, swap them
                adjustedWidth = screenHeight
                adjustedHeight = screenWidth
            }

            // The box fills the full long side when ar is at least as wide as the screen;
            // otherwise it fills the short side and the other side is derived from ar.
            if (ar >= adjustedWidth.toDouble() / adjustedHeight) {
                screen.width = adjustedWidth
                screen.height = (adjustedWidth / ar)
                    .toInt()
            } else {
                screen.height = adjustedHeight
                screen.width = (adjustedHeight * ar)
                    .toInt()
            }
            screen.orientation = Configuration.ORIENTATION_LANDSCAPE
        } else {
            // Portrait puts the longer side into the height. The width and height assignments
            // below are swapped relative to the landscape branch. Example, a 1080x2000 display
            // with ratio 4/3 gives 1080x1440.
            if (screenWidth <= screenHeight) {
                // Keep the longer side in the width
                adjustedWidth = screenHeight
                adjustedHeight = screenWidth
            }

            // Essentially the same as above, but with inverted values
            if (ar >= adjustedWidth.toDouble() / adjustedHeight) {
                screen.height = adjustedWidth
                screen.width = (adjustedWidth / ar)
                    .toInt()
            } else {
                screen.width = adjustedHeight
                screen.height = (adjustedHeight * ar)
                    .toInt()
            }
            screen.orientation = Configuration.ORIENTATION_PORTRAIT
        }

        // Records the requested ratio, not the ratio of the computed integer size.
        screen.aspectRatio = ar

        // Log the results
        Timber.tag("screen aspect ratio h").i(":-%s", screen.height.toString())
        Timber.tag("screen aspect ratio w").i(":-%s", screen.width.toString())
        return screen
    }

    /**
     * Initializes and configures all UI components
     */
    private fun initViews() {
        // Tapping capture disables the button for 1000 ms to block repeated captures, then takes a
        // picture through releaseCamera. Handler() binds to the current thread's looper, which is
        // the main thread in a click listener.
        fragmentBinding.captureButton.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                it.setEnabled(false)
                Handler().postDelayed({ it.setEnabled(true) }, 1000)
                try {
                    releaseCamera()
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }
        }
        fragmentBinding.flipCameraButton.let {
            flipCamera = it
            // The flip button is hidden when the device name contains "Chromebook".
            it.visibility =
                if (Utils.getDeviceName().contains("Chromebook")) View.GONE else View.VISIBLE
            it.setOnClickListener(flipListener)
        }
        fragmentBinding.flashButton.let {
            cameraFlash = it
            it.visibility = View.VISIBLE
            it.setOnClickListener(cameraToggleListener)
        }

        // Saved in the companion so that startCameraPreview can reuse it.
        orientation = resources.configuration.orientation
        val defaultRatio = calculateScreenSize(orientation, 1.3333333333333333)
        applyScreenLayout(defaultRatio)
        requireView().findViewById<RelativeLayout>(ResourceIds.camera_preview).visibility = View.VISIBLE
        openCameraView(defaultRatio)
    }

    /**
     * Opens and configures the camera view
     */
    private fun openCameraView(defaultRatio: ScreenSize) {
        // cameraId is shared state on CameraUtils. It is reset to the back camera each time the
        // view opens, and toggleCamera later reads it to pick the announcement.
        CameraUtils.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK
        camUtils = CameraUtils(
            requireContext(),
            cameraCallback,
            requireView().findViewById<RelativeLayout>(ResourceIds.camera_preview)
        )
        // Sizes the container to the 4:3 box and centres it. The second params assignment has the
        // same values and replaces the first. The container is kept as parentView so
        // startCameraPreview can resize it.
        requireView().findViewById<LinearLayout>(ResourceIds.camera_container).let {
            val maxLayoutWidth = defaultRatio.width
            val maxLayoutHeight = defaultRatio.height

            val layoutParams = LinearLayout.LayoutParams(maxLayoutWidth, maxLayoutHeight)
            layoutParams.gravity = Gravity.CENTER
            it.layoutParams = layoutParams

            it.gravity = Gravity.CENTER

            parentView = it
            val params = LinearLayout.LayoutParams(maxLayoutWidth, maxLayoutHeight)
            params.gravity = Gravity.CENTER

            it.layoutParams = params
        }
        fragmentBinding.closeButton.setOnClickListener {
            // Leaves without setting a fragment result.
            parentFragmentManager.popBackStack()
        }
        camUtils.notifyIfSingleCamera()
    }

    /**
     * Starts the camera preview and sets up initial configurations
     */
    private fun startCameraPreview() {
        // Any failure while starting the preview finishes the activity.
        try {
            // The layout derived from the preview's ratio goes only into screenLayoutParams.
            // parentView is then sized again to the 4:3 box.
            camUtils.startCamera()
            val aspectRatio = camUtils.previewAspectRatio
            applyScreenLayout(calculateScreenSize(orientation, aspectRatio))

            // A null flash mode leaves the camera's flash setting untouched.
            val flashMode = camUtils.flashMode2
            if (flashMode != null) {
                camUtils.setFlashMode(flashMode)
            }
            camUtils.updateDisplayOrientation(requireActivity())
            val screen = calculateScreenSize(orientation, 1.3333333333333333)

            val maxLayoutWidth = screen.width
            val maxLayoutHeight = screen.height

            val layoutParams = LinearLayout.LayoutParams(maxLayoutWidth, maxLayoutHeight)
            layoutParams.gravity = Gravity.CENTER
            parentView.layoutParams=layoutParams
        } catch (ex: Exception) {
            Timber.d(ex)
            // Any failure here closes the whole host activity, not just this fragment.
            requireActivity().finish()
        }
    }

    /**
     * Toggles the flash mode between auto, on, and off
     */
    private fun switchCamera(view: View) {
        camUtils.toggleFlashMode()
    }

    /**
     * Handles camera facing switch between front and back
     */
    private fun toggleCamera(view: View) {
        try {
            // After the switch, the display orientation and layout are recomputed using the
            // current configuration orientation rather than the companion value. A failure is only
            // logged.
            camUtils.switchCamera()
            camUtils.updateDisplayOrientation(requireActivity())
            val aspectRatio = camUtils.previewAspectRatio
            applyScreenLayout(
                calculateScreenSize(
                    resources.configuration.orientation,
                    aspectRatio
                )
            )
            flipCamera.contentDescription =
                if (CameraUtils.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    getString(StringIds.switched_to_back_camera)
                } else {
                    getString(StringIds.switched_to_front_camera)
                }
        } catch (ex: Exception) {
            Timber.d(ex)
        }
    }

    /**
     * Takes a picture with the current camera
     */
    private fun releaseCamera() {
        // Named as a release, but it only asks CameraUtils to take a picture; the result arrives
        // in onPictureTaken2.
        camUtils.takePicture()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The capture job is cancelled before binding is cleared, so a pending save cannot reach a
        // torn-down view.
        captureJob?.cancel()
        try {
            (activity as? DashboardNativeActivity)?.showLoader()

            binding = null
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses request code 8. Only the allow callback opens the camera; denial leaves camUtils
        // uninitialised. showPhotoGridDialog is called right after this constructor returns,
        // without waiting for either callback.
        AskPermission(
            Constants.cameraPermissionsRequired,
            8,
            requireActivity(),
            false,
            getString(StringIds.permission_camera_tittle),
            getString(StringIds.permission_camera_message),
            object : IDialogPermissionListener {
                override fun onDialogAllowPressed() {
                    initViews()
                    startCameraPreview()
                }

                override fun onDialogDenyPressed() {
                }
            })
        UtilsNew.showPhotoGridDialog(requireContext())
    }

    /**
     * Processes captured bitmap by rotating it for correct orientation
     */
    private fun processBitmap(bitmap: Bitmap): Bitmap {
        // The current window bounds in pixels give the screen size used for the diagonal below.
        val activityCamera = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(requireActivity())
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val bitmapSize = activityCamera.bounds
        val result = when (rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val screenWidth = bitmapSize.width()
        val screenHeight = bitmapSize.height()
        // Dividing pixels by densityDpi gives inches, and the square root gives the diagonal.
        // Example: 1080x2340 at 440 dpi is about 2.45 by 5.32 inches, a diagonal of about 5.86,
        // which passes the 4.0 check.
        val xi: Float = resources.displayMetrics.densityDpi.toFloat()
        val displaySize = sqrt(
            (screenWidth / xi * (screenWidth / xi) + screenHeight / xi * (screenHeight / xi)).toDouble()
        )
        val isTablet = displaySize >= 4.0
        val isHorizontal = bitmap.width > bitmap.height
        // A landscape bitmap on a display whose diagonal is at least 4.0 is always turned 90
        // degrees. Otherwise the display rotation in degrees is used.
        var finalRotation = if (isTablet && isHorizontal) 90 else result
        // On devices whose name contains "Chromebook", the display rotation is ignored. A 0 result
        // returns the bitmap at its own width and height rather than a rotated one.
        if (Utils.getDeviceName().contains("Chromebook")) {
            // On Chromebooks, only a landscape bitmap on a display of at least 9.0 inches is
            // rotated.
            finalRotation =
                if (displaySize >= 9.0 && bitmap.width > bitmap.height) 90 else 0

            if (finalRotation == 0) {
                return Bitmap.createScaledBitmap(
                    bitmap,
                    bitmap.width,
                    bitmap.height,
                    true
                )
            }
        }
        // postRotate with 90 or 270 swaps the output's width and height. The true flag enables
        // filtering.
        val matrix = Matrix()
        matrix.postRotate(finalRotation.toFloat())

        return Bitmap.createBitmap(
            bitmap,
            0, 0,
            bitmap.width, bitmap.height,
            matrix, true
        )
    }

    /**
     * Saves the captured bitmap and updates UI
     */
    private fun saveBitmap(bitmap: Bitmap) {
        // The compressed bitmap replaces the raw one, and every SessionState entry below uses it.
        this.bitmap = Utils.getCompressBitmapForCaptureImage(bitmap)
        Utils.printLog(
            "Image Measurement",
            "Width:- " + this.bitmap.width + "\nHeight:- " + this.bitmap.height
        )
        try {
            progressDialog.dismiss()
            // The same bitmap is stored as both the preview and the cropped image, and a 1:1
            // resized copy becomes the overlay.
            SessionState.getInstance()!!.setPreviewBitmap(this.bitmap)
            SessionState.getInstance()!!
                .setCroppedImage(
                    this.bitmap
                )
            SessionState.getInstance()!!
                .setOverlayImage(UtilsNew.resizeBitmapToAspectRatio(this.bitmap, "1:1"))
            val fragmentManager = parentFragmentManager
            val bundle = Bundle()
            bundle.putBoolean("ARGS_IMAGE_CAMERA", true)
            // The caller listens for "CARD_PHOTO", and ARGS_IMAGE_CAMERA marks the photo as coming
            // from the camera. If any step throws, the error is only logged and the fragment stays
            // on screen.
            fragmentManager.setFragmentResult("CARD_PHOTO", bundle)
            parentFragmentManager.popBackStack()
        } catch (e: Exception) {
            Timber.tag("CameraOverlayFragment").e(e)
        }
    }

    companion object {
        /**
         * Shared by all instances. Its value is 0 (ORIENTATION_UNDEFINED) until initViews runs,
         * and calculateScreenSize treats that value as portrait.
         */
        private var orientation: Int = 0

        /**
         * Creates a new instance of CameraOverlayFragment
         */
        fun newInstance(): CameraOverlayFragment {
            // The fragment is given an empty arguments bundle.
            val fragment = CameraOverlayFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
