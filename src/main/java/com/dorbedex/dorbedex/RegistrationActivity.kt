package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutIds
import app.resources.ResourceIds
import com.camera.overlay.CameraOverlayActivity
import com.quarevex.RegisterEmailFragment
import com.quarevex.RegistrationFragment
import com.utilities.LocaleManager
import com.utilities.Utils

/**
 * Hosts RegistrationFragment, the new-user registration form, when the caller passes the email
 * (EMAIL_ID_REGISTRATION), else RegisterEmailFragment, the email step. The extras the caller passes
 * (EMAIL_ID_REGISTRATION and the gravatar values) become the fragment's arguments, and the
 * fragment finishes this activity once registration is verified.
 */
class RegistrationActivity : BaseActivity() {

    override fun getLayoutResId(): Int = LayoutIds.activity_login_email_phone

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.updateResources(newBase, LocaleManager.getLanguage(newBase)))
    }

    override fun onIntentReceived(savedInstanceState: Bundle?, intent: Intent?) {
        setSupportActionBar(findViewById<Toolbar>(ResourceIds.toolbar))
        val registrationFragment = if (intent?.hasExtra("EMAIL_ID_REGISTRATION") == true) RegistrationFragment() else RegisterEmailFragment()
        registrationFragment.arguments = intent?.extras
        Utils.callFragmentWithoutBundle(registrationFragment, this, "Register")
    }

    /** Once the camera (8) or photo library (7) access the form asked for is granted, opens that source. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) return
        when (requestCode) {
            7 -> Utils.galleryOpen(this, 1)
            8 -> Utils.startActivityResult(this, CameraOverlayActivity::class.java, 2, true)
        }
    }

    override fun onBaseStart() {
    }

    override fun onBaseResume() {
    }

    override fun onBasePause() {
    }
}
