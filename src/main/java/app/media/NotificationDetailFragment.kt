/*
 * Shows one notification passed in the fragment arguments: its title, sent date, linkified
 * message, expiry state and a media preview area. createView reads the arguments, binds the views,
 * sets the action bar title from the notification type and then picks a media path. "view_in_app"
 * notifications load their link into the embedded WebView. Other notifications either get a frame
 * thumbnail for an .mp4 link or have the link resolved by an OpenGraphParser whose callback fills
 * the preview. mUrl is the state these paths share with the play button. The archive menu item
 * sends an update request after a confirmation dialog, and EventBus @Subscribe handlers react to
 * error and response events.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import org.greenrobot.eventbus.Subscribe
import app.notification.AnalyticsHelper
import app.notification.UpdateNotificationErrorEvent
import app.notification.UpdateNotificationResponseEvent
import app.prefs.PreferenceStore
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.MenuResources
import app.resources.ResourceIds
import app.resources.StringIds
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.dorbedex.dorbedex.MediaPlayerActivity
import com.kedia.ogparser.OpenGraphCacheProvider
import com.kedia.ogparser.OpenGraphCallback
import com.kedia.ogparser.OpenGraphParser
import com.kedia.ogparser.OpenGraphResult
import com.notification.model.Notification
import com.zenmedex.model.Organization
import com.squareup.picasso.Picasso
import com.utilities.DateFormats
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.NotificationType
import com.utilities.Utils
import com.utilities.UtilsNew
import java.util.Locale
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Views are bound once in onViewInflated, and every later method assumes that binding has
 * completed.
 */
class NotificationDetailFragment : BaseFragment() {

    /**
     * Stays empty when the NOTIFICATION_TYPE key is absent, which selects the generic title in
     * createView.
     */
    private var notificationType = ""
    /**
     * Assigned only by loadNotificationArguments. createView reads it at the view_in_app check
     * outside any try, so the arguments must carry NOTIFICATION_MODEL before the view is created.
     */
    private lateinit var mNotification: Notification
    private lateinit var tvNotificationStatus: AppCompatTextView
    private lateinit var tvExpirationDate: TextView

    private lateinit var  mCoordinatorLayout: CoordinatorLayout
    private lateinit var mImageViewThumbnailLandscape: ImageView
    private lateinit var mRelativeLayoutPlay: RelativeLayout
    private lateinit var mImageViewPlayButton: ImageView
    private lateinit var  tvMediaUrl:AppCompatTextView
    private lateinit var  mWebView:WebView
    private lateinit var mImageViewThumbnailPortrait: ImageView
    private lateinit var mRelativeChildLayoutPlay: RelativeLayout
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mTexViewDetailInstituteName:TextView
    /**
     * Written by the .mp4 branches of createView, the Open Graph callback and the nested tasks,
     * and read by the play button listener at tap time. Readers check isInitialized because the
     * listener can fire before any of those writers has run.
     */
    private lateinit var mUrl:String
    private lateinit var tvMediaTitle: AppCompatTextView
    private lateinit var tvDomain: AppCompatTextView
    private lateinit var clMediaDetails: ConstraintLayout

    /**
     * Replaced with an empty OpenGraphResult in createView. The callback's parameter has the same
     * name and shadows this field, so parse results are not stored here.
     */
    private lateinit var openGraphResult: OpenGraphResult
    private val updateService = AnalyticsHelper()
    private val preferenceHelper = PreferenceStore()

    /**
     * getParcelable(...)!! throws when arguments exist but lack the model. If NOTIFICATION_TYPE is
     * present but holds null, toString() stores the text "null", which matches no type and leads
     * to the generic title.
     */
    private fun loadNotificationArguments() {
        if (arguments != null) {
            mNotification = requireArguments().getParcelable<Notification>("NOTIFICATION_MODEL")!!
            if (requireArguments().containsKey("NOTIFICATION_TYPE")) {
                notificationType = requireArguments().getString("NOTIFICATION_TYPE").toString()
            }
            Timber.tag("NotificationDetail").d("Notification Type: $notificationType, Notification ID: ${mNotification.id}")
        }
    }

    private fun sendUpdateRequest(mAppVersion:String, mAppType:String,
                                  mId:String, mUserToken:String,
                                  mDeviceToken:String, mTimestamp:String) {
        updateService.updateNotification("id123",
            mAppVersion,
            mAppType,
            mId,
            mUserToken,
            mDeviceToken, "archive",
            mTimestamp, this,
            preferenceHelper.getSecureString(activity, "DEFAULT_REGION"),
            preferenceHelper.getSecureString(context, "LAST_MESSAGE_TIME"),
            mNotification.messageCategory.toString())
    }

    /**
     * Shows the WebView and hides this fragment's menu items before loading. The WebViewClient is
     * installed before loadUrl, so the first page already reaches the callbacks below.
     */
    private fun loadWebViewUrl(mUrl: String) {
        try {
            onLearnMore()
            mWebView.visibility = View.VISIBLE
            setMenuVisibility(false)

            mWebView.settings
            mWebView.settings.setSupportMultipleWindows(true)
            mWebView.webChromeClient = Utils.redirectWebViewBlankTargetToBrowser()
            mWebView.webViewClient = object : WebViewClient() {
                // The scheme is lowercased with Locale.ROOT so the comparison does not depend on
                // the device language. A matching scheme hides the WebView, restores the home
                // indicator, pops this fragment and hands the URL to Utils.
                override fun onPageFinished(view: WebView, url: String) {
                    val uri = Uri.parse(url)
                    val s = "id123"
                    val url_scheme = uri.scheme!!.lowercase(Locale.ROOT)
                    if (s == url_scheme) {
                        mWebView.visibility = View.GONE
                        setActionBarHomeButton()
                        activity!!.supportFragmentManager.popBackStack()
                        Utils.callBrowserOrAppByLink(activity, url)
                    }
                    // Runs after every finished page, whether or not the scheme matched.
                    onLoginSuccess()
                }

                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?
                ) {
                    isCancelable = true
                }

                override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError
                ) {
                    // A load error ends the same way as a finished page, through onLoginSuccess.
                    super.onReceivedError(view, request, error)
                    onLoginSuccess()
                }
            }
            // UtilsNew applies its shared settings first, and the lines after it override
            // cacheMode and window opening. Reversing this order would let the shared settings
            // win.
            val webSettings = mWebView.settings
            UtilsNew.setWebSettings(webSettings)
            mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            // When offline, cached copies are served without a network check. When online, normal
            // cache rules apply.
            if (!Utils.isNetworkAvailable(activity)) {
                mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            mWebView.loadUrl(mUrl)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Must run after onViewInflated, since it reads the bound views. An expired notification shows
     * the status label and dims the play area, details and play button to half opacity. A missing
     * model hides both status views and sets no click listener.
     */
    private fun updateStatusViews() {
        try {
            if (!::mNotification.isInitialized) {
                tvNotificationStatus.visibility = View.GONE
                tvExpirationDate.visibility = View.GONE
                return
            }

            val isExpired = mNotification.isExpired
            tvNotificationStatus.visibility = if (isExpired) View.VISIBLE else View.GONE
            mRelativeLayoutPlay.alpha = if (isExpired) 0.5f else 1.0f
            clMediaDetails.alpha = if (isExpired) 0.5f else 1.0f
            mImageViewPlayButton.alpha = if (isExpired) 0.5f else 1.0f

            val expirationDate = mNotification.expirationDate

            if (expirationDate.isNullOrEmpty()) {
                tvExpirationDate.visibility = View.GONE
            } else {
                tvExpirationDate.typeface = Typeface.create(tvExpirationDate.typeface, Typeface.ITALIC)

                // If building the message fails, the label still becomes visible but with empty
                // text.
                val expirationMessage = runCatching {
                    DateFormats().getNotificationExpiryMessage(isExpired, expirationDate, requireContext())
                }.getOrElse {
                    Timber.d(it)
                    ""
                }

                tvExpirationDate.text = expirationMessage
                tvExpirationDate.visibility = View.VISIBLE
            }

            // The listener is attached even for expired notifications. isExpired is captured when
            // this method runs, so an expired item ignores every tap.
            mImageViewPlayButton.setOnClickListener {
                if (isExpired) return@setOnClickListener

                when {
                    // A non-empty openGraphResult.url takes priority. After that, an .mp4 mUrl
                    // opens the in-app player, and any other mUrl goes to a browser or app. If
                    // mUrl was never assigned or is empty, a tap does nothing.
                    openGraphResult.url != null && !openGraphResult.url.equals("") -> {
                        Utils.startActivity(activity, MediaPlayerActivity::class.java, Bundle(), "VIDEO_URL", openGraphResult.url, true, "")
                    }
                    !::mUrl.isInitialized || mUrl.isEmpty() -> Unit
                    mUrl.endsWith(".mp4") -> {
                        Utils.startActivity(activity, MediaPlayerActivity::class.java, Bundle(), "VIDEO_URL", mUrl, true, "")
                    }
                    else -> {
                        Utils.callBrowserOrAppByLink(context, mUrl)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Requires the host activity to be an AppCompatActivity with a support action bar; the !!
     * calls throw otherwise. The bold span covers the whole title, from index 0 to its length.
     */
    private fun setActionBarTitle(mTitle: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)
        val s = SpannableString(mTitle)
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = s
    }

    private fun linkifyText(mTextViewDetailDescOfNotification: TextView) {
        //Linkify the phone numbers in TextView
        Linkify.addLinks(mTextViewDetailDescOfNotification, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter)
        // Without LinkMovementMethod the spans would render but taps would not open them.
        mTextViewDetailDescOfNotification.movementMethod = LinkMovementMethod.getInstance()
        mTextViewDetailDescOfNotification.setLinkTextColor(requireActivity().resources.getColor(ColorIds.link_color))

        //Linkify the email addresses in TextView
        Linkify.addLinks(mTextViewDetailDescOfNotification, Patterns.EMAIL_ADDRESS, "mailto:")
        mTextViewDetailDescOfNotification.setLinkTextColor(requireActivity().resources.getColor(ColorIds.link_color))

        //Linkify the Web Urls in TextView
        Linkify.addLinks(mTextViewDetailDescOfNotification, Patterns.WEB_URL, "https://")
        mTextViewDetailDescOfNotification.setLinkTextColor(requireActivity().resources.getColor(ColorIds.link_color))

        //Linkify the Http Web Urls in TextView
        Linkify.addLinks(mTextViewDetailDescOfNotification, Patterns.WEB_URL, "http://")
        mTextViewDetailDescOfNotification.setLinkTextColor(requireActivity().resources.getColor(ColorIds.link_color))
    }

    /**
     * Fills the media preview from an OpenGraphParser result. A non-empty image shows the
     * landscape thumbnail, mUrl and the URL text. Without an image, only the progress indicator
     * and play button change. Both branches end by showing the title and site name.
     */
    private val openGraphListener = object : OpenGraphCallback {
        override fun onPostResponse(openGraphResult: OpenGraphResult) {
            if (openGraphResult.image != null && !openGraphResult.image.equals("")) {
                mRelativeLayoutPlay.visibility = View.VISIBLE
                mImageViewPlayButton.visibility = View.VISIBLE
                mImageViewThumbnailLandscape.visibility = View.VISIBLE
                // The same placeholder is shown while loading and on failure, so a broken image
                // never leaves an empty view.
                Picasso.get()
                    .load(openGraphResult.image)
                    .placeholder(DrawableIds.thumbnail_placeholder)
                    .error(DrawableIds.thumbnail_placeholder)
                    .into(mImageViewThumbnailLandscape)

                // A null URL leaves mUrl as an empty value.
                mUrl = openGraphResult.url ?: ""

                tvMediaUrl.visibility = View.VISIBLE
                tvMediaUrl.text = mUrl

                clMediaDetails.visibility = View.GONE
                tvMediaTitle.visibility = View.GONE
                tvDomain.visibility = View.GONE

                openGraphResult.title?.trim()
                clMediaDetails.visibility = View.VISIBLE
                tvMediaTitle.visibility = View.VISIBLE

                tvMediaTitle.text = openGraphResult.title

                openGraphResult.siteName?.trim()
                clMediaDetails.visibility = View.VISIBLE
                tvDomain.visibility = View.VISIBLE

                tvDomain.text = openGraphResult.siteName
            } else {
                // Shows the progress bar and child play layout and hides both thumbnails, so a
                // play button without a preview image remains.
                mProgressBar.visibility = View.VISIBLE
                mRelativeChildLayoutPlay.visibility = View.VISIBLE
                mImageViewThumbnailLandscape.visibility = View.GONE
                mImageViewThumbnailPortrait.visibility = View.GONE

                // The hide-progress and show-button changes are posted to the main looper, so they
                // run on the UI thread whichever thread delivered the callback.
                val mainLooper = Looper.getMainLooper()
                GlobalScope.launch {
                    Handler(mainLooper).post {
                        mProgressBar.visibility = View.GONE
                        mImageViewPlayButton.visibility = View.VISIBLE
                    }
                }

                clMediaDetails.visibility = View.GONE
                tvMediaTitle.visibility = View.GONE
                tvDomain.visibility = View.GONE

                openGraphResult.title?.trim()
                clMediaDetails.visibility = View.VISIBLE
                tvMediaTitle.visibility = View.VISIBLE

                tvMediaTitle.text = openGraphResult.title

                openGraphResult.siteName?.trim()
                clMediaDetails.visibility = View.VISIBLE
                tvDomain.visibility = View.VISIBLE

                tvDomain.text = openGraphResult.siteName
            }
        }

        // Hides both thumbnails and then, on the main looper, the progress bar and the whole play
        // layout. mUrl is not set here, so a tap on the play button cannot reach the mUrl
        // branches.
        override fun onError(error: String) {
            mProgressBar.visibility = View.VISIBLE
            mImageViewThumbnailLandscape.visibility = View.GONE
            mImageViewThumbnailPortrait.visibility = View.GONE
            val mainLooper = Looper.getMainLooper()
            GlobalScope.launch {
                Handler(mainLooper).post {
                    mProgressBar.visibility = View.GONE
                    mRelativeLayoutPlay.visibility = View.GONE
                }
            }

        }
    }

    /**
     * Requires mNotification to be loaded first. Everything runs in one try, so a failing lookup
     * leaves every later field unbound. The play button is bound last, which means an earlier
     * failure also leaves it unset for updateStatusViews.
     */
    override fun onViewInflated(view: View?) {
        try {
            mWebView = view?.findViewById(ResourceIds.web_view)!!
            mCoordinatorLayout = view!!.findViewById(ResourceIds.coordinatorLayout)
            mImageViewThumbnailPortrait = view.findViewById(ResourceIds.video_thumbnail_portrait)
            mImageViewThumbnailLandscape = view.findViewById(ResourceIds.video_thumbnail_landscape)
            mProgressBar = view.findViewById(ResourceIds.progress_view)
            mRelativeChildLayoutPlay = view.findViewById(ResourceIds.child_layout_of_play)
            mRelativeLayoutPlay = view.findViewById(ResourceIds.layout_of_play)
            mRelativeChildLayoutPlay.setBackgroundResource(ColorIds.play_background)
            tvMediaTitle = view.findViewById(ResourceIds.tvMediaTitle)
            tvMediaUrl = view.findViewById(ResourceIds.tvMediaUrl)
            tvDomain = view.findViewById(ResourceIds.tvDomain)
            clMediaDetails = view.findViewById(ResourceIds.clMediaDetails)
            mTexViewDetailInstituteName = view.findViewById<TextView>(ResourceIds.detail_institute_name)
            tvNotificationStatus = view.findViewById(ResourceIds.tv_notification_status)
            tvExpirationDate = view.findViewById(ResourceIds.tv_expiration_date)

            mTexViewDetailInstituteName.text = mNotification.title
            val mTextViewNotificationDateandTime = view.findViewById<TextView>(ResourceIds.detail_date_time)
            try {
                // The "Z" designator is rewritten to the numeric offset "+0000" before conversion,
                // and the result is shown as "MMM d, yyyy". A null sentAt stays null, and any
                // conversion failure leaves the date view unchanged.
                val convertDate = DateFormats().convertIsoFormatToDateAsDateFormat(
                    mNotification.sentAt?.replace("Z", "+0000"),
                    "MMM d, yyyy"
                )
                mTextViewNotificationDateandTime.text = convertDate
            } catch (e: Exception) {
                Timber.d(e)
            }
            val mTextViewDetailDescOfNotification = view.findViewById<TextView>(ResourceIds.detail_description)
            mNotification.fullMessage?.trim()
            mTextViewDetailDescOfNotification.visibility = View.VISIBLE
            mTextViewDetailDescOfNotification.text = mNotification.fullMessage
            linkifyText(mTextViewDetailDescOfNotification)
            mImageViewPlayButton = view.findViewById(ResourceIds.play_button)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Order matters: the arguments are loaded before binding because onViewInflated reads the
     * model, and the title is set after binding. The media path is chosen next, and
     * updateStatusViews runs last.
     */
    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(LayoutIds.fragment_notification_detail, parent, false)
        loadNotificationArguments()
        onViewInflated(view)

        setActionBarTitle(
            when (notificationType) {
                NotificationType.APP_NOTIFICATION.type -> getString(StringIds.title_app_notification)
                NotificationType.MESSAGE_INBOX.type -> getString(StringIds.title_message_inbox)
                else -> getString(StringIds.title_notification)
            }
        )

        setHasOptionsMenu(true)

        val context = context
        // When the fragment has no context, the cache source is null and the parser receives null.
        val source = context?.let { OpenGraphCacheProvider(it) }
        val controller = OpenGraphParser(openGraphListener, true, source)
        openGraphResult = OpenGraphResult()

        // The comparison ignores case, so "VIEW_IN_APP" also selects the WebView path.
        if (mNotification.viewUrlOption.equals("view_in_app", true)) {
            mRelativeLayoutPlay.visibility = View.VISIBLE
            // The redirect URL wins over the media URL; takeUnless drops any value Utils.isNull
            // flags. Example: a flagged redirect and media "a.mp4" loads a.mp4. If both are
            // flagged, the play layout is hidden.
            val mediaUrl = mNotification.redirectUrl?.takeUnless { Utils.isNull(it) }
                ?: mNotification.media?.takeUnless { Utils.isNull(it) }
            if (mediaUrl != null) {
                loadWebViewUrl(mediaUrl)
            } else {
                mRelativeLayoutPlay.visibility = View.GONE
            }
        } else {
            // .mp4 links get a frame thumbnail, other links are resolved through Open Graph
            lifecycleScope.launch(Dispatchers.Default) {
                when {
                    !Utils.isNull(mNotification.redirectUrl) -> {
                        val url = mNotification.redirectUrl!!
                        if (url.endsWith(".mp4")) {
                            // Waits for the decoded frame and then assigns mUrl before the Main
                            // update, so the play button already has its target when it becomes
                            // visible.
                            val thumbBitmap = mNotification.redirectUrl?.let { decodeBitmapAsync(it).await() }
                            mUrl = mNotification.redirectUrl!!
                            lifecycleScope.launch(Dispatchers.Main) {
                                mProgressBar.visibility = View.GONE
                                mImageViewThumbnailLandscape.visibility = View.VISIBLE
                                mImageViewThumbnailLandscape.setImageBitmap(thumbBitmap)
                                mImageViewPlayButton.visibility = View.VISIBLE
                            }
                        } else {
                            // The parser runs in GlobalScope. Its results come back through
                            // openGraphListener, which also changes mUrl and the preview views.
                            GlobalScope.launch {
                                controller.parse(mNotification.redirectUrl!!)
                            }
                        }
                    }

                    !Utils.isNull(mNotification.media) -> {
                        val url = mNotification.media!!
                        if (url.endsWith(".mp4")) {
                            val thumbBitmap = mNotification.media?.let { decodeBitmapAsync(it).await() }
                            mUrl = mNotification.media!!
                            lifecycleScope.launch(Dispatchers.Main) {
                                mProgressBar.visibility = View.GONE
                                mImageViewThumbnailLandscape.visibility = View.VISIBLE
                                mImageViewThumbnailLandscape.setImageBitmap(thumbBitmap)
                                mImageViewPlayButton.visibility = View.VISIBLE
                            }
                        } else {
                            GlobalScope.launch {
                                controller.parse(mNotification.media!!)
                            }
                        }
                    }

                    else -> {
                        // With neither link usable, the media area is removed on the main thread.
                        lifecycleScope.launch(Dispatchers.Main) {
                            mRelativeLayoutPlay.visibility = View.GONE
                        }
                    }
                }
            }
        }

        // Runs right after the background work is launched, so that work may not have finished
        // yet. The play listener reads mUrl only when tapped, which lets late assignments still
        // count.
        updateStatusViews()
        return view
    }

    /**
     * Clearing first keeps items from the activity or other fragments out of this menu. The
     * text-size change runs after inflation so it reaches these items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(MenuResources.menu_notification_detail, menu)
        super.onCreateOptionsMenu(menu, inflater)
        Utils.getIncreasedSizeMenuItemText(activity, menu)
    }

    /**
     * Only the archive item opens the dialog. Every item, archive included, still returns the
     * super result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ResourceIds.action_archive) {
            val mContext = requireContext()
            val mTitle = requireActivity().resources.getString(StringIds.dialog_title)
            val mMessage = requireActivity().resources.getString(StringIds.dialog_message)
            val mPositiveLabel = requireActivity().resources.getString(StringIds.dialog_positive)
            val mNegativeLabel = requireActivity().resources.getString(StringIds.dialog_negative)
            DialogBox(mContext, mTitle, mMessage, mPositiveLabel, mNegativeLabel, object : IDialogBoxListener {
                    override fun onDialogCancelPressed() {}

                    // If mNotification.id is null, the !! throws before the request starts; the
                    // catch only logs, so nothing is sent.
                    override fun onDialogOkPressed() {
                        try {
                            sendUpdateRequest(Utils.getVersionCodeName(activity, false),
                                    activity!!.resources.getString(StringIds.app_type),
                                    mNotification.id!!,
                                    preferenceHelper.getSecureString(activity, "USER_TOKEN"),
                                    preferenceHelper.getSecureString(activity, "DEVICE_TOKEN"),
                                    DateFormats().currentTimestamp())
                        } catch (e: Exception) {
                            Timber.d(e)
                        }
                    }

                    override fun getInputData(input: CharSequence) {}

                    override fun getListSelectData(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                }
            )
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * The same mapped snackbar message is built in two branches. The unlink path runs only for a
     * listed code combined with a stored, non-empty SUCCESS_DASHBOARD value.
     */
    @Subscribe
    fun onUpdateNotificationDataErrorEvent(updateNotificationErrorEvent: UpdateNotificationErrorEvent) {
        val codeList = ErrorCodeJson.getErrorsCodeList()
        // Codes found in ErrorCodeJson.getErrorsCodeList() unlink the device, but only when
        // SUCCESS_DASHBOARD is stored and not empty. Every other case just shows the mapped error
        // message in a snackbar.
        if (codeList.contains(updateNotificationErrorEvent.errorCode)) {
            if (preferenceHelper.getSecureString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.unLinkDeviceFromOtherDevice(activity, preferenceHelper,
                        updateNotificationErrorEvent.errorCode,
                        updateNotificationErrorEvent.errorMessage,
                        mCoordinatorLayout)
            } else {
                Utils.showSnackBar(
                        mCoordinatorLayout,
                        ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, updateNotificationErrorEvent.errorCode,
                                updateNotificationErrorEvent.errorMessage),
                        true)
            }
        } else {
            Utils.showSnackBar(mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, updateNotificationErrorEvent.errorCode, updateNotificationErrorEvent.errorMessage), true)
        }
    }

    /**
     * Only a status equal to "success", ignoring case, acts. It deletes the local row for this
     * notification at once and, after 1000 ms, shows the server message and pops the back stack if
     * the fragment is still added. Any other status does nothing.
     */
    @Subscribe
    fun onUpdateNotificationDataResponseEvent(updateNotificationResponseEvent: UpdateNotificationResponseEvent) {
        try {
            if (updateNotificationResponseEvent.response.status.equals("success", true)) {
                val notificationDB = DatabaseHelperDashBoardInfo.getInstance(activity)
                notificationDB.deleteNotificationById(mNotification.id)
                // The no-argument Handler uses the calling thread's looper. If the fragment is
                // detached by then, requireActivity throws, and the empty catch ends the callback.
                Handler().postDelayed({
                    try {
                        Utils.showMessage(updateNotificationResponseEvent.response.message, requireActivity(), false)
                        if (!isAdded) {
                            return@postDelayed
                        }
                        if (isAdded) {
                            requireFragmentManager().popBackStack()
                        }
                    } catch (e: Exception) {
                    }
                }, 1000)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Decoding runs on the Default dispatcher inside lifecycleScope, so it is cancelled with the
     * fragment's lifecycle. Callers await the Deferred, and a null value means neither method
     * produced a frame.
     */
    fun decodeBitmapAsync(videoPath: String): Deferred<Bitmap?> {
        return lifecycleScope.async(Dispatchers.Default) {
            // MINI_KIND asks for a small frame thumbnail. When no frame can be read from the path,
            // a frame is extracted from the link instead; the result can still be null.
            ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND)
                ?: FrameExtractTask(videoPath).run()
        }
    }

    /**
     * Set button in actionbar to Home button when url is loaded
     */
    fun setActionBarHomeButton() {
        (requireActivity() as AppCompatActivity).supportActionBar!!.setHomeAsUpIndicator(DrawableIds.home_up_indicator)
    }

    /**
     * toString() on a null media value passes the text "null" to the parser.
     */
    private fun mediaSourceUpdate(mediaPlayerController: OpenGraphParser) {
        mediaPlayerController.parse(mNotification.media.toString())
    }

    // Shows the loaded thumbnail and switches to the media details view.
    private fun thumbnailBitmapUpdate(bitmap: Bitmap?) {
        if (bitmap != null) {
            mImageViewThumbnailLandscape.setImageBitmap(bitmap)
        } else Toast.makeText(
            context,
            getString(StringIds.thumbnail_unavailable),
            Toast.LENGTH_SHORT
        ).show()
        // The remaining changes run whether or not a bitmap arrived: the landscape thumbnail, play
        // button and URL text are shown, and the title and domain are hidden.
        mImageViewThumbnailPortrait.visibility = View.GONE
        mImageViewPlayButton.visibility = View.VISIBLE
        mImageViewThumbnailLandscape.visibility = View.VISIBLE
        mProgressBar.visibility = View.GONE
        mRelativeLayoutPlay.visibility = View.VISIBLE
        clMediaDetails.visibility = View.VISIBLE
        tvMediaTitle.visibility = View.GONE
        tvDomain.visibility = View.GONE
        tvMediaUrl.visibility = View.VISIBLE
        tvMediaUrl.text = mUrl
    }

    /**
     * Same as mediaSourceUpdate but for the redirect URL; a null value is parsed as the text
     * "null".
     */
    private fun redirectUrlAction(mediaPlayerController: OpenGraphParser) {
        mediaPlayerController.parse(mNotification.redirectUrl.toString())
    }

    private fun hidePlayLayout() {
        mRelativeLayoutPlay.visibility = View.GONE
    }

    /**
     * Shows the extracted frame (or a toast when there is none) and reveals the
     * media details with the current URL.
     */
    private class UiUpdateTask(
        private val bitmap: Bitmap?,
        private val fragment: NotificationDetailFragment
    ) {
        /**
         * Touches views directly, so it must be called on the main thread. It has no suspension
         * point of its own.
         */
        suspend fun run() {
            if (bitmap != null) {
                fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
            } else {
                Toast.makeText(fragment.context, fragment.getString(StringIds.thumbnailLoadFailed), Toast.LENGTH_SHORT).show()
            }
            fragment.mImageViewThumbnailPortrait.visibility = View.GONE
            fragment.mImageViewPlayButton.visibility = View.VISIBLE
            fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
            fragment.mProgressBar.visibility = View.GONE
            fragment.mRelativeLayoutPlay.visibility = View.VISIBLE
            fragment.clMediaDetails.visibility = View.VISIBLE
            fragment.tvMediaTitle.visibility = View.GONE
            fragment.tvDomain.visibility = View.GONE
            fragment.tvMediaUrl.visibility = View.VISIBLE
            fragment.tvMediaUrl.text = fragment.mUrl
        }
    }

    /** Extracts a single frame from the media at [url]; null when that fails. */
    private class FrameExtractTask(private val url: String) {
        suspend fun run(): Bitmap? = try {
            val retriever = MediaMetadataRetriever()
            // This overload with a header map is the one for network URLs; the map is empty. Any
            // failure, such as an unreadable source, is caught and gives null.
            retriever.setDataSource(url, HashMap<String, String>())
            retriever.frameAtTime
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Decodes a frame from the redirect URL, or else from the media URL, and posts the result to
     * the given looper. A null frame falls back to loading the same link in the WebView.
     */
    private class ThumbnailLoadTask(
        private val fragment: NotificationDetailFragment,
        private val looper: Looper
    ) {
        suspend fun run() {
            var bitmap: Bitmap? = null
            try {
                if (!Utils.isNull(fragment.mNotification.redirectUrl)) {
                    // The redirect URL takes priority. Example: redirect "a.mp4" with no readable
                    // frame sends a.mp4 to loadWebViewUrl, and mUrl also becomes "a.mp4".
                    bitmap = fragment.mNotification.redirectUrl?.let { fragment.decodeBitmapAsync(it).await() }
                } else if (!Utils.isNull(fragment.mNotification.media)) {
                    bitmap = fragment.mNotification.media?.let { fragment.decodeBitmapAsync(it).await() }
                } else {
                    fragment.mRelativeLayoutPlay.visibility = View.GONE
                }
            } catch (t: Throwable) {
                Timber.d(t)
            }

            // The UI update is posted in every case, also when there was nothing to load.
            Handler(looper).post {
                if (bitmap != null) {
                    fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
                    fragment.mImageViewThumbnailPortrait.visibility = View.GONE
                    fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
                    fragment.mImageViewPlayButton.visibility = View.VISIBLE
                    fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
                    fragment.mProgressBar.visibility = View.GONE
                } else {
                    fragment.activity?.runOnUiThread {
                        if (!Utils.isNull(fragment.mNotification.redirectUrl)) {
                            fragment.mNotification.redirectUrl?.let { fragment.loadWebViewUrl(it) }
                        } else if (!Utils.isNull(fragment.mNotification.media)) {
                            fragment.mNotification.media?.let { fragment.loadWebViewUrl(it) }
                        } else {
                            fragment.mRelativeLayoutPlay.visibility = View.GONE
                        }
                    }
                }
                // These run after either branch, so the child play layout and progress bar always
                // end up hidden.
                fragment.mRelativeChildLayoutPlay.visibility = View.GONE
                fragment.mProgressBar.visibility = View.GONE
                // mUrl follows the same priority as the decode, so the play button targets the
                // link the thumbnail came from.
                when {
                    !Utils.isNull(fragment.mNotification.redirectUrl) -> {
                        fragment.mUrl = fragment.mNotification.redirectUrl.toString()
                    }
                    !Utils.isNull(fragment.mNotification.media) -> {
                        fragment.mUrl = fragment.mNotification.media.toString()
                    }
                    else -> {
                        fragment.mRelativeLayoutPlay.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Shows the play layout before decoding and then reveals the landscape thumbnail and play
     * button even when no frame was decoded. Unlike ThumbnailLoadTask, the posted update has no
     * WebView fallback.
     */
    private class PlayLayoutTask(
        private val fragment: NotificationDetailFragment,
        private val looper: Looper
    ) {
        suspend fun run() {
            var bitmap: Bitmap? = null
            try {
                fragment.mRelativeLayoutPlay.visibility = View.VISIBLE
                if (!Utils.isNull(fragment.mNotification.redirectUrl)) {
                    bitmap = fragment.mNotification.redirectUrl?.let { fragment.decodeBitmapAsync(it).await() }
                } else if (!Utils.isNull(fragment.mNotification.media)) {
                    bitmap = fragment.mNotification.media?.let { fragment.decodeBitmapAsync(it).await() }
                } else {
                    fragment.mRelativeLayoutPlay.visibility = View.GONE
                }
            } catch (t: Throwable) {
                try {
                    Timber.d(t)
                } catch (inner: Throwable) {
                    // The WebView fallback here runs only if logging the first error itself
                    // throws.
                    fragment.activity?.runOnUiThread {
                        fragment.mRelativeLayoutPlay.visibility = View.VISIBLE
                        if (!Utils.isNull(fragment.mNotification.redirectUrl)) {
                            fragment.mNotification.redirectUrl?.let { fragment.loadWebViewUrl(it) }
                        } else if (!Utils.isNull(fragment.mNotification.media)) {
                            fragment.mNotification.media?.let { fragment.loadWebViewUrl(it) }
                        } else {
                            fragment.mRelativeLayoutPlay.visibility = View.GONE
                        }
                    }
                    Timber.d(inner)
                }
            }

            // The UI update is posted in every case, also when there was nothing to load.
            Handler(looper).post {
                if (bitmap != null) {
                    fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
                }
                fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
                fragment.mImageViewThumbnailPortrait.visibility = View.GONE
                fragment.mImageViewPlayButton.visibility = View.VISIBLE
                fragment.mRelativeChildLayoutPlay.visibility = View.GONE
                fragment.mProgressBar.visibility = View.GONE
                // When neither link is usable, mUrl keeps its previous value and the play layout
                // is not hidden in this post.
                when {
                    !Utils.isNull(fragment.mNotification.redirectUrl) -> {
                        fragment.mUrl = fragment.mNotification.redirectUrl.toString()
                    }
                    !Utils.isNull(fragment.mNotification.media) -> {
                        fragment.mUrl = fragment.mNotification.media.toString()
                    }
                }
            }
        }
    }

    companion object
}
