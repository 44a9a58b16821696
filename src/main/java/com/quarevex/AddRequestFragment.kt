/*
 * Hosts a WebView that loads a request form whose URL is built from fragment arguments and stored
 * user details, and styles the host activity's toolbar around it. createView runs the steps in a
 * fixed order: toolbar lookup and styling, then argument reading, then WebView setup, which needs
 * the three lateinit argument fields already assigned. The WebViewClient shares loadedUrl with the
 * URL builder. A failure on a URL starting with loadedUrl opens an error dialog whose listener
 * pops the back stack on cancel. A failure on any other URL reloads loadedUrl from cache.
 */
package com.quarevex

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.login.LoginUrls
import com.utilities.DialogBox
import com.utilities.Utils
import com.utilities.UtilsNew
import java.util.Locale
import app.prefs.PreferenceStore
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import timber.log.Timber

class AddRequestFragment : BaseFragment() {

    private lateinit var webViewAddRequest: WebView
    private var prefs: PreferenceStore =
        PreferenceStore()

    private lateinit var mInstituteType: String
    private lateinit var mZipCode: String
    private lateinit var mCountryCode: String
    /**
     * Form URL without the trailing Utils.urlParams(). It stays empty until setupWebView assigns
     * it, and onReceivedError compares failing URLs against it as a prefix.
     */
    private var loadedUrl = ""

    private lateinit var toolbar: Toolbar

    /**
     * The parameter is only checked for null, so the fresh Bundle passed by createView always lets
     * the fields load. A missing key becomes the text "null" through toString(), and missing
     * arguments throw at the !!.
     */
    private fun readArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            mInstituteType = arguments!!.getString("INSTITUTE_TYPE").toString()
            mZipCode = arguments!!.getString("ORGANISATION_ZIP_CODE").toString()
            mCountryCode = arguments!!.getString("PHONE_COUNTRY_SHORT_NAME").toString()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        try {
            webView.settings
            webView.settings.setSupportMultipleWindows(true)

            webView.webChromeClient = Utils.redirectWebViewBlankTargetToBrowser()

            webView.webViewClient = object : WebViewClient() {

                // There are three cases: a form-URL failure while already in cache-else-network
                // mode, a first form-URL failure, and a failure on any other URL. The retry branch
                // switches to LOAD_CACHE_ELSE_NETWORK, so a later form-URL failure takes the first
                // branch. The two dialogs differ only in their listener class.
                override fun onReceivedError(
                    view: WebView, errorCode: Int, description: String, failingUrl: String
                ) {
                    // requireContext and resources throw once the fragment is detached, so
                    // callbacks arriving after that only reach the super call.
                    if (isAdded) {
                        if (view.settings.cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && failingUrl.startsWith(loadedUrl)) {
                            view.loadUrl("")
                            DialogBox(
                                requireContext(), resources.getString(
                                    StringIds.load_error_title
                                ), resources.getString(StringIds.load_error_message),
                                resources.getString(android.R.string.ok), ErrorDialogBackListener(
                                    this@AddRequestFragment
                                )
                            )
                        } else if (failingUrl.startsWith(loadedUrl)) {
                            view.loadUrl("")
                            DialogBox(
                                requireContext(),
                                resources.getString(StringIds.load_error_title)!!,
                                resources.getString(StringIds.load_error_message)!!,
                                resources.getString(android.R.string.ok), ErrorDialogBackListenerAlt(
                                    this@AddRequestFragment
                                )
                            )
                        } else {
                            // Retry the failed page, preferring the cache
                            view.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                            // Reloads the form rather than the failing URL, with the same
                            // parameters appended as on the first load.
                            view.loadUrl(loadedUrl + Utils.urlParams())
                        }
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }

                // Links with the cardapp or mailto scheme go to Utils.callDeepLinkFromWebView and
                // return true, so the WebView does not navigate. Any other URL returns false and
                // loads in place. Lowercasing with Locale.ROOT makes the match case-insensitive
                // regardless of device locale.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val uri = Uri.parse(url)
                    if (uri != null && uri.scheme!!
                            .lowercase(Locale.ROOT) == "cardapp"
                    ) {
                        Utils.callDeepLinkFromWebView(activity, url)
                        return true
                    } else if (uri != null && uri.scheme!!
                            .lowercase(Locale.ROOT) == "mailto"
                    ) {
                        Utils.callDeepLinkFromWebView(activity, url)
                        return true
                    }
                    return false
                }

                // Runs for every page start, including reloads issued by onReceivedError, so the
                // BaseFragment hook and the cancelable flag are applied again each time.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    onRegisterClicked()
                    isCancelable = true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    onLoginSuccess()
                }
            }
            val webSettings = webView.settings
            UtilsNew.setWebSettings(webSettings)
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            // A non-empty SUCCESS_DASHBOARD value selects the long URL carrying type, zip, country
            // and the encoded user fields. Otherwise the URL is the base plus the institute type
            // alone.
            val userDid = prefs.getSecureString(
                activity, "SUCCESS_DASHBOARD"
            )
            if (userDid.length > 0) {
                val zipCode1 = mZipCode
                val countryCode1 = mCountryCode
                val fname = prefs.getSecureString(activity, "USER_FIRST_NAME")
                val lname = prefs.getSecureString(activity, "USER_LAST_NAME")
                val email = prefs.getSecureString(activity, "EMAIL_ID")
                val baseurl1 = LoginUrls.urlBuilder.build()
                val type = mInstituteType
                // The user fields are joined as a query-style string and Base64-encoded into the
                // single ui parameter. For type T, zip 12345 and country US, the route reads
                // app=cardapp&type=T&zip=12345&country=US&ui=<encoded>, followed by
                // Utils.urlParams().
                val data = "fname=$fname&lname=$lname&email=$email"
                val encoded = Utils.convertStringToBase64(data)
                val routeparam =
                    "app=" + "cardapp" + "&type=" + type + "&zip=" + zipCode1 + "&country=" + countryCode1 + "&ui=" + encoded + Utils.urlParams()
                loadedUrl = baseurl1 + routeparam
                webView.loadUrl(loadedUrl + Utils.urlParams())
            } else {
                val baseurl1 = LoginUrls.urlBuilder.build()
                val type = mInstituteType
                loadedUrl = baseurl1 + type
                webView.loadUrl(loadedUrl + Utils.urlParams())
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Requires toolbar to be looked up already. The action bar title gets a bold span across its
     * full length, while contentDescription gets the plain string for accessibility services, and
     * the toolbar is flagged as a heading.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationContentDescription(getString(StringIds.navigate_up_description))
        val spannableString = SpannableString(getString(StringIds.add_request_title))
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannableString)
        toolbar.contentDescription = getString(StringIds.add_request_title)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * toolbar must be found before setupToolbar runs, and readArguments must run before
     * setupWebView, which reads the lateinit argument fields.
     */
    override fun createView(
        inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val rootView = inflater!!.inflate(
            LayoutIds.fragment_add_request, parent, false
        )

        webViewAddRequest = rootView.findViewById(ResourceIds.web_view_add_request)
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)

        setupToolbar()
        onLearnMore()
        readArguments(Bundle())
        setupWebView(webViewAddRequest)
        setHasOptionsMenu(true)

        return rootView
    }

    /**
     * Clearing before the super call removes every item already in the menu at this point.
     * setHasOptionsMenu(true) in createView is what routes this callback here.
     */
    override fun onCreateOptionsMenu(
        menu: Menu, inflater: MenuInflater
    ) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object
}
