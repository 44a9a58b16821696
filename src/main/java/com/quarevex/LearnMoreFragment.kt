/*
 * Shows a note on how a card is issued, as plain text in a TextView and as HTML in a WebView, and
 * gives the toolbar a bold "learn more" title. createView drives everything in a fixed order: it
 * inflates the layout, binds the toolbar and views through onViewInflated, sets the title, reads
 * the issuance type from the arguments, and then fills the note. The views must be bound before
 * the note is shown, because showIssuanceNote and loadNoteHtml dereference them with !!. The
 * WebView's dark rendering follows the dark-mode choices stored in PreferenceStore.
 */
package com.quarevex

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.dorbedex.dorbedex.BaseDashboardActivity
import com.utilities.Utils
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import timber.log.Timber

class LearnMoreFragment : BaseFragment() {

    private lateinit var toolbar: Toolbar
    private var noteView: TextView? = null
    /**
     * Comes from the "CARD_ISSUANCE_TYPE" argument and stays null when there are no arguments.
     */
    private var cardIssuanceType: String? = null
    private var webView: WebView? = null
    private fun readIssuanceType() {
        // The block runs only when arguments exist, so requireArguments inside it cannot throw.
        arguments?.apply {
            cardIssuanceType = requireArguments().getString("CARD_ISSUANCE_TYPE")
        }
    }

    private fun showIssuanceNote() {
        // If the type is missing, both views are left as the layout inflated them.
        if (!Utils.isNull(cardIssuanceType)) {
            when {
                // The match ignores case, so "Institution-Issued" matches. Every other value,
                // including unknown ones, gets the self-issued note.
                cardIssuanceType.equals("institution-issued", true)
                -> {
                    noteView!!.text = resources.getString(R.string.institution_issued_note)
                    // The same string feeds both views, and the WebView renders it as HTML.
                    loadNoteHtml(webView, resources.getString(R.string.institution_issued_note))
                }
                else -> {
                    noteView!!.text = resources.getString(R.string.self_issued_note)
                    loadNoteHtml(webView, resources.getString(R.string.self_issued_note))
                }
            }
        }
    }

    private fun setToolbarTitle(mTitle: String) {
        (activity as AppCompatActivity?)?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val spannableTitle = SpannableString(mTitle)

        // The span covers index 0 to the full length, so the whole title is bold.
        spannableTitle.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableTitle.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        (activity as AppCompatActivity?)?.supportActionBar!!.title = spannableTitle

        toolbar.apply {
            // The plain title is the spoken label, and the heading flag lets screen readers jump
            // to the toolbar.
            contentDescription = mTitle
            ViewCompat.setAccessibilityHeading(toolbar, true)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadNoteHtml(webView: WebView?, message: String) {
        webView!!.visibility = View.VISIBLE
        webView.settings
        webView.settings.setSupportMultipleWindows(true)

        // Together with multiple-window support, the chrome client from Utils handles links that
        // ask for a new window.
        webView.webChromeClient = Utils.redirectWebViewBlankTargetToBrowser()
        webView.settings.javaScriptEnabled = true
        val preferenceManager = PreferenceStore()
        try {
            // forceDark exists only from API 29. On older versions the step is skipped, and any
            // exception is logged at debug level while loading continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // System default (or no stored choice) => FORCE_DARK_AUTO
                // Forcing dark mode + forced dark mode enabled => FORCE_DARK_ON
                // Forcing light mode + forced dark mode disabled => FORCE_DARK_OFF
                if (preferenceManager.containsKey("DARK_MODE_SYSTEM_DEFAULT", context) && (!preferenceManager.getBoolean(
                        context,
                        "DARK_MODE_SYSTEM_DEFAULT"
                    ))
                ) {
                    if (preferenceManager.getBoolean(context, "DARK_MODE")) {
                        webView.settings.forceDark = WebSettings.FORCE_DARK_ON
                    } else {
                        webView.settings.forceDark = WebSettings.FORCE_DARK_OFF
                    }
                } else {
                    webView.settings.forceDark = WebSettings.FORCE_DARK_AUTO
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
        // Lets script open windows without a user gesture, and those requests also reach the
        // chrome client.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.loadDataWithBaseURL("", message, "text/html", "UTF-8", "")
    }

    override fun onViewInflated(v: View?) {
        // The toolbar belongs to the activity's layout, not this fragment's.
        toolbar = requireActivity().findViewById<View>(R.id.toolbar) as Toolbar
        noteView = v!!.findViewById(R.id.idee_issuance_note)
        webView = v.findViewById(R.id.idee_web_view)
    }

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ):
            View {
        val v = inflater!!.inflate(R.layout.fragment_learn_more, container, false)
        onViewInflated(v)
        // The options menu is then cleared in onCreateOptionsMenu, so this screen shows no menu
        // items.
        setHasOptionsMenu(true)
        val title = resources.getString(R.string.learn_more)
        setToolbarTitle(title)
        readIssuanceType()
        showIssuanceNote()
        // Hides logout through a static call on the dashboard activity.
        BaseDashboardActivity.showLogout(false)
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items added earlier by the activity or by other fragments.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    companion object {
        var LEARN_MORE_TAG = "LearnMore"
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
    }
}
