package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutIds
import app.resources.ResourceIds
import com.quarevex.RegistrationFragment
import com.utilities.LocaleManager
import com.utilities.Utils

/**
 * Hosts RegistrationFragment, the new-user registration form. The extras the caller passes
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
        val registrationFragment = RegistrationFragment()
        registrationFragment.arguments = intent?.extras
        Utils.callFragmentWithoutBundle(registrationFragment, this, "Register")
    }

    override fun onBaseStart() {
    }

    override fun onBaseResume() {
    }

    override fun onBasePause() {
    }
}
