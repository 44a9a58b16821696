package com.scanner.view

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.keyexchange.Session
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import barcode.ScanResult
import com.auth0.android.jwt.JWT
import camera.CameraSource
import com.quarevex.IdentityRequestFragment
import com.scanner.camera.CameraSourcePreview
import com.scanner.camera.GraphicOverlay
import detection.CameraCallback
import timber.log.Timber
import java.io.IOException

/**
 * Scans the QR code of an identity request and then shows the request (IdentityRequestFragment)
 * with the extras this activity was started with.
 */
@Suppress("DEPRECATION")
class BarCodeScannerIdentityRequestActivity : AppCompatActivity(), ScannerView {

    private var cameraPreview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay? = null
    private var cameraSource: CameraSource? = null

    /** Set once a code was read, so later frames do not open the request again. */
    @Volatile
    private var codeHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_qr_code_invite)
        val toolbar = findViewById<Toolbar>(ResourceIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(StringIds.qr_code_invite_title)
        toolbar.setNavigationOnClickListener { finish() }
        cameraPreview = findViewById(ResourceIds.camera_preview)
        graphicOverlay = findViewById(ResourceIds.graphic_overlay)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    /** The layout's Cancel button (android:onClick), shared with the invite scanner: closes the scanner. */
    fun onClickButtons(view: View?) = finish()

    override fun onResume() {
        super.onResume()
        startCamera()
    }

    override fun onPause() {
        super.onPause()
        cameraPreview?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraPreview?.release()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                finish()
            }
        }
    }

    private fun startCamera() {
        if (codeHandled) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val source = cameraSource ?: CameraSource(this, graphicOverlay).also {
            it.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK)
            it.setCallback(CameraCallback(this))
            cameraSource = it
        }
        try {
            cameraPreview?.start(source, graphicOverlay, false)
        } catch (e: IOException) {
            Timber.e(e, "Camera start failed.")
            source.release()
            cameraSource = null
        }
    }

    /**
     * The first code read is kept as the request token and the request is shown; a code that is not an identity
     * request (a JWT) shows the page that says there is no information for it.
     */
    override fun onBarcodeDetected(mBarcode: ScanResult?) {
        val rawValue = mBarcode?.rawValue() ?: return
        if (codeHandled) return
        codeHandled = true
        runOnUiThread {
            cameraPreview?.stop()
            Session.sharedInstance?.token = rawValue
            val fragment = IdentityRequestFragment()
            fragment.arguments = (intent.extras ?: Bundle()).apply {
                putBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", runCatching { JWT(rawValue) }.isFailure)
            }
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, IdentityRequestFragment::class.java.simpleName)
                .commit()
        }
    }

    companion object {
        private const val CAMERA_PERMISSION_REQUEST = 8
    }
}
