/*
 * Builds a screen whose context uses the stored language and whose window is screenshot-protected.
 * The toolbar shows the session's current tag in bold, and its up arrow goes back.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.resources.LayoutIds
import app.resources.ResourceIds
import com.utilities.LocaleManager

class NoInternetConnectionActivity : AppCompatActivity() {

    /**
     * Stays null when the launching intent has no extras or no CONNECTION_STATUS string.
     */
    private var connectionStatus: String? = null
    private lateinit var toolbar: Toolbar

    private fun readIntentExtras() {
        if (intent.extras != null) {
            val extras: Bundle? = intent.extras
            connectionStatus = extras!!.getString("CONNECTION_STATUS")
        }
    }

    private fun initToolbar() {
        toolbar = findViewById(ResourceIds.toolbar)
    }

    /**
     * Pads only the top, by the status bar height, so the content starts below it. Returning the
     * insets unconsumed lets child views still receive them.
     */
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        view.setPadding(0, statusBarInsets.top, 0, 0)
        return insets
    }

    private fun navigateBack(activity: NoInternetConnectionActivity, view: View) {
        activity.onBackPressed()
    }

    private fun setupActionBar(mToolBar: Toolbar, mTitle: String) {
        setSupportActionBar(mToolBar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // The span runs from 0 to length, so the whole title is bold. EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge from taking the bold style.
        val spannableString = SpannableString(mTitle).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        supportActionBar!!.title = spannableString
    }

    /**
     * The base context is wrapped before the activity attaches, so every resource this screen
     * loads resolves in the language returned by LocaleManager.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = LocaleManager.getLanguage(newBase)
        super.attachBaseContext(LocaleManager.updateResources(newBase, lang))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and blanks the screen in the recent-apps view. It is set
        // before the content view is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(LayoutIds.activity_no_internet_connection)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ResourceIds.root_layout)) { view, insets ->
            applyWindowInsets(view, insets)
        }

        // Must run before setupActionBar reads the lateinit toolbar. Reading it uninitialized
        // would throw.
        initToolbar()
        readIntentExtras()

        // Throws if SessionState has no instance. The title is whatever tag was stored last, for
        // example the title QRCodeInviteActivity.setupToolbar stores.
        val mTitle = SessionState.getInstance()!!.getCurrentTag()
        val mToolBar: Toolbar = toolbar

        setupActionBar(mToolBar, mTitle)

        // The up arrow calls onBackPressed, so it acts the same as the system back button.
        mToolBar.setNavigationOnClickListener { view ->
            navigateBack(this, view)
        }
    }
}
