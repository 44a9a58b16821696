/*
 * A full-screen camera activity that asks for camera permission, shows a preview sized to fit the
 * display, and turns a capture into a rotated, compressed bitmap stored in SessionState before
 * finishing with RESULT_OK. onCreate asks for permission with request code 8, and its allow
 * callback runs setupViews, which builds the views and creates cameraUtils. onResume and
 * configuration changes call startCamera to open the preview and resize the layout. The CameraHost
 * callbacks rotate each picture on captureScope's IO thread, then save it on the main thread.
 * Request code 7 covers storage and leads into the camera request, while screenOrientation in the
 * companion object is shared by every instance.
 */
package com.camera.overlay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.window.layout.WindowMetricsCalculator
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SessionState
import com.zenmedex.model.Organization
import com.utilities.AskPermission
import com.utilities.Constants
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.IDialogPermissionListener
import com.utilities.LocaleManager
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import com.utilities.UtilsNew
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sizing.ScreenSize
import timber.log.Timber
import java.util.Locale
import kotlin.math.sqrt
import kotlin.system.exitProcess

class CameraOverlayActivity : AppCompatActivity() {

    /**
     * Attached in setupViews after the content view exists; a click is handled only after
     * setupViews has returned, and by then cameraUtils has been assigned.
     */
    private val onFlashClick = View.OnClickListener { view ->
        cameraUtils.toggleFlashMode()
    }

    /**
     * Picks the permission set by SDK level: API 33 and up uses
     * storagePermissionsRequiredforapi33, lower levels use storagePermissionsRequired. Both use
     * request code 7, which onRequestPermissionsResult routes to its storage branch. The allow
     * callback moves on to the camera request, and deny does nothing, so no preview starts.
     */
    private fun requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and above
            AskPermission(Constants.storagePermissionsRequiredforapi33, 7, this, true, getString(R.string.permission_denied_storage_tittle), getString(R.string.permission_denied_storage_message),  object :
                IDialogPermissionListener {
                override fun onDialogAllowPressed() {
                    requestCameraPermission()
                }
                override fun onDialogDenyPressed() {
                }
            })
        } else {
            // Android 12 and below
            AskPermission(Constants.storagePermissionsRequired, 7, this, true, getString(R.string.permission_denied_storage_tittle), getString(R.string.permission_denied_storage_message),  object :
                IDialogPermissionListener {
                override fun onDialogAllowPressed() {
                    requestCameraPermission()
                }
                override fun onDialogDenyPressed() {
                }
            })
        }
    }

    /**
     * Takes string resource ids rather than strings. The positive button opens this app's system
     * details page, which is where a permission that can no longer be asked for at runtime can
     * still be granted.
     */
    private fun showPermissionDeniedDialog( tittleString:Int, messageString:Int) {
        DialogBox(
            this, getString(tittleString), getString(messageString),
            getString(R.string.app_settings), getString(R.string.cancel),
            object : IDialogBoxListener {
                override fun onDialogOkPressed() {
                    // The "package:" scheme plus this package name selects this app's own details
                    // page.
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + packageName)
                    )
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    // NEW_TASK starts the settings screen in its own task; finish() below then
                    // closes this activity, so the user does not come back to a camera screen that
                    // lacks permission.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                }

                // Cancel only closes the dialog; the activity stays open with no preview.
                override fun onDialogCancelPressed() {
                }

                override fun getInputData(input: CharSequence) {
                }

                override fun getListSelectData(
                    status: Int,
                    selectData: String,
                    selectDataUrl: String,
                    organization: Organization
                ) {
                }
            }
        )
    }

    /**
     * The View parameter is not read; it lets the method be passed as a View.OnClickListener
     * reference.
     */
    private fun goBack(view: View){
        onBackPressed()
    }

    /**
     * Centred RelativeLayout params, with a top margin, built by layoutCamera for the preview
     * area.
     */
    private var cameraLayoutParams: RelativeLayout.LayoutParams? = null

    /**
     * SupervisorJob keeps one failed rotation from cancelling the scope for later captures; the
     * scope is cancelled in onDestroy.
     */
    private val captureScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The view fields and cameraUtils are assigned in setupViews, and bitmap and progressDialog in
     * the capture callbacks; reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var progressDialog: ProgressDialogFragment
    private lateinit var bitmap: Bitmap
    private lateinit var cameraUtils: CameraUtils
    private lateinit var flipCamera: ImageView
    private lateinit var cameraFlash: ImageView
    private lateinit var parentView: LinearLayout

    /**
     * Wraps the base context with resources for the stored language, so every later getString call
     * returns localized text.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.updateResources(newBase, LocaleManager.getLanguage(newBase)))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Set after super.onBackPressed, which normally finishes the activity, so the portrait
        // request is made as it closes.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Views are built only from this allow callback, so until it runs there is no content view
        // and cameraUtils is not assigned.
        AskPermission(Constants.cameraPermissionsRequired, 8, this, false, resources.getString(R.string.permission_camera_tittle), resources.getString(R.string.permission_camera_message), object :
            IDialogPermissionListener {
            override fun onDialogAllowPressed() {
                setupViews()
            }
            override fun onDialogDenyPressed() {
            }
        })
        UtilsNew.showPhotoGridDialog(this)

    }

    private fun takePicture() {
        cameraUtils.takePicture()
    }

    /**
     * Reopens the camera each time the activity returns to the foreground, pairing with the
     * release in onPause.
     */
    override fun onResume() {
        super.onResume()
        startCamera()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Restarts the preview so its sizes follow the orientation of the new configuration.
        startCamera()
    }

    /**
     * Opens the camera, sizes the preview from its real aspect ratio, reapplies the last flash
     * mode and display orientation, then resizes parentView to a fixed 4:3 box. Any exception
     * logs, finishes the activity and ends the whole process through exitProcess(0), not just this
     * screen.
     */
    private fun startCamera() {
        try {
            screenOrientation = resources.configuration.orientation
            cameraUtils.startCamera()
            val previewRatio = cameraUtils.previewAspectRatio
            // Example in portrait on a 1080x2340 screen with a 4:3 preview: long over short is
            // 2.17, 1.33 is smaller, so the box is 1080 wide and 1440 tall.
            layoutCamera(computeScreenSize(screenOrientation, previewRatio))
            //whenever the activity restarts, reapply the last flash mode
            val lastFlashMode = cameraUtils.flashMode2
            if (lastFlashMode != null) cameraUtils.setFlashMode(lastFlashMode)
            cameraUtils.updateDisplayOrientation(this)
            // parentView always uses 4:3, whatever ratio the preview reported.
            val size = computeScreenSize(screenOrientation, 4.0 / 3)
            val banana = LinearLayout.LayoutParams(size.width, size.height)
            banana.gravity = Gravity.CENTER
            parentView.layoutParams = banana
        } catch (e: Exception) {
            Timber.d(e)
            finish()
            exitProcess(0)
        }
    }

    public override fun onPause() {
        super.onPause()
        try {
            // The guard is needed because onPause can run before the permission callback has
            // reached setupViews and assigned cameraUtils.
            if (::cameraUtils.isInitialized) cameraUtils.release()
        } catch (e: Exception) {
            Timber.d(e)
            finish()
            exitProcess(0)
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Stops any rotation job still running after the activity is gone.
        captureScope.cancel()
        // Only a hint to the runtime; collection may or may not happen.
        Runtime.getRuntime().gc()
    }

    /**
     * Both branches classify each permission in turn. If a rationale can be shown, the user can
     * still be asked, and the granted flag is cleared. With no rationale, an ungranted permission
     * counts as permanently denied and stops the loop, while a granted one sets the granted flag.
     * Example: [granted, permanently denied] leaves both flags true, and the granted check runs
     * first, so the flow continues. [granted, rationale] clears the flag and asks again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            8 -> {
                var somePermissionPermanentlyDenied = false
                var somePermissionWasAlreadyGranted = false

                for ( permission in permissions ){
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)){
                        somePermissionWasAlreadyGranted = false
                    }else{
                        if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED){
                            somePermissionPermanentlyDenied = true
                            break
                        }else{
                            somePermissionWasAlreadyGranted = true
                        }
                    }
                }

                if (somePermissionWasAlreadyGranted){
                    startCamera()
                    return
                }

                if (somePermissionPermanentlyDenied) {
                    showPermissionDeniedDialog(R.string.permission_camera_tittle, R.string.permission_camera_message)
                    return
                }
                // Reached when a rationale was last seen, or when no permissions were listed: the
                // camera request is made again with its fourth argument true.
                AskPermission(Constants.cameraPermissionsRequired, 8, this, true, getString(R.string.permission_camera_tittle), getString(R.string.permission_camera_message), object :
                    IDialogPermissionListener {
                    override fun onDialogAllowPressed() {
                        startCamera()
                    }
                    override fun onDialogDenyPressed() {
                    }
                })
            }
            // Storage result: success goes on to the camera request, permanent denial opens the
            // settings dialog, and any other case asks for storage again.
            7 -> {
                var somePermissionPermanentlyDenied = false
                var somePermissionWasAlreadyGranted = false

                for ( permission in permissions ){
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)){
                        somePermissionWasAlreadyGranted = false
                    }else{
                        if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED){
                            somePermissionPermanentlyDenied = true
                            break
                        }else{
                            somePermissionWasAlreadyGranted = true
                        }
                    }
                }

                if (somePermissionWasAlreadyGranted){
                    requestCameraPermission()
                    return
                }

                if (somePermissionPermanentlyDenied) {
                    showPermissionDeniedDialog(R.string.permission_denied_storage_tittle, R.string.permission_denied_storage_message)
                    return
                }
                requestStoragePermissions()
            }
        }
    }

    /**
     * The allow callback goes straight to startCamera, without calling setupViews.
     */
    private fun requestCameraPermission() {
        AskPermission(Constants.cameraPermissionsRequired, 8, this, false, getString(R.string.permission_camera_tittle), getString(R.string.permission_camera_message), object :
            IDialogPermissionListener {
            override fun onDialogAllowPressed() {
                startCamera()
            }
            override fun onDialogDenyPressed() {
            }
        })
    }

    /**
     * Disables the button for 1000 ms to block repeated taps; the no-argument Handler posts the
     * re-enable to the calling thread's looper, which is the main thread for a click. Errors from
     * takePicture are logged only, and the button is re-enabled either way.
     */
    private fun onCaptureClick(cameraCapture: ImageView, activity: Activity, it: View) {
        cameraCapture.isEnabled = false
        Handler().postDelayed(Runnable { cameraCapture.setEnabled(true) }, 1000)
        try {
            takePicture()
        } catch ( error: Exception) {
            Timber.d(error)
        }
    }

    private fun setupViews() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or 4
        // getActionBar returns the framework action bar, which is hidden when one exists.
        val actionBar = getActionBar()
        if (actionBar != null) actionBar.hide()
        Utils.setWindowFlags(this)
        setContentView(R.layout.activity_camera_overlay)
        val cameraCapture = findViewById<ImageView>(R.id.camera_capture_button)
        cameraCapture.visibility = View.VISIBLE
        cameraCapture.setOnClickListener { onCaptureClick(cameraCapture, this, it) }

        val flipCamera = findViewById<ImageView>(R.id.camera_flip_button)
        val deviceName: String = Utils.getDeviceName()
        // The flip button is hidden whenever the device name contains "Chromebook".
        flipCamera.visibility = if (deviceName.contains("Chromebook")) View.GONE else View.VISIBLE
        flipCamera.setOnClickListener(onFlipClick)
        this.flipCamera = flipCamera

        val cameraFlash = findViewById<ImageView>(R.id.camera_flash_button)
        cameraFlash.visibility = View.VISIBLE
        cameraFlash.setOnClickListener(onFlashClick)
        this.cameraFlash = cameraFlash

        screenOrientation = resources.configuration.orientation
        // The first layout uses a fixed 4:3 ratio because no preview ratio is known until
        // startCamera runs.
        val size = computeScreenSize(screenOrientation, 4.0 / 3)
        layoutCamera(size)

        val indeterminateProgressBar = findViewById<RelativeLayout>(R.id.indeterminateProgressBar)
        indeterminateProgressBar.visibility = View.VISIBLE

        // CameraUtils must exist before notifyIfSingleCamera below and before onResume calls
        // startCamera.
        cameraUtils = CameraUtils(applicationContext, cameraCallbacks, findViewById<View>(R.id.indeterminateProgressBar) as RelativeLayout)
        // The parent layout gets the same 4:3 box, centred, and is kept as parentView so
        // startCamera can resize it later.
        val banana = findViewById<LinearLayout>(R.id.parentLayout)
        val lp = LinearLayout.LayoutParams(size.width, size.height)
        lp.gravity = Gravity.CENTER
        banana.layoutParams = lp
        banana.gravity = Gravity.CENTER
        parentView = banana


        // force portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val cancelCamera = findViewById<ImageView>(R.id.cancelCameraImageView)
        cancelCamera.setOnClickListener(::goBack)
        cameraUtils.notifyIfSingleCamera()
    }

    /**
     * Fits a box of the given long-to-short aspect ratio inside the display and returns its pixel
     * width and height with the orientation and ratio. In landscape the width takes the long side;
     * in portrait the height does. Portrait example, 1080x2340 with ratio 2.5: since 2.5 is at
     * least 2.17, height is 2340 and width is 2340 / 2.5 = 936. With ratio 4/3, width is 1080 and
     * height is 1440.
     */
    private fun computeScreenSize(screenOrientation: Int, aspectRatio: Double): ScreenSize {
        val display: Display = getWindowManager().getDefaultDisplay()
        val deviceWidth: Int
        val deviceHeight: Int

        val screenInfo = ScreenSize()
        val size = Point()
        display.getSize(size)
        var screenWidth: Int = size.x
        var screenHeight: Int = size.y

        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (screenWidth < screenHeight) {
                val temp: Int = screenHeight
                screenHeight = screenWidth
                screenWidth = temp
            }

            val possibleAspectRatio: Double = screenWidth.toDouble() / screenHeight

            // In landscape, if the requested ratio is at least the long-to-short ratio, width
            // fills the screen and height is derived. Otherwise height fills it and width is
            // derived, so the box never exceeds the screen. Example: 2340x1080 with 4/3 gives 1080
            // * (4/3) = 1440 wide.
            if (aspectRatio >= possibleAspectRatio) {
                deviceWidth = screenWidth
                deviceHeight = (deviceWidth.toDouble() / aspectRatio).toInt()
            } else {
                deviceHeight = screenHeight
                deviceWidth = (deviceHeight.toDouble() * aspectRatio).toInt()
            }

            screenInfo.width = deviceWidth
            screenInfo.height = deviceHeight

            screenInfo.orientation = Configuration.ORIENTATION_LANDSCAPE
        } else { //Configuration.ORIENTATION_PORTRAIT
            // Puts the long side in screenWidth; with "<=", a square screen also swaps, which
            // changes nothing.
            if (screenWidth <= screenHeight) {
                val temp: Int = screenWidth
                screenWidth = screenHeight
                screenHeight = temp
            }

            val possibleAspectRatio: Double = screenWidth.toDouble() / screenHeight

            // In portrait the long side becomes the height, so a wide ratio fills the full height
            // and narrows the width.
            if (aspectRatio >= possibleAspectRatio) {
                deviceHeight = screenWidth
                deviceWidth = (deviceHeight.toDouble() / aspectRatio).toInt()
            } else {
                deviceWidth = screenHeight
                deviceHeight = (deviceWidth.toDouble() * aspectRatio).toInt()
            }

            screenInfo.width = deviceWidth
            screenInfo.height = deviceHeight

            screenInfo.orientation = Configuration.ORIENTATION_PORTRAIT
        }

        screenInfo.aspectRatio = aspectRatio

        Timber.tag("screen aspect ratio h").i(":-%s", Integer.toString(screenInfo.height))
        Timber.tag("screen aspect ratio w").i(":-%s", Integer.toString(screenInfo.width))


        return screenInfo
    }

    /**
     * Does nothing for null. A ratio of 4:3 or more keeps the given size with no margin. Below
     * 4:3, the width comes from the 4:3 box, the height is width times the ratio, and the top
     * margin is the 4:3 height minus that height. Example in portrait on 1080x2340 with ratio 1.2:
     * the 4:3 box is 1080x1440, the height is 1296 and the margin is 144.
     */
    private fun layoutCamera(screen: ScreenSize?) {
        if (screen != null) {
            var surfaceViewWidth = 0
            var surfaceViewHeight = 0

            var cameraLayoutHeightMargin = 0

            surfaceViewWidth = (screen.width).toInt()
            surfaceViewHeight = (screen.height).toInt()

            var definedAspectRatio = 4.0/3
            val defaultMin: ScreenSize = computeScreenSize(screen.orientation, definedAspectRatio)

            if (screen.aspectRatio < definedAspectRatio) {
                surfaceViewWidth = (defaultMin.width).toInt()
                surfaceViewHeight = (surfaceViewWidth * screen.aspectRatio).toInt()
                cameraLayoutHeightMargin = (defaultMin.height - surfaceViewHeight)
            }
            val lp = RelativeLayout.LayoutParams(surfaceViewWidth, surfaceViewHeight)
            lp.addRule(RelativeLayout.CENTER_IN_PARENT)
            lp.setMargins(0, cameraLayoutHeightMargin, 0, 0)
            cameraLayoutParams = lp
        }
    }

    /**
     * Passed to CameraUtils in setupViews. The three empty handlers ignore missing cameras,
     * flash-support changes and failed opens.
     */
    private val cameraCallbacks: CameraUtils.CameraHost = object : CameraUtils.CameraHost {

        override fun onNoCameraAvailable() {}
        override fun onFlashSupportChanged(hasSupport: Boolean) {}

        override fun onCameraOpenFailed() {}

        // Stores the raw capture as the thumbnail first, shows the progress dialog, rotates on the
        // IO scope, then saves on the main thread. On failure only the dialog is dismissed, and
        // the activity stays open. The !! throws if SessionState has no instance.
        override fun onPictureTaken2(mBitmap: Bitmap) {
            bitmap = mBitmap

            SessionState.getInstance()!!.setThumbnail(bitmap)
            progressDialog = ProgressDialogFragment()
            progressDialog.show(supportFragmentManager,"ProgressDialogFragment")
            captureScope.launch {
                try {
                    val rotatedBitmap = rotateBitmap(mBitmap)
                    withContext(Dispatchers.Main) {
                        saveBitmap(rotatedBitmap)
                    }
                } catch (e: Exception) {
                    Timber.tag("CameraOverlayActivity").e(e)
                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()
                    }
                }
            }

        }

        // Runs on the IO thread. Starts from the display rotation in degrees; a landscape-shaped
        // bitmap on a screen with a diagonal of at least 4 inches gets 90 instead. Example:
        // 1080x2340 at 420 dpi gives 2.57 by 5.57 inches, about a 6.14 inch diagonal. densityDpi
        // is the logical density, so the inches are approximate.
        private fun rotateBitmap(bitmap: Bitmap): Bitmap {
            val screenInfo = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this@CameraOverlayActivity)
            val rotation = windowManager.defaultDisplay.rotation
            val degrees = when (rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            var rotationDegrees = degrees

            val screenWidth = screenInfo.bounds.width()
            val screenHeight = screenInfo.bounds.height()
            val density = resources.displayMetrics.densityDpi.toFloat()
            val widthInches = screenWidth.toFloat() / density
            val heightInches = screenHeight.toFloat() / density
            val diagonalInches = sqrt((widthInches * widthInches + heightInches * heightInches).toDouble())

            if (diagonalInches >= 4.0 && bitmap.width > bitmap.height) {
                rotationDegrees = 90
            }

            // On Chromebook devices the rotation is recomputed from scratch. Below 9 inches, or
            // for a capture that is not landscape-shaped, the bitmap keeps its own width and
            // height, and the model checks below are skipped.
            if (Utils.getDeviceName().contains("Chromebook")) {
                rotationDegrees = if (diagonalInches >= 9.0 && bitmap.width > bitmap.height) 90 else 0
                 if (rotationDegrees == 0) {
                    // Returns a bitmap with the same width and height, with no rotation applied.
                    return Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true)
                }
            }

            val model = Build.MODEL.lowercase(Locale.getDefault())
            // Adds 180 modulo 360, so 90 becomes 270 and 270 becomes 90. The substring test also
            // matches longer model names that start with "nexus 5" or "nexus 6".
            if (model.contains("nexus 5") && CameraUtils.cameraId == CameraInfo.CAMERA_FACING_BACK) {
                rotationDegrees = if (rotationDegrees < 180) rotationDegrees + 180 else rotationDegrees - 180
            }

            if (model.contains("nexus 6") && CameraUtils.cameraId == CameraInfo.CAMERA_FACING_FRONT) {
                rotationDegrees = if (rotationDegrees < 180) rotationDegrees + 180 else rotationDegrees - 180
            }

            // For 90 or 270 degrees, the result has width and height swapped; filtering is on.
            val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        // Runs on the main thread. Compresses the rotated bitmap, stores it in the field,
        // dismisses the dialog, and stores the same bitmap in SessionState as the preview and the
        // cropped image, plus a 1:1 resize as the overlay. An exception is logged and the activity
        // stays open.
        private fun saveBitmap(bitmap: Bitmap) {
            val rotatedBitmap = Utils.getCompressBitmapForCaptureImage(bitmap)
            this@CameraOverlayActivity.bitmap = rotatedBitmap

            val height = this@CameraOverlayActivity.bitmap.height
            Utils.printLog("Image Measurement","Width:- "+ this@CameraOverlayActivity.bitmap.width + "\nHeight:- " + height)

            try {
                progressDialog.dismiss()

                SessionState.getInstance()!!.setPreviewBitmap(this@CameraOverlayActivity.bitmap)
                SessionState.getInstance()!!.setCroppedImage(this@CameraOverlayActivity.bitmap)
                SessionState.getInstance()!!.setOverlayImage(UtilsNew.resizeBitmapToAspectRatio(this@CameraOverlayActivity.bitmap, "1:1"))

                // The result is set before finish so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK, Intent())
                finish()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (e: Exception) {
                Timber.tag("CameraOverlayActivity").e(e)
            }
        }

        // Compares the lowercased mode with Camera.Parameters' auto and on values; every other
        // mode, torch included, shows the off text and icon.
        override fun onFlashModeChanged(flashMode: String) {
            cameraFlash.contentDescription = when (flashMode.lowercase(Locale.getDefault())) {
                Camera.Parameters.FLASH_MODE_AUTO -> getString(R.string.auto_flash_enabled)
                Camera.Parameters.FLASH_MODE_ON -> getString(R.string.flash_enabled)
                else -> getString(R.string.flash_disabled)
            }
            cameraFlash.setImageResource(
                when (flashMode.lowercase(Locale.getDefault())) {
                    Camera.Parameters.FLASH_MODE_AUTO -> R.drawable.ic_flash_auto_selector
                    Camera.Parameters.FLASH_MODE_ON -> R.drawable.ic_flash_on_selector
                    else -> R.drawable.ic_flash_off_selector
                }
            )
        }
    }

    /**
     * Switches the camera, then resizes the layout from the new preview ratio, using the
     * screenOrientation that startCamera or setupViews last stored. A failure is logged, and the
     * views stay as they were.
     */
    private val onFlipClick = View.OnClickListener { v: View? ->
        try {
            // Flipping switches the camera, then the display orientation is set again. The layout
            // is then resized from the new preview ratio.
            cameraUtils.switchCamera()
            cameraUtils.updateDisplayOrientation(this)
            val previewRatio = cameraUtils.previewAspectRatio
            val size = computeScreenSize(screenOrientation, previewRatio)
            layoutCamera(size)
            // Updates the accessibility text by comparing CameraUtils.cameraId with the
            // front-facing constant.
            flipCamera.contentDescription = if (CameraUtils.cameraId == CameraInfo.CAMERA_FACING_FRONT) getString(R.string.switched_to_front_camera) else getString(R.string.switched_to_back_camera)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    companion object {
        /**
         * Kept in the companion object, so it is shared by every instance in the process and
         * outlives recreation of the activity. It is written by startCamera and setupViews and
         * read by onFlipClick.
         */
        private var screenOrientation = 0
    }
}
