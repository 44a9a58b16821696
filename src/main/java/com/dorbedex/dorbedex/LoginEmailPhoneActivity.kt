/*
 * Runs the email sign-in screen: it installs the toolbar, inset padding and a back callback, then
 * loads RegisterEmailFragment into the container. Every back press, from the system or the toolbar
 * arrow, reaches handleBackPressed, which branches on back stack depth: at depth one it steps
 * through the institute, organization list and email form layouts, then leaves with result code
 * 27; deeper, it retitles the toolbar and pops. If that throws, the callback is switched off and
 * the onBackPressed override runs a parallel path keyed on fragment type.
 */
package com.dorbedex.dorbedex

import app.about.AboutFragment
import app.about.AppStatsFragment
import app.about.InfoWebViewFragment
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.quarevex.RegisterEmailFragment
import com.utilities.LocaleManager
import com.utilities.Utils
import region.RegionListFragment
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import timber.log.Timber
import java.util.Locale

/**
 * Login screen that hosts RegisterEmailFragment (the email sign-in form) and routes back presses
 * by fragment back stack depth and by which login layout is visible.
 */
class LoginEmailPhoneActivity : BaseActivity() {

    /**
     * Assigned in setupViews; onResume and setupToolbar read it, so both must run after that call
     * or the lateinit access throws.
     */
    private lateinit var toolbar: Toolbar
    /**
     * Created in onIntentReceived; the error path in handleBackPressed toggles it, so no back
     * press may be handled before that method has run.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    companion object {
        /** Forwards back presses from the dispatcher callback to [handleBackPressed]. */
        internal fun dispatchBackPress(activity: LoginEmailPhoneActivity) {
            activity.handleBackPressed()
        }

        /**
         * Pads the root by the status bar height on top and the navigation bar height at the
         * bottom, leaving left and right at zero; the insets are returned unconsumed so child
         * views still receive them.
         */
        private fun applyInsetsPadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                view.setPadding(
                    0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                    0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                )
                return insets
            }

        /** Called from [onIntentReceived] via setNavigationOnClickListener. */
        private fun onNavigationClick(activity: LoginEmailPhoneActivity, view: View) {
            // Sends the toolbar arrow through the dispatcher so it follows the same path as a
            // system back press.
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onBaseStart() {
    }

    override fun onBaseResume() {
        // When the session's rotated flag is set, the flag is cleared before the screen closes, so
        // a later resume does not close again on the same flag; the !! throws if there is no
        // session instance.
        val session = SessionState.getInstance()
        if (session!!.isRotated()) {
            SessionState.getInstance()!!.setRotated(false)
            finish()
        }
    }

    public override fun setupViews() {
        super.setupViews()
        toolbar = findViewById<View>(ResourceIds.toolbar) as Toolbar
    }

    override fun getLayoutResId(): Int = LayoutIds.activity_login_email_phone

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with resources set to the stored language, so every getString in
        // this activity returns text in that language.
        super.attachBaseContext(LocaleManager.updateResources(newBase, LocaleManager.getLanguage(newBase)))
    }

    public override fun onIntentReceived(savedInstanceState: Bundle?, bundle: Intent?) {
        super.onIntentReceived(savedInstanceState, bundle)
        // Must come before setupToolbar, which dereferences supportActionBar with !! and would
        // throw if no action bar had been set.
        setSupportActionBar(toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ResourceIds.main)) { view, insets ->
            applyInsetsPadding(view, insets)
        }
        // Handle back press via OnBackPressedDispatcher
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dispatchBackPress(this@LoginEmailPhoneActivity)
            }
        }
        // Enabled from the start, so it takes back presses ahead of the default handling;
        // registering with this as lifecycle owner removes it when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        findViewById<Toolbar>(ResourceIds.toolbar).setNavigationOnClickListener { view ->
            onNavigationClick(this, view)
        }
        // Shows the email sign-in form as the first fragment in the container.
        Utils.callFragmentWithoutBundle(RegisterEmailFragment(), this, RegisterEmailFragment.tag)
        setupToolbar(toolbar,resources.getString(StringIds.sign_in))

    }

    override fun onBasePause() {
    }

    override fun onResume() {
        super.onResume()
        // Marks the toolbar as an accessibility heading on every resume, so screen readers
        // announce it as the screen's heading.
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Handles back navigation according to the fragment back stack depth.
     * Manages visibility of the login layouts and updates the Toolbar title accordingly.
     */
    private fun handleBackPressed() {
        Utils.hideSoftKeyboard(this)
        val currentFragment = supportFragmentManager.findFragmentById(ResourceIds.fragment_container)
        Timber.tag("Log In").d("Current fragment: ${currentFragment?.javaClass?.simpleName}")
        Timber.tag("Log In").d("Handling back press at stack count: ${supportFragmentManager.backStackEntryCount}")

        try {
            // Depth one is the root form's entry; the else branch covers both zero and three or
            // more entries.
            val count = supportFragmentManager.backStackEntryCount
            when {
                count == 1 -> {
                    // At depth one with any other fragment on top, this branch does nothing and
                    // the press ends here.
                    if (currentFragment is RegisterEmailFragment) {
                        Timber.tag("Log In").d("Back at root, falling back to super")
                        updateLoginLayoutVisibility()
                    }
                }
                count == 2 -> {
                    // updateToolbarForFragment returns false for every fragment, so this always
                    // pops, after any toolbar changes it made have taken effect.
                    if (!updateToolbarForFragment(currentFragment)) {
                        Timber.tag("Log In").d("Back at level 2, falling back to super")
                        supportFragmentManager.popBackStack()
                    }
                }
                else -> {
                    // updateToolbarForChildFragment likewise returns false for every fragment, so
                    // the stack is popped once the title has been restored.
                    if (!updateToolbarForChildFragment(currentFragment)) {
                        Timber.tag("Log In").d("General back, falling back to super")
                         supportFragmentManager.popBackStack()
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag("Log In").e(e, "Exception in handleBackPressed")
            // Disabling the callback first means the super.onBackPressed calls inside the override
            // go to the default handling instead of re-entering handleBackPressed; finally turns
            // it back on even if that call throws.
            backPressedCallback.isEnabled = false
            try {
                onBackPressed()
            } finally {
                backPressedCallback.isEnabled = true
            }
        }
    }

    /**
     * Manages which view is currently displayed in the Login screen.
     * e.g. Hides the organization list and shows the email login form, or leaves the screen.
     */
    private fun updateLoginLayoutVisibility() {
        val v1 = findViewById<LinearLayout>(ResourceIds.institute_layout) // Institute layout
        val v2 = findViewById<LinearLayout>(ResourceIds.email_login_layout) // Email login form
        val v3 = findViewById<ListView>(ResourceIds.list_view_organization_data) // Organization ListView
        val v4 = findViewById<LinearLayout>(ResourceIds.linear_list_view) // Organization list container

        // Example: institute layout visible and session exported gives the org list and its
        // container shown, with the institute layout and email form hidden.
        if (isViewVisible(v1)) {
            val session = SessionState.getInstance()
            if (session?.isExported() == true) {
                Timber.tag("Log In").d("SSO - Showing org list")
                hideView(v1); showView(v4); showView(v3); hideView(v2)
                return
            }
        }

        // Reached when the institute layout is visible but the session is not exported or there is
        // no session instance.
        if (isViewVisible(v1)) {
            Timber.tag("Log In").d("Standard - Showing email login")
            hideView(v1); hideView(v4); hideView(v3); showView(v2)
            return
        }

        // From the organization list, with both its container and the list visible, a press goes
        // back to the email form.
        if (isViewVisible(v4)) {
            if (isViewVisible(v3)) {
                Timber.tag("Log In").d("Switching to email login from org list")
                hideView(v1); hideView(v4); hideView(v3); showView(v2)
                return
            }
        }

        Timber.tag("Log In").d("Exiting from email fragment")
        // No layout step was left, so the activity reports result code 27, clears the session's
        // queued flag and leaves through Utils.onBackPressed.
        setResult(27)
        SessionState.getInstance()?.setQueued(false)
        Utils.onBackPressed(this)
    }

    /**
     * Updates the Toolbar title when returning from a child fragment to a parent fragment.
     * @return always false, so the caller pops the back stack.
     */
    private fun updateToolbarForChildFragment(fragment: Fragment?): Boolean {
        var handled = false
        when (fragment) {
            is RegionListFragment -> {
                // Restores the sign-in title and lets the fragment contribute menu items again.
                setupToolbar(toolbar,getString(StringIds.sign_in))
                fragment.setHasOptionsMenu(true)
            }
            is InfoWebViewFragment, is AppStatsFragment -> {
                setupToolbar(toolbar,getString(StringIds.sign_in))
                fragment?.setHasOptionsMenu(true)
            }
            else -> handled = false
        }
        return handled
    }

    /**
     * Updates the Toolbar title for primary login sub-screens.
     * @return always false, so the caller pops the back stack.
     */
    private fun updateToolbarForFragment(fragment: Fragment?): Boolean {
        var handled = true
        when (fragment) {
            is RegisterEmailFragment -> handled = false
            is InfoWebViewFragment -> {
                // Retitles only when the current title is one of the five info titles; otherwise
                // the title is left as is before the pop.
                if (isActionBarTitleMatch()) {
                    setupToolbar(toolbar,getString(StringIds.sign_in))
                    fragment.setHasOptionsMenu(true)
                }
                handled = false
            }
            is AboutFragment -> {
                setupToolbar(toolbar,getString(StringIds.sign_in))
                fragment.setHasOptionsMenu(true)
                handled = false
            }
            else -> handled = false
        }
        return handled
    }

    private fun hideView(v: View) { v.visibility = View.GONE }
    private fun showView(v: View) { v.visibility = View.VISIBLE }
    private fun isViewVisible(v: View) = v.visibility == View.VISIBLE

    /** Sets up the Toolbar title, theme colors, and back button. */

    private fun setupToolbar(mToolbar: Toolbar, mTitle: String) {
        mToolbar.setBackgroundColor(resources.getColor(ColorIds.toolbar_background))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbar.navigationContentDescription = getString(StringIds.back_button_description)
        val s = SpannableString(mTitle)
        // Bolds the whole title: the span runs from index 0 to the full length.
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar!!.title = s
    }

    private fun isActionBarTitleMatch(): Boolean {
        val actionBarTitles = arrayOf(
            StringIds.info_title_first,
            StringIds.info_title_second,
            StringIds.info_title_third,
            StringIds.info_title_fourth,
            StringIds.info_title_fifth
        )

        // Both sides are lowercased with Locale.ROOT, so the match ignores case without depending
        // on the device locale; a null action bar title matches none of the five.
        val actionBartext = actionBarTitles.map { getString(it).lowercase(Locale.ROOT) }
        val actionBarTitle = supportActionBar?.title?.toString()?.lowercase(Locale.ROOT)
        val isContainTitle = actionBartext.contains(actionBarTitle)
        return isContainTitle
    }

    /**
     * Reached through the explicit call in the error path, not from the dispatcher, since
     * the enabled callback takes normal back presses.
     */
    override fun onBackPressed() {
        // Makes the same kinds of decisions as handleBackPressed but chooses by fragment type; the
        // layout branch tests isPrinted where updateLoginLayoutVisibility tests isExported.
        val fragment = supportFragmentManager.findFragmentById(ResourceIds.fragment_container)
        when (fragment) {
            is RegionListFragment -> {
                // Handle RegionList fragment back press
                setupToolbar(toolbar,resources.getString(StringIds.log_in))
                // Pop the RegionList fragment to show the previous fragment
                supportFragmentManager.popBackStack()
            }
            is InfoWebViewFragment -> {
                // Handle WebView fragment back press
                setupToolbar(toolbar,resources.getString(StringIds.log_in))
                super.onBackPressed()
            }
            is AboutFragment -> {
                // Handle About fragment back press
                setupToolbar(toolbar,resources.getString(StringIds.log_in))
                super.onBackPressed()
            }
            is AppStatsFragment -> {
                // Handle AppStats fragment back press
                setupToolbar(toolbar,resources.getString(StringIds.log_in))
                super.onBackPressed()
            }
            else -> {
                // Handle other fragments' back press
                val v1: LinearLayout = findViewById<View>(ResourceIds.institute_layout) as LinearLayout
                val v2: LinearLayout = findViewById<View>(ResourceIds.email_login_layout) as LinearLayout
                val v3: ListView = findViewById<View>(ResourceIds.list_view_organization_data) as ListView

                val v4: LinearLayout = findViewById<View>(ResourceIds.linear_list_view) as LinearLayout

                // The !! throws if no session instance exists, unlike the null-tolerant check in
                // updateLoginLayoutVisibility.
                if (v1.visibility == View.VISIBLE && SessionState.getInstance()!!
                        .isPrinted()
                ) {
                    v1.visibility = View.GONE
                    v4.visibility = View.VISIBLE
                    v3.visibility = View.VISIBLE
                    v2.visibility = View.GONE
                    return
                }
                if (v1.visibility == View.VISIBLE) {
                    v1.visibility = View.GONE
                    v4.visibility = View.GONE
                    v3.visibility = View.GONE
                    v2.visibility = View.VISIBLE
                    return
                }

                if (v4.visibility == View.VISIBLE) {
                    if (v3.visibility == View.VISIBLE) {
                        v1.visibility = View.GONE
                        v4.visibility = View.GONE
                        v3.visibility = View.GONE
                        v2.visibility = View.VISIBLE
                        return
                    }
                }
                // Same exit as the layout path: result code 27, queued flag cleared, then
                // Utils.onBackPressed.
                setResult(27)
                SessionState.getInstance()?.setQueued(false)
                Utils.onBackPressed(this)
            }
        }
    }
}
