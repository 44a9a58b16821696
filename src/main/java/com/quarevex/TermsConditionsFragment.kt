package com.quarevex

import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.dorbedex.dorbedex.BaseDashboardActivity
import com.zenmedex.model.Organization
import com.utilities.Utils
import com.utilities.UtilsNew
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.MenuResources
import app.resources.ResourceIds
import app.resources.StringIds
import timber.log.Timber

/**
 * Shows the terms page passed as a URL in the arguments inside a WebView, under a bold toolbar
 * title.
 */
class TermsConditionsFragment : BaseFragment(), View.OnClickListener {
    private var organization: Organization? = null
    private var webView: WebView? = null
    private lateinit var toolbar: Toolbar
    private var termsLayout: LinearLayout? = null
    private var bundle: Bundle? = null
    private var termsCondition: String? = ""
    private var cardName: String? = ""
    private var selectDataPosition: String? = ""

    private fun setupToolbar() {
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setHomeButtonEnabled(true)

        // The bold span covers the whole title, from 0 to its length.
        val titleString: Spannable = SpannableString(getString(StringIds.terms_conditions_title))
        titleString.setSpan(StyleSpan(Typeface.BOLD), 0, titleString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = titleString
        // The plain title string is set as the toolbar content description so screen readers
        // announce it without styling.
        toolbar.contentDescription = getString(StringIds.terms_conditions_title)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        // Throws if the layout has no WebView with this id.
        webView = view?.findViewById<WebView>(ResourceIds.webview)!!
        termsLayout = view!!.findViewById(ResourceIds.agree_menu_item)
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater!!.inflate(LayoutIds.activity_termsconditions, container, false)
        onViewInflated(view)
        // Needs termsLayout, which onViewInflated has just set; calling it earlier would throw.
        onBaseReady()
        setupToolbar()
        prepareScreen()

        BaseDashboardActivity.setLoading(false)
        bundle = Bundle()
        // Arguments must be read before setupWebView, which loads termsCondition as the URL.
        loadArguments()
        webView?.settings?.setLoadWithOverviewMode(true)
        webView?.settings?.setUseWideViewPort(true)

        // termsCondition is passed on as the URL; when it is null, nothing is loaded.
        setupWebView(webView, termsCondition)

        setHasOptionsMenu(true)

        return view
    }

    override fun onBaseReady() {
        termsLayout!!.setOnClickListener(this)
    }

    /** The terms page replaces a form, so a keyboard left open there is closed. */
    private fun prepareScreen() {
        Utils.hideSoftKeyboard(activity)
    }

    override fun onClick(view: View) {
        when (view.id) {

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so items from the previous screen do not stay alongside this
        // menu.
        menu.clear()
        inflater.inflate(MenuResources.menu_more_tab, menu)
        super.onCreateOptionsMenu(menu, inflater)
        Utils.getIncreasedSizeMenuItemText(activity, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The agree item is hidden, yet its title is still recoloured white below.
        val search = menu.findItem(ResourceIds.agree_menu_item).setVisible(false)
        val spani: Spannable = SpannableString(
            search.title
        )
        spani.setSpan(
            getResources().getColor(ColorIds.white)
                .let { ForegroundColorSpan(it) }, 0, spani.length, 0
        )
        search.title = spani
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Configures the WebView to load and display content from a given URL.
     *
     * This function sets up the WebView with several configurations:
     * 1. It allows for multiple windows to be supported.
     * 2. Redirects blank targets to a browser by setting a custom WebChromeClient.
     * 3. Sets a custom WebViewClient to handle page navigation events.
     * 4. Adjusts cache settings based on network availability.
     * 5. Allows JavaScript to open windows automatically.
     *
     * @param webView The WebView instance to set up.
     * @param mUrl The URL of the content to display in the WebView.
     */
    private fun setupWebView(webView: WebView?, mUrl: String?) {
        // Any failure during setup is logged and leaves the WebView without its page.
        try {
            webView!!.apply {
                settings.apply {
                    // Allow multiple windows
                    setSupportMultipleWindows(true)

                    // Set a WebChromeClient to handle redirect of blank targets
                    webChromeClient = Utils.redirectWebViewBlankTargetToBrowser()

                    // Set a WebViewClient to handle page navigation events
                    webViewClient = object : WebViewClient() {
                        // onLoginSuccess runs whenever a page finishes, including redirects inside
                        // the WebView.
                        override fun onPageFinished(view: WebView, url: String) {
                            onLoginSuccess()
                        }

                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            onRegisterClicked()
                            isCancelable = true
                        }
                    }

                    // Adjust cache settings based on network availability
                    UtilsNew.setWebSettings(settings)
                    // LOAD_DEFAULT is set first so that a reused WebView never keeps the offline
                    // mode.
                    cacheMode = WebSettings.LOAD_DEFAULT

                    if (!Utils.isNetworkAvailable(activity)) {
                        // Offline, a cached copy is used when there is one, before falling back to
                        // the network.
                        cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                    }

                    // Allow JavaScript to open windows automatically
                    javaScriptCanOpenWindowsAutomatically = true
                }
            }


            // Load the provided URL in the WebView
            if (mUrl != null)
                webView.loadUrl(mUrl)

        } catch (e: Exception) {
            // Handle any exceptions that might occur during setup
            Timber.e(e)
        }
    }

    private fun loadArguments() {
        // Each missing key leaves its field null, replacing the empty-string defaults.
        if (arguments != null) {
            termsCondition = requireArguments().getString("TERMS_CONDITION")
            cardName = requireArguments().getString("CARD_NAME")
            selectDataPosition = requireArguments().getString("SELECT_DATA_POSITION")
            organization = requireArguments().getParcelable("ORGANIZATION_MODEL")
        }
    }

    companion object {
        private var TAG = "TermsConditions"
    }
}
