/*
 * Shows the details of one push notification. createView reads the payload from the fragment
 * arguments and asks NotificationRepository for the notifications of its category.
 * onNotificationDataResponseEvent then picks the notification whose id matches the payload, stores
 * it in notificationData and calls displayNotification. That method fills in the title, text, date
 * and expiry state, and then opens the link in the browser, loads it in the WebView, or builds a
 * media preview from a video frame or OpenGraph data. Showing a notification sends a "read"
 * update, and the delete menu sends an "archive" update; a successful archive response removes the
 * row from the local database and pops the back stack. dataPayload must be set before any of this,
 * and notificationData before any display helper runs. mUrl and openGraphResult are written by the
 * media path and read by the play button.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.MediaPlayerActivity
import com.dorbedex.dorbedex.R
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
import com.utilities.pushnotification.NotificationDataPayloadModel
import app.notification.AnalyticsHelper
import app.notification.NotificationRepository
import app.notification.ResponseResult
import app.notification.UpdateNotificationErrorEvent
import app.notification.UpdateNotificationResponseEvent
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import app.prefs.PreferenceStore
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.view.isVisible
import app.resources.StringIds
import com.utilities.Constants
import com.notification.model.UpdateNotificationDataResponse
import timber.log.Timber

/**
 * Every lateinit view is bound in onViewInflated, which createView calls before it reads the
 * arguments or starts any request.
 */
class PushNotificationFragment : BaseFragment() {

    // Properties *******************************************************************************
    private lateinit var mProgressBar: ProgressBar
    /**
     * Shows frames from ".mp4" links and OpenGraph images.
     */
    private lateinit var mImageViewThumbnailLandscape: ImageView
    /**
     * Shows frames taken when OpenGraph parsing returns no image or reports an error.
     */
    private lateinit var mImageViewThumbnailPortrait: ImageView
    private lateinit var mRelativeLayoutPlay: RelativeLayout
    /**
     * Written by handleExternalLinks2 and by the OpenGraph callback, and read by the play-button
     * listener and frame extraction. It must be assigned before any of those read it, or the read
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mUrl: String
    private lateinit var mImageViewPlayButton: ImageView
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    /**
     * Assigned an empty result only in the media branch of displayNotification. The callback
     * parameter of the same name shadows this field, so parse results are not stored here.
     */
    private lateinit var openGraphResult: OpenGraphResult
    /**
     * Belongs to the host activity's layout, not to this fragment's view.
     */
    private lateinit var toolbar: Toolbar

    private lateinit var tvMediaTitle: AppCompatTextView
    private lateinit var tvMediaUrl: AppCompatTextView
    private lateinit var tvDomain: AppCompatTextView
    private lateinit var clMediaDetails: ConstraintLayout
    private lateinit var mRelativeChildLayoutPlay: RelativeLayout
    private lateinit var tvNotificationStatus: AppCompatTextView
    private lateinit var tvExpirationDate: TextView


    /**
     * Its fetchNotifications call in archiveNotification starts the request that leads to
     * onNotificationDataResponseEvent.
     */
    private var eventBus = NotificationRepository()
    /**
     * Set in createView from the arguments. If the payload is missing, this field stays
     * uninitialised, and any later read (mark read, archive, the event handlers) throws.
     */
    private lateinit var dataPayload: NotificationDataPayloadModel
    /**
     * Assigned only in onNotificationDataResponseEvent. displayNotification and every helper it
     * calls read this field.
     */
    private lateinit var notificationData: Notification
    /**
     * Sends the "read" and "archive" status updates in logNotificationAction.
     */
    private var networkHelper = AnalyticsHelper()
    /**
     * Supplies USER_TOKEN, DEVICE_TOKEN, DEFAULT_REGION, LAST_MESSAGE_TIME and SUCCESS_DASHBOARD
     * wherever the fragment reads preferences.
     */
    private var preferences = PreferenceStore()
    private lateinit var mTextViewTitle: TextView
    private lateinit var mTextViewMessageDetail: TextView
    private lateinit var mTextViewTimeStamp: TextView

    private lateinit var mWebView: WebView

    /*
    * Lifecycle Methods
    * */
    override fun createView(
        inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // A null inflater returns null at once, so no views are bound and no request is made.
        val view = inflater?.inflate(R.layout.push_notification_fragment, parent, false)
            ?: return null
        // Any exception while binding views or starting the fetch is logged, and the inflated view
        // is still returned.
        try {
            onViewInflated(view)
            // With no "PUSH_NOTIFICATION_PAYLOAD" argument the view is returned without starting a
            // fetch, so the screen stays empty.
            dataPayload = arguments?.getParcelable<NotificationDataPayloadModel>("PUSH_NOTIFICATION_PAYLOAD") ?: run {
                Timber.Forest.tag(TAG).e("DataPayload is null")
                return view
            }

            // The version, app type, tokens and timestamp are read on IO, and the request is then
            // issued on Main. The coroutine runs in the activity's lifecycleScope, so it does not
            // stop when only this fragment's view is destroyed.
            requireActivity().lifecycleScope.launch(Dispatchers.IO) {
                val model = Utils.getVersionCodeName(requireActivity(), false)
                val appType = requireActivity().resources.getString(R.string.app_type)
                val loginToken = preferences.getString(requireActivity(), "USER_TOKEN")
                val DeviceToken = preferences.getString(requireActivity(), "DEVICE_TOKEN")
                val Time_Stamp = DateFormats().currentTimestamp()
                // The status is "0", which archiveNotification turns into the integer 0, and the
                // current timestamp is passed as the last-seen value.
                withContext(Dispatchers.Main) {archiveNotification(model,appType,loginToken,DeviceToken,"0",Time_Stamp)}
            }
        } catch (e: Exception) {
            Timber.Forest.tag(TAG).e(e, "Error initializing PushNotificationFragment")
        }
        return view
    }

    /**
     * view!! throws if the view is null. createView only calls this method with a view it has just
     * inflated.
     */
    override fun onViewInflated(view: View?) {
       // The cast throws if the activity has no view with this id or that view is not a Toolbar.
       toolbar = requireActivity().findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = this.getString(R.string.title_notifications)
        mTextViewTitle = view!!.findViewById(R.id.detail_institute_name)
        mTextViewMessageDetail = view.findViewById(R.id.detail_desc_of_notification)
        mTextViewTimeStamp = view.findViewById(R.id.detail_date_of_notification)
        mWebView = view.findViewById(R.id.web_view)
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        mImageViewThumbnailPortrait = view.findViewById(R.id.video_thumbnail_portrait)
        mImageViewThumbnailLandscape = view.findViewById(R.id.video_thumbnail_landscape)
        mProgressBar = view.findViewById(R.id.progress_view)
        mRelativeLayoutPlay = view.findViewById(R.id.layout_of_play)
        mRelativeChildLayoutPlay = view.findViewById(R.id.child_layout_of_play)
        // The child play layout gets a transparent background.
        mRelativeChildLayoutPlay.setBackgroundResource(R.color.transparent_x)
        mImageViewPlayButton = view.findViewById(R.id.play_button)
        tvMediaTitle = view.findViewById(R.id.tvMediaTitle)
        tvMediaUrl = view.findViewById(R.id.tvMediaUrl)
        tvDomain = view.findViewById(R.id.tvDomain)
        clMediaDetails = view.findViewById(R.id.clMediaDetails)
        tvNotificationStatus = view.findViewById(R.id.tv_notification_status)
        tvExpirationDate = view.findViewById(R.id.tv_expiration_date)
    }

    private fun displayNotification() {
        // Runs first so that the title, message, date and toolbar are set before a branch hides
        // any of those views.
        populateNotificationDetails()

        if (!notificationData.redirectUrl.isNullOrBlank() && notificationData.viewUrlOption.equals(
                "view_in_browser",
                true
            )
        ) {
            // An expired notification in the browser branch hides the play area and message and
            // does not open the link.
            if (notificationData.isExpired) {
                mRelativeLayoutPlay.visibility = View.GONE
                mTextViewMessageDetail.visibility = View.GONE
                markNotificationRead()
            } else {
                // Handle redirect URL in browser
                val context = requireContext()
                // This opens the redirectUrl fetched into notificationData.
                Utils.callBrowserOrAppByLink(context, notificationData.redirectUrl)
                // Sends the "read" update only when the payload has a notification id.
                markNotificationRead()
            }
            // Runs after the branch so that the alpha values, expiry text and play-button listener
            // match notificationData.isExpired.
            updateExpiryState()
        } else if (!notificationData.redirectUrl.isNullOrBlank() && notificationData.viewUrlOption.equals(
                "view_in_app", true
            )
        ) {
            // The play area is hidden here whether or not the notification has expired; this
            // branch uses the WebView instead.
            mRelativeLayoutPlay.visibility = View.GONE
            if (notificationData.isExpired) {
                // Handle expired notifications
                mTextViewMessageDetail.visibility = View.GONE
                markNotificationRead()
            } else {
                // Handle media links from in-app
                mTextViewMessageDetail.visibility = View.VISIBLE
                // redirectUrl is known to be non-blank here, so handleWebViewLinks2 loads it
                // rather than the media URL.
                handleWebViewLinks2()
                markNotificationRead()

            }
            updateExpiryState()
        } else {
            // Handle media links from mediaUrl
            val cacheProvider = runCatching {
                OpenGraphCacheProvider(requireContext())
            }.getOrNull()
            val openGraphParser = OpenGraphParser(openGraphListener, true, cacheProvider)
            // Gives the play-button listener an initialised field to read before any parse result
            // arrives.
            openGraphResult = OpenGraphResult()
            // This branch also handles a non-blank redirectUrl whose viewUrlOption matches neither
            // value. handleExternalLinks2 then prefers that redirectUrl over media.
            handleExternalLinks2(openGraphParser)

            markNotificationRead()
            updateExpiryState()
        }

    }

    /**
     * Reads isExpired once, and the play-button listener set below keeps that value even if
     * notificationData changes later.
     */
    private fun updateExpiryState() {
        val isExpired = notificationData.isExpired

        // Show or hide the status text
        tvNotificationStatus.visibility = if (isExpired) View.VISIBLE else View.GONE

        // Adjust media UI based on expiration state
        mRelativeLayoutPlay.alpha = if (isExpired) 0.5f else 1f
        // Expired notifications dim the play area, the media details and the play button to half
        // opacity, and active ones restore full opacity.
        clMediaDetails.alpha = if (isExpired) 0.5f else 1f
        mImageViewPlayButton.alpha = if (isExpired) 0.5f else 1f

        // Show/hide expiration date
        notificationData.expirationDate?.let { expiryDateStr ->
            if (expiryDateStr.isNotEmpty()) {
                // ITALIC is applied on top of the current typeface each time this method runs.
                tvExpirationDate.typeface = Typeface.create(tvExpirationDate.typeface, Typeface.ITALIC)
                // If the expiry message throws, the text becomes empty but the view is still made
                // visible.
                tvExpirationDate.text = try {
                    DateFormats().getNotificationExpiryMessage(isExpired, expiryDateStr, requireContext())
                } catch (t: Throwable) {
                    Timber.d(t)
                    ""
                }
                tvExpirationDate.visibility = View.VISIBLE
            } else {
                tvExpirationDate.visibility = View.GONE
            }
        } ?: run {
            // A null expirationDate hides the text the same way an empty one does.
            tvExpirationDate.visibility = View.GONE
        }

        // Set play button behavior based on expiration state
        mImageViewPlayButton.setOnClickListener {
            if (!isExpired) {
                if (!openGraphResult.url.isNullOrEmpty()) {
                    // The URL is passed to MediaPlayerActivity under the key "VIDEO_URL".
                    Utils.startActivity(requireActivity(),MediaPlayerActivity::class.java,Bundle(),"VIDEO_URL",openGraphResult.url,true,"")
                } else {
                    if (mUrl.endsWith(".mp4")) {
                        Utils.startActivity(requireActivity(),MediaPlayerActivity::class.java,Bundle(),"VIDEO_URL",
                            mUrl, true, "")
                    } else {
                        val context = requireContext()
                        Utils.callBrowserOrAppByLink(context, mUrl)
                    }
                }
            }
        }
    }
    /**
     * requireActivity throws rather than returning null, so this fallback runs only when the host
     * is not an AppCompatActivity.
     */
    private fun setToolbarTitle(mTitle: String) {
        val activity = (requireActivity() as? AppCompatActivity) ?: run {
            Timber.Forest.tag(TAG).e("Activity is null. Cannot set toolbar.")
            return
        }
        // When the fragment is attached, a tap clears the navigation icon, sets the action bar
        // title to the id_card string, turns off the home/up display and launches the dashboard. A
        // DashboardNativeActivity also shows its loader. When the fragment is detached, the tap is
        // only logged.
        toolbar.setNavigationOnClickListener {
            if (isAdded) {
                toolbar.navigationIcon = null
                val activityTitle = activity.getString(R.string.id_card)
                activity.supportActionBar?.apply {
                    title = activityTitle
                    setDisplayHomeAsUpEnabled(false)
                    setDisplayShowHomeEnabled(false)
                    setHomeAsUpIndicator(null)
                }

                toolbar.contentDescription = activityTitle

                UtilsNew.launchDashboard(activity)
                (activity as? DashboardNativeActivity)?.showLoader()
            } else {
                Timber.Forest.tag(TAG).e("Fragment not attached. Navigation click ignored.")
            }
        }

        // The title is also used as the content description, so screen readers announce the same
        // text.
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.title = mTitle
        toolbar.contentDescription = mTitle

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so that only this fragment's items remain. The menu appears at
        // all because populateNotificationDetails calls setHasOptionsMenu(true).
        menu.clear()
        inflater.inflate(R.menu.detached_message_details, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Enlarges the menu item text through Utils.
        Utils.getIncreasedSizeMenuItemText(requireActivity(), menu)
    }

    /**
     * The delete item opens a confirmation dialog, and confirming sends an "archive" update. The
     * local row is removed only later, in onUpdateNotificationDataResponseEvent. The super result
     * is returned for every item, delete included.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.delete) {
            val context = requireActivity()
            val title = requireActivity().resources.getString(R.string.delete_app)
            val message = requireActivity().resources.getString(R.string.msg_delete_app_notification)
            val positiveButtonName = requireActivity().resources.getString(R.string.title_delete)
            val negativeButtonName = requireActivity().resources.getString(R.string.btn_cancel)
            DialogBox(context, title, message, positiveButtonName, negativeButtonName,
                object : IDialogBoxListener {
                    override fun getInputData(input: CharSequence) {
                        // No input data required for this dialog.
                    }

                    override fun onDialogOkPressed() {

                        // perform delete operation here
                        try {
                            val notificationId = dataPayload.notificationId
                            // With no notification id, confirming sends nothing.
                            if (notificationId != null) {


                                val model = Utils.getVersionCodeName(requireActivity(), false)
                                val appType = requireActivity().resources.getString(R.string.app_type)
                                logNotificationAction(
                                     model,
                                    appType,
                                    notificationId,
                                    preferences.getString(requireActivity(), "USER_TOKEN"),
                                    preferences.getString(requireActivity(), "DEVICE_TOKEN"),
                                    "archive",
                                    DateFormats().currentTimestamp()
                                )
                            }
                        } catch (e: Exception) {
                            // Any failure here, such as an uninitialised dataPayload or a detached
                            // fragment, is logged at debug level only.
                            Timber.Forest.d(e)
                        }
                   }

                    override fun onDialogCancelPressed() {} // dialog box cancel.
                    override fun getListSelectData(
                        i: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }
                })

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs in the activity's lifecycleScope. The last-message time is read on Default, and the
     * request itself is made on Main.
     */
    private fun archiveNotification(
        version: String,
        appType: String,
        loginToken: String,
        deviceToken: String,
        status: String,
        lastSeen: String
    ) {
        val contentCoroutineScope = requireActivity()
        contentCoroutineScope.lifecycleScope.launch(Dispatchers.IO) {

            try {
                // The last-message time is read here, but the notifications request has no
                // field for it (the update-notification request carries it).
                val lastMessageTime = withContext(Dispatchers.Default) {
                    preferences.getString(requireActivity(), "LAST_MESSAGE_TIME")
                }
                // APP_NOTIFICATION maps to "app-notification" and MESSAGE_INBOX to
                // "message-inbox". Any other category, including the PAYLOAD_ variants and null,
                // sends an empty string.
                val messageCategory = dataPayload.messageCategory.let {
                    when (it) {
                        NotificationType.APP_NOTIFICATION.type -> "app-notification"
                        NotificationType.MESSAGE_INBOX.type -> "message-inbox"
                        else -> ""
                    }
                }

                // The status string becomes an Int through toIntOrNull, so "0" gives 0 and a
                // non-numeric value gives null. The fragment itself is passed as an argument, and
                // the region comes from DEFAULT_REGION.
                withContext(Dispatchers.Main) {

                    // Perform network operation here

                    // The notifications of the payload's category are fetched from offset
                    // "0"; onNotificationDataResponseEvent picks the payload's notification.
                    eventBus.fetchNotifications(
                        "id123",
                        version,
                        appType,
                        loginToken,
                        deviceToken,
                        "notifications",
                        lastSeen,
                        null,
                        status.toIntOrNull(),
                        this@PushNotificationFragment,
                        preferences.getString(requireActivity(), "DEFAULT_REGION"),
                        messageCategory,
                        dataPayload.notificationId
                    )
                }

            } catch (e: Exception) {
                // A detached fragment makes requireActivity throw IllegalStateException; that and
                // any other failure is logged and no request is made.
                Timber.Forest.e(e)
            }


        }

    }

    /**
     * Does nothing when the payload has no notification id. Otherwise it reads the app type and
     * tokens on the calling thread, then switches straight to Main to send a "read" update.
     */
    private fun markNotificationRead() {
        val notificationId = dataPayload.notificationId
        notificationId?.let { notId ->
            requireActivity().also { context ->
                val appType = context.resources.getString(R.string.app_type)
                val token = preferences.getString(context, "USER_TOKEN")

                val deviceToken = preferences.getString(context, "DEVICE_TOKEN")
                val timeStamp = DateFormats().currentTimestamp()
                // The IO launch followed by an immediate switch to Main only delays the update
                // call until after the current work; the call itself still runs on the main
                // thread.
                context.lifecycleScope.launch(Dispatchers.IO) {

                    try {

                        withContext(Dispatchers.Main) {

                            logNotificationAction(
                                Utils.getVersionCodeName(context, false),
                                appType,
                                notId,
                                token,
                                deviceToken,
                                "read",
                                timeStamp
                            )
                        }
                    } catch (e: Exception) {
                        Timber.Forest.e(e)
                    }

                }
            }
        }
    }

    // Sends a status update (such as "archive") for the notification
    private fun logNotificationAction(
        version: String,
        appType: String,
        notificationId: String,
        userToken: String,
        deviceToken: String,
        action: String,
        timeStamp: String
    ) {

        // A null category stops both "read" and "archive" updates without any log. Unlike
        // archiveNotification, this method sends the raw category value unchanged.
        val messageCategory = dataPayload.messageCategory ?: return
        requireActivity().also { context ->
            val mRegion = preferences.getString(context, "DEFAULT_REGION")
            val LAST_MESSAGE_TIME = preferences.getString(context, "LAST_MESSAGE_TIME")

            // As in markNotificationRead, the update call is made on Main after a hop through IO,
            // and exceptions are only logged.
            context.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    withContext(Dispatchers.Main) {

                        networkHelper.updateNotification(
                            "id123",
                            version,
                            appType,
                            notificationId,
                            userToken,
                            deviceToken,
                            action,
                            timeStamp,
                            this@PushNotificationFragment,
                            mRegion,
                            LAST_MESSAGE_TIME,
                            messageCategory
                        )

                    }
                } catch (e: Exception) {
                    Timber.Forest.e(e)
                }

            }

        }
    }

    private fun populateNotificationDetails() {
        // Each call resets the message view to visible and then chooses between link text and full
        // message text.
        mTextViewTitle.text = notificationData.title
        mTextViewMessageDetail.visibility = View.VISIBLE

        // A present redirectUrl is shown as a selectable, underlined, link-coloured text that
        // opens the link when tapped. Otherwise the full message is shown with selection and the
        // click listener turned off.
        if (!Utils.isNull(notificationData.redirectUrl)) {
            mTextViewMessageDetail.text = notificationData.redirectUrl
            mTextViewMessageDetail.setTextIsSelectable(true)
            mTextViewMessageDetail.setOnClickListener {
                // Uses the view's own context, so the click handler does not depend on the
                // fragment still being attached.
                val context = mTextViewMessageDetail.context
                Utils.callBrowserOrAppByLink(context, notificationData.redirectUrl)

            }

            mTextViewMessageDetail.paint.isUnderlineText = true
            mTextViewMessageDetail.setTextColor(
                mTextViewMessageDetail.resources.getColor(R.color.colorContentLink, null)
            )
        } else {
            mTextViewMessageDetail.text = notificationData.fullMessage
            mTextViewMessageDetail.setTextIsSelectable(false)
            mTextViewMessageDetail.setOnClickListener(null)
        }
        try {
            val dateFormat = DateFormats()
            // Every uppercase "Z" in the string becomes "+0000", not only the last one, so a time
            // ending in "Z" ends in "+0000" instead. A lowercase "z" is left unchanged.
            val sentAt = notificationData.sentAt?.let {
                // Replace "Z" with "+0000" for UTC/Zulu time
                it.replace("Z", "+0000", false)
            }

            // The date is shown in "MMM d, yyyy" format. If conversion throws, the exception is
            // logged and the previous text stays.
            mTextViewTimeStamp.text = dateFormat.convertIsoFormatToDateAsDateFormat(
                sentAt, "MMM d, yyyy"
            )
        } catch (e: Exception) {
            Timber.Forest.e(e)
        }

        // Both app-notification category types give the notifications title, both inbox types give
        // the messages inbox title, and any other category, null included, gives the home title.
        var activityTitle: String? = when (notificationData.messageCategory) {
            NotificationType.APP_NOTIFICATION.type, NotificationType.PAYLOAD_APP_NOTIFICATION.type -> {
                getString(R.string.title_notifications)
            }

            NotificationType.MESSAGE_INBOX.type, NotificationType.PAYLOAD_MESSAGE_INBOX.type -> {
                getString(R.string.messages_inbox)
            }

            else -> {
                getString(R.string.title_home)
            }
        }

        // When the fragment is detached, the computed title is dropped and the inbox title is
        // used.
        if (!isAdded) {
            activityTitle = null
        }

        activityTitle = activityTitle ?: getString(R.string.messages_inbox)
        // Besides setting the title, this installs the back-arrow handler that returns to the
        // dashboard.
        setToolbarTitle(activityTitle)

        // Mark the toolbar as an accessibility heading
        ViewCompat.setAccessibilityHeading(toolbar, true)

        // Enable options menu for this fragment
        setHasOptionsMenu(true)
    }

    /**
     * With no threadMode given, EventBus calls this on the thread that posted the event, which is
     * why the UI work below goes through runOnUiThread. The status is compared to "success"
     * ignoring case.
     */
    @Subscribe
    fun onNotificationDataResponseEvent(notificationResponseEvent: ResponseResult) {
        // Get notification data

        val notificationDataResponse = notificationResponseEvent.response

        // Handle the response based on the status
        if (notificationDataResponse.status.equals(
                "success",
                true
            )
        ) {
            // Find the notification by ID
            val notifications = notificationDataResponse.notifications ?: emptyList()

            // An empty list returns before notificationData is assigned, so nothing is shown and
            // no "read" update is sent.
            if (notifications.isEmpty()) {
                Timber.Forest.tag(TAG).d("No notifications found in the response.")
                return
            }

            // The first notification whose id equals the payload's id is chosen, and any others
            // with the same id are ignored.
            val notification = notifications.find { it.id == dataPayload.notificationId }

            // If no notification matches the payload id, the screen stays empty, just as it does
            // for an empty list.
            if (notification == null) {
                Timber.Forest.tag(TAG).d("Notification not found in the response.")
                return
            }

            // Process the notification
            notificationData = notification



            // on main thread.
            try {
                // Show the notification details
                requireActivity().runOnUiThread {
                    // Every matching response renders again and so sends another "read" update.
                    displayNotification()
                }

            } catch (e: Exception) {
                Timber.Forest.tag(TAG).e(e, "Error processing notification data response")
            }

        } else {
            // A non-success status is only logged, and the screen stays empty.
            Timber.Forest.tag(TAG).e("Error in notification response: ${notificationDataResponse.status}")
        }


    }

    /*
* Handle Archive notification Response
 * */

    @Subscribe
    fun onUpdateNotificationDataResponseEvent(updateNotificationResponseEvent: UpdateNotificationResponseEvent) {
        // Only a success status (ignoring case) together with an action of exactly "archive" is
        // handled; "read" responses and other actions are ignored.
        val dataResponse = updateNotificationResponseEvent.response
        if (dataResponse.status.equals(
                "success",
                true
            ) && dataResponse.action == "archive"
        ) {
            val notificationId = dataPayload.notificationId
            // Perform any necessary actions after notification deletion

            if (notificationId == null) {
                Timber.Forest.e("Notification ID is null. Cannot proceed with deletion.")
                return
            }

            // The local row is deleted on IO, and the back stack is popped on Main only after the
            // delete returns.
            val context = requireActivity()
            context.lifecycleScope.launch(Dispatchers.IO) {

                try {
                    // If the fragment has detached by now, requireContext throws. The error is
                    // logged, and neither the delete nor the pop happens.
                    val dashboardInfoDb = DatabaseHelperDashBoardInfo.getInstance(requireContext().applicationContext)
                    dashboardInfoDb.deleteNotificationById(notificationId)
                    withContext(Dispatchers.Main) {
                        // popBackStack only queues the pop, which the FragmentManager carries out
                        // asynchronously.
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    Timber.Forest.e("Error processing update notification response event: $e")
                }

            }
        }

    }

    /*
* Error Event posted from EventBus
 * */
    @Subscribe
    fun onUpdateNotificationDataErrorEvent(updateNotificationErrorEvent: UpdateNotificationErrorEvent) {
        // Handle the error event
        val errJsonCodeList = ErrorCodeJson.getErrorsCodeList()
        // A code in the asset error list unlinks the device when SUCCESS_DASHBOARD is non-empty.
        // Every other case, listed or not, shows a snackbar with the message looked up for that
        // code.
        if (errJsonCodeList.contains(updateNotificationErrorEvent.errorCode)) {
            if (preferences.getString(requireActivity(), "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.unLinkDeviceFromOtherDevice(
                    requireActivity(),
                    preferences,
                    updateNotificationErrorEvent.errorCode,
                    updateNotificationErrorEvent.errorMessage,
                    mCoordinatorLayout
                )
            } else {

                Utils.showSnackBar(
                    mCoordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        requireActivity(),
                        updateNotificationErrorEvent.errorCode,
                        updateNotificationErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                mCoordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    requireActivity(), updateNotificationErrorEvent.errorCode,
                    updateNotificationErrorEvent.errorMessage
                ), true
            )
        }

    }

    companion object {
        private var TAG = "PushNotification"

        /**
         * Gives the static frame helper access to the private tag.
         */
        fun getTag(): String {
            return TAG
        }

        /**
         * Blocks while it reads the source, so callers run it on Dispatchers.IO. Exceptions are
         * logged at debug level and turn into a null result. The retriever is released in finally
         * on both the success and the failure path.
         */
        @Throws(IOException::class)
        private fun retrieveVideoFrame(s: String): Bitmap? {
            Timber.tag(getTag()).i("retrieveVideoFrameFromVideo: $s")
            var mediaMetadataRetriever: MediaMetadataRetriever? = null
            try {
                mediaMetadataRetriever = MediaMetadataRetriever()
                if (s.startsWith("http://") || s.startsWith("https://")) {
                    mediaMetadataRetriever.setDataSource(s, HashMap())
                } else {
                    mediaMetadataRetriever.setDataSource(s)
                }
                // frameAtTime with no argument returns a representative frame picked by the
                // retriever, or null if it cannot find one.
                val bitMapForattime = mediaMetadataRetriever.frameAtTime

                return bitMapForattime
            } catch (e: Exception) {
                Timber.Forest.d(e)
            } finally {
                mediaMetadataRetriever?.release()
            }
            return null
        }
    }

    /**
     * Shows the WebView and hides this fragment's options menu, so delete is not offered while a
     * page is displayed. It then installs the chrome and view clients and loads the URL. Any setup
     * exception is logged and leaves the WebView as it is.
     */
    private fun loadWebPage(mUrl: String) {
        try {
            onLearnMore()
            mWebView.visibility = View.VISIBLE

            setMenuVisibility(false)
            // Multiple windows and automatic JavaScript window opening are both turned on, and new
            // windows are handled by the chrome client from Utils.
            mWebView.settings.setSupportMultipleWindows(true)
            UtilsNew.setWebSettings(mWebView.settings)
            mWebView.webChromeClient = Utils.redirectWebViewBlankTargetToBrowser()
            mWebView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
                    // Each page start calls onRegisterClicked and sets isCancelable to true.
                    onRegisterClicked()
                    isCancelable = true
                }

                override fun onReceivedError(
                    view: WebView, request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    // This callback can also run for failed subresources, so onLoginSuccess may be
                    // called more than once for a single page.
                    onLoginSuccess()
                }

                override fun onPageFinished(view: WebView, url: String) {

                    try {
                        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
                        if (scheme != null && "id123" == scheme) {
                            mWebView.visibility = View.GONE
                            resetToolbar()
                            requireActivity().supportFragmentManager.popBackStack()
                            Utils.callBrowserOrAppByLink(requireActivity(), url)
                        }
                        // Runs on every page finish, whether or not the scheme matched.
                        onLoginSuccess()

                    } catch (e: Exception) {
                        Timber.Forest.d(e)
                    }

                }
            }

            // Starts from LOAD_DEFAULT. When no network is available it switches to
            // LOAD_CACHE_ELSE_NETWORK, which serves cached copies even when they are stale.
            mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT

            if (!Utils.isNetworkAvailable(requireActivity())) {
                mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            mWebView.loadUrl(mUrl)
        } catch (e: Exception) {
            Timber.Forest.e(e)
        }
    }

    /**
     * Prefers redirectUrl and falls back to media. The !! assertions hold only if Utils.isNull
     * reports null as null. Each load is launched on Main in the activity scope, so it runs after
     * the current call returns.
     */
    private fun handleWebViewLinks2() {
        val redirectUrl = notificationData.redirectUrl
        val media = notificationData.media
        if (!Utils.isNull(redirectUrl)) {
            requireActivity().lifecycleScope.launch(Dispatchers.Main) {
                loadWebPage(
                    redirectUrl!!
                )
            }
        } else if (!Utils.isNull(media)) {
            requireActivity().lifecycleScope.launch(Dispatchers.Main) {
                loadWebPage(
                    media!!
                )
            }
        } else {
            // With neither URL, the play area is hidden and nothing is loaded.
            mRelativeLayoutPlay.visibility = View.GONE
            Timber.Forest.tag(TAG).d("No URL or media found in notification data. from handleWebViewLinks()")
        }


    }

    fun resetToolbar() {

        // Throws if the host is not an AppCompatActivity, and the !! below throws if it has no
        // support action bar.
        val activity = requireActivity() as AppCompatActivity
        activity.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
    }

    private fun handleExternalLinks2(openGraphParser: OpenGraphParser) {
        val url = notificationData.redirectUrl.takeUnless { it.isNullOrBlank() }
            ?: notificationData.media
        Timber.Forest.tag(TAG).d("redirect url: ${notificationData.redirectUrl}")
        Timber.Forest.tag(TAG).d("media: ${notificationData.media}")
        Timber.Forest.tag(TAG).d("Processing link: $url")
        if (!url.isNullOrEmpty()) {
         mRelativeLayoutPlay.visibility = View.VISIBLE
            if (url.endsWith(".mp4", true)) {
                // Runs in the view's lifecycle scope, so leaving the screen cancels it. mUrl is
                // assigned only after the frame has been extracted.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val thumbnail = retrieveVideoFrame(url)
                    withContext(Dispatchers.Main) {
                        mUrl = url
                        mImageViewThumbnailLandscape.setImageBitmap(thumbnail)
                        mImageViewThumbnailLandscape.visibility = View.VISIBLE
                        mImageViewPlayButton.visibility = View.VISIBLE
                    }
                }
            } else {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    // Assigns mUrl before parsing so that the OpenGraph callbacks can fall back to
                    // extracting a frame from it.
                    mUrl = url
                    openGraphParser.parse(url)
                }
            }
        } else {
            Timber.Forest.tag(TAG).d("No link found in notification data. from handleExternalLinks()")
            mRelativeLayoutPlay.visibility = View.GONE
        }

    }

    /*
* OpenGraph Listener
 * */
    private val openGraphListener = object : OpenGraphCallback {
        // Without an image, both thumbnails are hidden and the spinner and child play layout are
        // shown. A frame is then extracted from mUrl into the portrait thumbnail. With an image,
        // Picasso loads it into the landscape thumbnail using the default logo as placeholder and
        // error image. In that case mUrl is replaced by the result's URL, or by "" when that is
        // null.
        override fun onPostResponse(openGraphResult: OpenGraphResult) {
            if (openGraphResult.image.isNullOrEmpty()) {
                mProgressBar.visibility = View.VISIBLE
                mRelativeChildLayoutPlay.visibility = View.VISIBLE
                mImageViewThumbnailLandscape.visibility = View.GONE
                mImageViewThumbnailPortrait.visibility = View.GONE

                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val thumbnail = retrieveVideoFrame(mUrl)
                    withContext(Dispatchers.Main) {
                        mProgressBar.visibility = View.GONE
                        mImageViewThumbnailPortrait.setImageBitmap(thumbnail)
                        mImageViewThumbnailPortrait.visibility = View.VISIBLE
                    }
                }
                clMediaDetails.visibility = View.VISIBLE

                // The title and site-name views are hidden when their text is blank; the text is
                // still assigned.
                tvMediaTitle.visibility = if (openGraphResult.title.isNullOrBlank()) View.GONE else View.VISIBLE
                val domainname: String = openGraphResult.siteName ?: ""

                tvDomain.visibility = if (domainname.isBlank()) View.GONE else View.VISIBLE
                tvMediaUrl.text = mUrl
                tvMediaUrl.visibility = View.VISIBLE
                tvMediaTitle.text = openGraphResult.title.orEmpty()
                tvDomain.text = openGraphResult.siteName.orEmpty()
            } else {
                mRelativeLayoutPlay.visibility = View.VISIBLE
                mImageViewPlayButton.visibility = View.VISIBLE
                mImageViewThumbnailLandscape.visibility = View.VISIBLE
                Picasso.get().load(openGraphResult.image)
                    .placeholder(R.drawable.ic_application_default_logo)
                    .error(R.drawable.ic_application_default_logo)
                    .into(mImageViewThumbnailLandscape)
                // A null result URL leaves mUrl empty. The play button then finds no ".mp4" suffix
                // and passes "" to the browser helper.
                mUrl = openGraphResult.url?.let { it } ?: ""
                clMediaDetails.visibility = View.VISIBLE
                tvMediaTitle.visibility = if (openGraphResult.title.isNullOrBlank()) View.GONE else View.VISIBLE
                tvDomain.visibility = if (openGraphResult.siteName.isNullOrBlank()) View.GONE else View.VISIBLE
                tvMediaUrl.text = mUrl
                tvMediaUrl.visibility = View.VISIBLE
                tvMediaTitle.text = openGraphResult.title.orEmpty()
                tvDomain.text = openGraphResult.siteName.orEmpty()
            }
        }

        // The error text is ignored. Both thumbnails and the child play layout are hidden, and a
        // frame taken from mUrl is shown in the portrait thumbnail once extraction finishes.
        override fun onError(error: String) {
            mProgressBar.visibility = View.VISIBLE

            mImageViewThumbnailLandscape.visibility = View.GONE
            mImageViewThumbnailPortrait.visibility = View.GONE
            mRelativeChildLayoutPlay.visibility = View.GONE

            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                val thumbnail = retrieveVideoFrame(mUrl)
                withContext(Dispatchers.Main) {
                    mProgressBar.visibility = View.GONE
                    mImageViewThumbnailPortrait.setImageBitmap(thumbnail)
                    mImageViewThumbnailPortrait.visibility = View.VISIBLE
                }
            }
        }
    }
    // End - openGraphListener

    private suspend fun loadThumbnail(url: String) {
        // Extraction runs on IO, and the views are touched on Main only while the fragment is
        // attached. A null frame shows the generic error toast instead of the preview.
        withContext(Dispatchers.IO) {
            try {
                val thumbnailBitmap: Bitmap? = retrieveVideoFrame(url)

                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext

                    if (thumbnailBitmap != null) {
                        mUrl = url
                        mImageViewThumbnailLandscape.setImageBitmap(thumbnailBitmap)
                        mImageViewThumbnailPortrait.visibility = View.GONE
                        mImageViewPlayButton.visibility = View.VISIBLE
                        mImageViewThumbnailLandscape.visibility = View.VISIBLE
                        clMediaDetails.visibility = View.VISIBLE
                        tvMediaUrl.text = mUrl
                        tvMediaUrl.isVisible = true
                    } else {
                        Toast.makeText(requireContext(), getString(StringIds.errorMessage), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
                // The toast is shown only while the fragment is attached, because requireContext
                // throws otherwise.
                withContext(Dispatchers.Main) {
                    if (isAdded) Toast.makeText(requireContext(), getString(StringIds.errorMessage), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private suspend fun playVideo(player: OpenGraphParser, url: String) {
        try {
            // Any exception from parsing is logged and shown as the generic error toast on Main,
            // provided the fragment is still attached.
            player.parse(url)
        } catch (e: Exception) {
            Timber.e(e)
            withContext(Dispatchers.Main) {
                if (isAdded) Toast.makeText(requireContext(), getString(StringIds.errorMessage), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun unlock(
        versionCodeName: String,
        guId: String,
        groupId: String,
        vehicleId: String,
        unId: String,
        userId: String
    ) {
        // The arguments are passed by position, so guId becomes the app type, groupId the login
        // token, vehicleId the device token, unId the status and userId the last-seen value.
        archiveNotification(versionCodeName, guId, groupId, vehicleId, unId, userId)
        // Both lock flags are cleared after the notification is requested, so the request is made
        // while still locked.
        Constants.isLocked = false
        Constants.SHOW_PASS_LOCK = false
    }

    private suspend fun dashboardLaunch(updateNotificationDataResponse: UpdateNotificationDataResponse): Boolean {
        // Shows the response message first, and the dashboard launch is then posted to the main
        // looper.
        Utils.showMessage(updateNotificationDataResponse.message, requireActivity(), false)

        // Launch the dashboard after a one-second delay
        return Handler(Looper.getMainLooper()).postDelayed({
            try {
                // Launch dashboard using UtilsNew
                UtilsNew.launchDashboard(requireActivity())
                
                // Clear backstack after launching
                (requireActivity() as? DashboardNativeActivity)?.let {
                    // Only a DashboardNativeActivity host has its back stack cleared.
                    it.clearBackStack()
                }
            } catch (e: Exception) {
                Timber.e("Error during delayed Dashboard launch: $e")
            }
        }, 1000L)
    }
}
