/*
 * Runs a camera QR scanner whose first accepted code is opened as a deep link in a fresh task.
 * Base-class hooks drive the lifecycle: onIntentReceived sets up the toolbar and asks for camera
 * permission, onBasePause stops the preview, onBaseResume restarts it, and onDestroy releases the
 * camera and cancels the coroutine scope. Permission results for request code 8 lead either to
 * camera setup and a preview start, or to a settings dialog whose return is noticed on resume. The
 * flags scanLocked and barcodeHandled gate detection. A failed link opens a scanner activity for
 * request code 34, and a non-OK result from it rearms scanning.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.keyexchange.KeyExchangePresenter
import app.prefs.PreferenceStore
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.MenuResources
import app.resources.ResourceIds
import app.resources.StringIds
import barcode.ScanResult
import camera.CameraSource
import com.google.android.gms.common.GoogleApiAvailability
import com.zenmedex.model.Organization
import com.scanner.camera.CameraSourcePreview
import com.scanner.camera.GraphicOverlay
import com.scanner.view.BarCodeScannerIdentityRequestActivity
import com.scanner.view.ScannerView
import com.utilities.AskPermission
import com.utilities.Constants
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.IDialogPermissionListener
import com.utilities.LocaleManager
import com.utilities.Utils
import detection.CameraCallback
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class QRCodeInviteActivity : BaseActivity(), ScannerView {
    private lateinit var toolbar: Toolbar
    private var titleText: TextView? = null
    private var descriptionText: TextView? = null
    private var cameraPreview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay? = null
    private var webView: WebView? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    /**
     * Set when the user leaves for app settings. onBaseResume clears it and runs initScanner
     * again, so permission is checked on return.
     */
    private var awaitingSettings = false

    private var cameraSource: CameraSource? = null
    private var tracker: PreferenceStore? = null
    private var eventLogger: KeyExchangePresenter? = null

    private var flashMenuItem: MenuItem? = null
    private var lastClickTime: Long = 0
    /**
     * startCameraPreview returns at once while this is false. It becomes true after a full grant
     * or an allow from the permission dialog.
     */
    private var cameraPermissionGranted = false
    /**
     * Set only by cancelScan and never cleared in this class. Once set, barcodes are ignored and
     * back presses do nothing.
     */
    private var scanLocked = false
    /**
     * Marks that a barcode is already being handled, so later frames are dropped. It is cleared on
     * resume, on a non-OK scanner result and when a deep link fails.
     */
    private var barcodeHandled = false
    /**
     * Index into flashIconIds and flashLabels, where 0 is off and 1 is on.
     */
    private var flashIndex = 0
    private var defaultCameraId = 0

    /**
     * Main dispatcher, so preview starts touch views on the UI thread. SupervisorJob keeps one
     * failed launch from cancelling the scope, and onDestroy cancels any delayed start still
     * pending.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val permissionRequestCode = 9001
    private val barcodeUrl: String = ""
    private var scannerCardId: String = ""

    private val flashModeCount = 1
    /**
     * Only the size of this array is read: two entries make toggleFlash alternate between index 0
     * and 1.
     */
    private val flashIcons = intArrayOf(defaultCameraId, flashModeCount)
    private val flashIconIds = intArrayOf(DrawableIds.ic_flash_off, DrawableIds.ic_flash_on)
    private val flashLabels = intArrayOf(StringIds.flash_off, StringIds.flash_on)

    /**
     * The accessibility labels join each visible heading string with the accessibility heading
     * suffix.
     */
    override fun setupViews() {
        super.setupViews()

        toolbar = findViewById(ResourceIds.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ResourceIds.root_layout)) { view, insets ->
            applyWindowInsets(view, insets)
        }

        titleText = findViewById(ResourceIds.title_text)
        descriptionText = findViewById(ResourceIds.description_text)
        cameraPreview = findViewById(ResourceIds.camera_preview)
        graphicOverlay = findViewById(ResourceIds.graphic_overlay)
        webView = findViewById(ResourceIds.web_view)
        coordinatorLayout = findViewById(ResourceIds.coordinator_layout)

        // TalkBack Accessibility content description
        Utils.delegateAccessibility(toolbar, getString(StringIds.qr_code_invite_title) + getString(StringIds.accessibility_heading))
        toolbar.setNavigationContentDescription(getString(StringIds.navigate_back))

        titleText?.let { text ->
            Utils.delegateAccessibility(text, getString(StringIds.scan_qr_code_text) + getString(StringIds.accessibility_heading))
        }
    }

    /**
     * Pads the top by the status bar and the bottom by the navigation bar, so nothing sits under
     * either bar.
     */
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.setPadding(0, statusBarInsets.top, 0, navBarInsets.bottom)
        return insets
    }

    override fun getLayoutResId(): Int = LayoutIds.activity_qr_code_invite

    override fun attachBaseContext(newBase: Context) {
        val lang = LocaleManager.getLanguage(newBase)
        super.attachBaseContext(LocaleManager.updateResources(newBase, lang))
    }

    /**
     * Creates the helpers, builds the scanner and then tries a flashless preview start. That start
     * does nothing unless cameraPermissionGranted is already true by then.
     */
    override fun onIntentReceived(savedInstanceState: Bundle?, intent: Intent?) {
        super.onIntentReceived(savedInstanceState, intent)
        tracker = PreferenceStore()
        eventLogger = KeyExchangePresenter()
        initScanner()
        startCameraPreview(false)
        Constants.SHOW_PASS_LOCK = false
    }

    /**
     * Only stops the preview. The camera source is kept so resume can start it again.
     */
    override fun onBasePause() {
        cameraPreview?.stop()
    }

    /**
     * barcodeHandled is reset so a returning user can scan again. Permission is asked again only
     * when the user was sent to system settings.
     */
    override fun onBaseResume() {
        try {
            barcodeHandled = false
            if (awaitingSettings) {
                awaitingSettings = false
                initScanner()
            }
            // Restores the current flash choice. For example, flashIndex 1 maps to flash_on, so
            // the preview restarts with the flash lit.
            startCameraPreview(flashLabels[flashIndex] == StringIds.flash_on)
        } catch (e: Exception) {
            Timber.e(e, "Error during onBaseResume")
        }
    }

    override fun onBaseStart() {}

    override fun onBarcodeDetected(mBarcode: ScanResult?) {
        val rawCode = mBarcode?.rawValue()
        // A code counts only when the scan is neither locked nor already handled. barcodeHandled
        // is set before posting to the UI thread, so frames arriving in the meantime are dropped.
        val validCode = if (!scanLocked && !barcodeHandled) rawCode else null
        if (validCode != null) {
            Constants.isFromWithinApp = true
            barcodeHandled = true
            runOnUiThread { openDeepLink(validCode) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // 34 is the request code used by startScannerActivity. RESULT_OK closes this screen.
            // Any other result rearms scanning and resets the flash to off, so the resume that
            // follows restarts the preview without flash.
            if (requestCode == 34) {
                if (resultCode == RESULT_OK) {
                    finish()
                } else {
                    barcodeHandled = false
                    flashIndex = 0
                    flashMenuItem?.apply {
                        setIcon(DrawableIds.ic_flash_off)
                        title = getString(StringIds.flash_off)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error in onActivityResult")
        }
    }

    override fun onBackPressed() {
        // While the scan is locked, back presses are swallowed.
        if (!scanLocked) {
            Constants.isFromWithinApp = true
            Constants.isLocked = false
            super.onBackPressed()
            finish()
        }
    }

    fun onClickButtons(view: View?) {
        view?.let {
            if (it.id == ResourceIds.cancel_button) {
                // Ignores a click that comes less than 1000 ms after the last accepted one. For
                // example, clicks at 5000 ms and 5600 ms run cancelScan only once.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
                lastClickTime = SystemClock.elapsedRealtime()
                cancelScan()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuResources.flash_menu, menu)
        // The flash item always starts titled as off, to match flashIndex 0.
        menu.findItem(ResourceIds.action_flash).title = getString(StringIds.flash_off)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera and cancels the scope, so no delayed preview start runs after
        // destruction.
        cameraPreview?.release()
        scope.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ResourceIds.action_flash) {
            toggleFlash(item)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Cached so that onActivityResult can reset the icon. It stays null until the menu has
        // been prepared.
        flashMenuItem = menu.findItem(ResourceIds.action_flash)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 8) {
            try {
                // An empty result array, as from an interrupted request, changes nothing.
                if (grantResults.isEmpty()) return
                var isAllPermissionGranted = true
                var permissionGranted = false
                // Any denied permission clears isAllPermissionGranted. If the system would show no
                // rationale for it, meaning it was denied with "don't ask again",
                // permissionGranted is set and the loop stops. For example, results [GRANTED,
                // DENIED] with a rationale available set neither flag, so the permission is
                // requested again.
                for (i in permissions.indices) {
                    val result = grantResults[i]
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isAllPermissionGranted = false
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            permissionGranted = true
                            break
                        }
                    }
                }
                when {
                    // The camera source must exist and the flag must be set before
                    // startCameraPreview, which checks the flag and needs a source.
                    isAllPermissionGranted -> {
                        initCameraSource()
                        cameraPermissionGranted = true
                        startCameraPreview(false)
                    }
                    permissionGranted -> showPermissionDeniedDialog()
                    else -> requestCameraPermission()
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    fun initCameraSource() {
        // Reuses an existing source. startCameraPreview nulls it after a failed start, so the next
        // call here builds a new one.
        if (cameraSource == null) {
            cameraSource = CameraSource(this, graphicOverlay)
        }
        try {
            // Uses the first back-facing camera and falls back to the default camera index when
            // the device has none.
            val cameraId = findBackCameraId() ?: defaultCameraId
            cameraSource?.apply {
                setCameraId(cameraId)
                setCallback(CameraCallback(this@QRCodeInviteActivity))
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to create or configure camera source.")
        }
    }

    fun toggleFlash(menuItem: MenuItem) {
        try {
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Utils.showMessage(getString(StringIds.flash_not_available), this, true)
                return
            }

            // (0 + 1) % 2 = 1 turns the flash on, and (1 + 1) % 2 = 0 turns it off again.
            flashIndex = (flashIndex + 1) % flashIcons.size
            menuItem.title = getString(flashLabels[flashIndex])
            menuItem.icon = ContextCompat.getDrawable(this, flashIconIds[flashIndex])

            // The flash state is passed only when the preview starts, so the preview is released
            // and started again with the new state. That state is read back from the menu title.
            cameraPreview?.release()
            val isFlashOn = menuItem.title.toString().equals(getString(StringIds.flash_on), ignoreCase = true)
            initCameraSource()
            startCameraPreview(isFlashOn)
        } catch (e: Exception) {
            Timber.e(e, "Error toggling flash in scanner.")
        }
    }

    fun initScanner() {
        try {
            // setupToolbar also stores the title as the session's current tag.
            setupToolbar(toolbar, getString(StringIds.qr_code_invite_title))
            // Asks for the camera permission with request code 8, which onRequestPermissionsResult
            // handles. Allow sets up the camera source and deny clears the permission flag.
            AskPermission(
                Constants.cameraPermissionsRequired,
                8,
                this,
                false,
                getString(StringIds.grant_camera_access),
                getString(StringIds.camera_scanner_permission_message),
                object : IDialogPermissionListener {
                    override fun onDialogAllowPressed() {
                        initCameraSource()
                        cameraPermissionGranted = true
                    }

                    override fun onDialogDenyPressed() {
                        cameraPermissionGranted = false
                    }
                }
            )
            toolbar.setNavigationOnClickListener { onToolbarBackClick(this, it) }
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize scanner functionality.")
        }
    }

    private fun onToolbarBackClick(activity: QRCodeInviteActivity, view: View) {
        run { activity.onBackPressed() }
    }

    private fun setupToolbar(toolbar: Toolbar, title: String) {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            val spannable = SpannableString(title)
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setTitle(spannable)
        }
        SessionState.getInstance()?.setCurrentTag(title)
    }

    fun openDeepLink(mUrl: String?) {
        try {
            // A null URL throws here, which sends control into the fallback below.
            val uri = mUrl?.toUri() ?: throw IllegalArgumentException("URL is null or invalid")
            startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK together with CLEAR_TASK starts the link in a fresh task, and
                // finishAffinity then closes this task's activities.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finishAffinity()
        } catch (e: Exception) {
            Timber.e(e, "Failed to handle deep link")
            // Any failure, such as no app handling the URI, rearms scanning. It then opens the
            // identity-request scanner, marked as a barcode without JWT, for request code 34 and
            // shows the invalid-code message.
            barcodeHandled = false
            startScannerActivity(this, BarCodeScannerIdentityRequestActivity::class.java, Bundle(), scannerCardId, false, true)
            Utils.showMessage(getString(StringIds.invalid_qr_code), this, true)
        }
    }

    private fun findBackCameraId(): Int? {
        // Uses the legacy Camera API. It returns the first back-facing index, or null when there
        // is none.
        val cameraCount = Camera.getNumberOfCameras()
        for (index in 0 until cameraCount) {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(index, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return index
        }
        return null
    }

    fun setAccessibilityImportance(importantForAccessibility: Int) {
        descriptionText?.importantForAccessibility = importantForAccessibility
        titleText?.importantForAccessibility = importantForAccessibility
    }

    private fun requestCameraPermission() {
        // Same request as in initScanner, but with the fourth argument true and a deny that does
        // nothing.
        AskPermission(
            Constants.cameraPermissionsRequired,
            8,
            this,
            true,
            getString(StringIds.grant_camera_access),
            getString(StringIds.camera_scanner_permission_message),
            object : IDialogPermissionListener {
                override fun onDialogAllowPressed() {
                    initCameraSource()
                    cameraPermissionGranted = true
                }

                override fun onDialogDenyPressed() {}
            }
        )
    }

    private fun showPermissionDeniedDialog() {
        DialogBox(
            this,
            resources.getString(StringIds.grant_camera_access),
            resources.getString(StringIds.camera_scanner_permission_message),
            resources.getString(StringIds.open_settings),
            resources.getString(StringIds.cancel),
            object : IDialogBoxListener {
                override fun onDialogOkPressed() {
                    // Opens this package's app-details settings screen in a new task, where the
                    // camera permission can be granted by hand.
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + this@QRCodeInviteActivity.packageName)
                    )
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    // Marks that the user left for settings, so onBaseResume asks for the
                    // permission again on return.
                    awaitingSettings = true
                }

                override fun onDialogCancelPressed() {
                    awaitingSettings = false
                }

                override fun getInputData(input: CharSequence) {}

                override fun getListSelectData(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
            }
        )
    }

    fun startCameraPreview(flashOn: Boolean) {
        // Without permission, nothing is started.
        if (!cameraPermissionGranted) return

        scope.launch {
            // Waits 500 ms before starting. Because this runs on the scope, onDestroy cancels a
            // start still waiting.
            delay(500L)
            // Only starts when Play services is available and a camera source exists. Otherwise
            // the preview stays as it was.
            if (checkPlayServices()) {
                cameraSource?.let { source ->
                    try {
                        cameraPreview?.apply {
                            start(source, graphicOverlay, flashOn)
                            visibility = View.VISIBLE
                        }
                    } catch (e: IOException) {
                        Timber.e(e, "Camera start failed.")
                        // After a failed start, the source is released and nulled, so
                        // initCameraSource creates a fresh one. When the camera itself was not
                        // found, the preview is hidden 100 ms later.
                        source.release()
                        cameraSource = null
                        e.message?.takeIf { it.contains("Could not find requested camera.") }?.let {
                            cameraPreview?.postDelayed({ hidePreview(this@QRCodeInviteActivity) }, 100)
                        }
                    }
                }
            }
        }
    }

    fun cancelScan() {
        try {
            // The texts are hidden from accessibility and scanning is locked before the screen
            // finishes, so no barcode or back press is handled meanwhile.
            setAccessibilityImportance(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            scanLocked = true
            // The flash item is hidden only when the menu has been inflated.
            if (toolbar.menu.size() > 0) toolbar.menu.findItem(ResourceIds.action_flash).isVisible = false
            finish()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    private fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(applicationContext)
        // Any nonzero status shows the library's error dialog with request code 9001 and returns
        // false, so no preview starts.
        return if (resultCode != 0) {
            val dialog = apiAvailability.getErrorDialog(this, resultCode, permissionRequestCode)
            dialog?.show()
            false
        } else true
    }

    private fun hidePreview(activity: QRCodeInviteActivity) {
        activity.cameraPreview?.visibility = View.GONE
    }

    private fun startScannerActivity(
        activity: Activity,
        destination: Class<*>,
        extras: Bundle?,
        scannerCardId: String,
        isFromValidSignature: Boolean,
        isFromOtherBarcodeWithoutJwt: Boolean
    ) {
        // CLEAR_TOP removes activities above an existing instance of the destination. The extras
        // bundle is added last, so its keys override the three named extras. The result comes back
        // to onActivityResult under code 34.
        val intent = Intent(activity, destination).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("SCANNER_CARD_ID", scannerCardId)
            putExtra("IS_FROM_VALID_SIGNATURE", isFromValidSignature)
            putExtra("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", isFromOtherBarcodeWithoutJwt)
            extras?.let { putExtras(it) }
        }
        activity.startActivityForResult(intent, 34)
    }
}
