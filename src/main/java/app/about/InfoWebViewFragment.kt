package app.about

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
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.dorbedex.dorbedex.R
import com.quarevex.BaseFragment
import com.utilities.Utils
import java.util.Locale
import timber.log.Timber

/**
 * Shows one of the app's information pages (terms, privacy policy, licence, about, feedback,
 * contact, delete account, request to add an institution) from the region's web host.
 * The label under "INFO_KEY" picks the page and is the toolbar title; "INSTITUTE_TYPE_REQUEST"
 * is the institution type of the request page. A web link followed from the page opens over it in
 * the second WebView (R.id.web_view); the host activity's back press hides that one first.
 */
class InfoWebViewFragment : BaseFragment() {

    private lateinit var mInfoWebView: WebView
    private lateinit var mWebView: WebView
    private var mInfo: String? = null
    private var mInstituteType: String? = null

    private fun readArguments() {
        arguments?.let {
            mInfo = it.getString("INFO_KEY")
            mInstituteType = it.getString("INSTITUTE_TYPE_REQUEST")
        }
    }

    /** The page of the web host that belongs to the chosen label. */
    private fun pageFor(info: String?): String {
        val pages = mapOf(
            R.string.terms_and_conditions to "terms-and-conditions",
            R.string.terms_and_conditions_not_amp to "terms-and-conditions",
            R.string.privacy_policy to "privacy-policy",
            R.string.end_user_license to "end-user-license",
            R.string.about_iDee to "about",
            R.string.about_the_app to "about",
            R.string.feedback to "feedback",
            R.string.contact_sales to "contact-sales",
            R.string.contact_us to "contact-us",
            R.string.delete_app_account to "delete-account",
            R.string.request_to_add_an_institution to "request-institution"
        )
        val page = pages.entries.firstOrNull { getString(it.key).equals(info, ignoreCase = true) }?.value ?: "about"
        var url = Utils.getBaseInfoUrl() + "/app/" + page + "?app=id123"
        if (page == "request-institution" && !Utils.isNull(mInstituteType)) {
            url += "&type=" + Uri.encode(mInstituteType)
        }
        return url + Utils.urlParams()
    }

    private fun setToolbarTitle(mTitle: String?) {
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar ?: return
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        val spannableTitle = SpannableString(mTitle ?: "")
        spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        actionBar.title = spannableTitle
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView, isInfoPage: Boolean) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.webChromeClient = Utils.redirectWebViewBlankTargetToBrowser()
        // Offline, a page loaded before can still show from the cache.
        if (!Utils.isNetworkAvailable(activity)) {
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
                if (scheme != "http" && scheme != "https") {
                    // App deep links and mailto links leave the WebView.
                    Utils.callDeepLinkFromWebView(activity, url)
                    return true
                }
                if (isInfoPage) {
                    loadLinkedPage(url)
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                onRegisterClicked()
            }

            override fun onPageFinished(view: WebView, url: String) {
                onLoginSuccess()
            }
        }
    }

    /** Opens a link followed from the information page over that page. */
    private fun loadLinkedPage(url: String) {
        mWebView.visibility = View.VISIBLE
        isWebViewActive = true
        mWebView.loadUrl(url)
    }

    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = FrameLayout(context)
        mInfoWebView = WebView(context)
        mInfoWebView.id = R.id.webview
        mWebView = WebView(context)
        mWebView.id = R.id.web_view
        mWebView.visibility = View.GONE
        root.addView(mInfoWebView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(mWebView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        readArguments()
        setToolbarTitle(mInfo)
        setHasOptionsMenu(true)
        isWebViewActive = false
        onLearnMore()
        try {
            setupWebView(mInfoWebView, true)
            setupWebView(mWebView, false)
            mInfoWebView.loadUrl(pageFor(mInfo))
        } catch (e: Exception) {
            Timber.e(e)
        }
        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The information page shows no option items of the screens below it.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        isWebViewActive = false
        super.onDestroyView()
    }

    companion object {
        const val TAG = "InfoWebViewFragment"
        const val fragmentTag = TAG

        /** True while a followed link is shown over the information page. */
        @JvmField
        var isWebViewActive = false
    }
}
