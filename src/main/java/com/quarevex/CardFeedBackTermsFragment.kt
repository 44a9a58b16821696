/*
 * Shows either a card feedback page or a card terms page in a WebView, chosen by the arguments: a
 * non-empty CARD_FEED_BACK_URL selects feedback, otherwise the terms URL is used. createView
 * inflates the layout, takes the activity toolbar, creates the base progress dialog through
 * onLearnMore, reads the arguments, sets the action bar title and builds the URL with token and
 * timestamp query parts. loadWebPage installs a WebViewClient that shows the progress dialog when
 * a page starts and dismisses it when one finishes. When the main URL fails, the terms page is
 * retried once from cache; otherwise an error dialog appears whose cancel pops the back stack. The
 * options menu is cleared so this screen shows no menu items.
 */
package com.quarevex

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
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
import app.prefs.PreferenceStore
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import com.zenmedex.model.Organization
import com.utilities.DateFormats
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import timber.log.Timber

class CardFeedBackTermsFragment : BaseFragment() {
    /**
     * When true, loadWebPage resets it and loads an empty URL instead of the requested page,
     * returning before the target loads.
     */
    private var pendingCacheClear: Boolean = false
    private lateinit var mWebView: WebView
    private lateinit var toolbar: Toolbar
    private var preferences: PreferenceStore = PreferenceStore()
    /**
     * Start empty and are overwritten by loadUrlArguments; whether the feedback URL is non-empty
     * decides which page createView loads.
     */
    private var cardFeedBackUrl: String? = ""
    private var cardTermsUrl: String? = ""

    /**
     * reads the card feedback url and the card terms url from the arguments
     */
    private fun loadUrlArguments() {
        // Without arguments both URLs stay empty strings, so createView takes the terms branch and
        // loads only the token query part.
        if (arguments != null) {
            cardFeedBackUrl = requireArguments().getString("CARD_FEED_BACK_URL")
            cardTermsUrl = requireArguments().getString("CARD_TERMS_URL")
        }
    }

    /**
     * loads the given url in the webview
     */
    private fun loadWebPage(webView: WebView?, url: String, kind: String) {
        try {
            webView!!.getSettings()
            // With multiple windows enabled, new-window requests go to the chrome client set on
            // the next line instead of replacing the current page.
            webView.settings.setSupportMultipleWindows(true)
            webView.webChromeClient = Utils.redirectWebViewBlankTargetToBrowser()

            webView.webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    // Dismisses the base progress dialog; this runs after every page finishes,
                    // including the empty page loaded after an error.
                    onLoginSuccess()
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    // Shows the base progress dialog, which skips the show if that instance is
                    // already added.
                    onRegisterClicked()
                    isCancelable = true
                }

                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    // Inside this callback url is the loadWebPage argument, so only failures of
                    // the main page are handled and other URLs fall through to super. Cache mode
                    // is LOAD_CACHE_ELSE_NETWORK only after the terms retry below, so this branch
                    // means the retry also failed.
                    if (view.settings.cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && url == failingUrl) {
                        if (kind.equals("feedback", true)
                        ) {
                            // The WebView is blanked before the error dialog appears.
                            view.loadUrl("")
                            // requireContext throws once the fragment is detached, so the dialog
                            // is built only while it is added.
                            if (isAdded) {
                                DialogBox(
                                    requireContext(),
                                    activity!!.resources.getString(StringIds.error_dialog_title),
                                    activity!!.resources.getString(StringIds.feedback_load_error),
                                    activity!!.resources.getString(android.R.string.ok),
                                    object : IDialogBoxListener {
                                        override fun onDialogOkPressed() {
                                        }

                                        override fun onDialogCancelPressed() {
                                            // Cancel leaves the screen by popping the back stack,
                                            // while OK only closes the dialog.
                                            activity!!.supportFragmentManager.popBackStack()
                                        }

                                        override fun getInputData(input: CharSequence) {
                                        }

                                        override fun getListSelectData(
                                            index: Int,
                                            selectData: String,
                                            selectDataUrl: String,
                                            organization: Organization
                                        ) {
                                        }

                                    })
                            }
                        } else {
                            view.loadUrl("")
                            if (isAdded) {
                                DialogBox(
                                    requireContext(),
                                    activity!!.resources.getString(StringIds.error_dialog_title),
                                    activity!!.resources.getString(StringIds.terms_load_error),
                                    activity!!.resources.getString(android.R.string.ok),
                                    object : IDialogBoxListener {
                                        override fun onDialogOkPressed() {
                                        }

                                        override fun onDialogCancelPressed() {
                                            activity!!.supportFragmentManager.popBackStack()
                                        }

                                        override fun getInputData(input: CharSequence) {
                                        }

                                        override fun getListSelectData(
                                            index: Int,
                                            selectData: String,
                                            selectDataUrl: String,
                                            organization: Organization
                                        ) {
                                        }

                                    })
                            }
                        }
                        // Returning here keeps a failed cached retry from reaching the retry
                        // branch again, so each page is retried at most once.
                        return
                    }
                    // First failure of the main URL: feedback shows its error at once, while terms
                    // is retried from cache.
                    if (url == failingUrl) {
                        if (kind.equals("feedback", true)
                        ) {
                            view.loadUrl("")
                            if (isAdded) {
                                DialogBox(
                                    requireContext(),
                                    activity!!.resources.getString(StringIds.error_dialog_title),
                                    activity!!.resources.getString(StringIds.feedback_load_error),
                                    activity!!.resources.getString(android.R.string.ok),
                                    object : IDialogBoxListener {
                                        override fun onDialogOkPressed() {
                                        }

                                        override fun onDialogCancelPressed() {
                                            activity!!.supportFragmentManager.popBackStack()
                                        }

                                        override fun getInputData(input: CharSequence) {
                                        }

                                        override fun getListSelectData(
                                            index: Int,
                                            selectData: String,
                                            selectDataUrl: String,
                                            organization: Organization
                                        ) {
                                        }

                                    })
                            }
                        } else {
                            // Example: terms fails under LOAD_DEFAULT, so the mode becomes
                            // LOAD_CACHE_ELSE_NETWORK and the same URL reloads; if that fails too,
                            // the branch above shows terms_load_error.
                            view.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                            view.loadUrl(url)
                        }
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }
            webView.settings.javaScriptEnabled = true
            // Resetting to LOAD_DEFAULT on every call keeps a mode left by an earlier retry from
            // making a first failure look like a failed retry.
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            if (pendingCacheClear) {
                pendingCacheClear = false
                webView.loadUrl("")
                return
            }
            webView.loadUrl(url)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * set toolbar names like card feed back and card terms & conditions
     */
    private fun setActionBarTitle(mTitle: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        // The bold span covers the whole title; the toolbar gets the plain text as its content
        // description and is marked as an accessibility heading.
        val s = SpannableString(mTitle)
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(s)
        toolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater!!.inflate(LayoutIds.fragment_card_feedback_terms, parent, false)
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        mWebView = rootView.findViewById(ResourceIds.web_view_feedback_terms)
        // Must run before loadWebPage, because onPageStarted calls onRegisterClicked, which shows
        // the dialog only if this has created it.
        onLearnMore()
        loadUrlArguments()
        // Produces "&ut=" plus the stored user token and "&dt=" plus the device token; both parts
        // start with "&", so they are appended straight onto a base URL that already carries a
        // query.
        val testURLAppend =
            ("&ut=" + preferences.getSecureString(activity, "USER_TOKEN")) + "&dt=" + preferences.getSecureString(
                activity,
                "DEVICE_TOKEN"
            )
        val testAppend = ("&lastupdated=" + DateFormats().currentTimestamp())

        if (cardFeedBackUrl!!.length > 0) {
            val mTitle =
                resources.getString(StringIds.card_feedback)
            setActionBarTitle(mTitle)

            // The feedback URL is base, then lastupdated timestamp, then the ut and dt tokens,
            // then the fixed app parameter and Utils.urlParams(); the terms URL below gets only
            // the tokens.
            loadWebPage(
                mWebView,
                cardFeedBackUrl + testAppend + testURLAppend + "&app=id123" + Utils.urlParams(),
                "feedback"
            )
        } else {
            val mTitle =
                resources.getString(StringIds.terms_and_conditions_amp)
            setActionBarTitle(mTitle)
            loadWebPage(mWebView, (cardTermsUrl + testURLAppend), "")
        }
        // Needed for onCreateOptionsMenu to be called, where the menu is emptied.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items added by the activity or other fragments before the default handling runs.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        /**
         * Exposed as a plain static field so Java callers can read the tag without going through
         * the companion.
         */
        @JvmField
        var fragmentTag = "CardFeedBackTerms"
    }
}
