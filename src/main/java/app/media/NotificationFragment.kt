/*
 * Shows notifications of one type (app notifications or the message inbox) as a paged list. At
 * view creation it reads the type argument, shows rows cached in the local database, and asks
 * NotificationRepository for the first page when the network is up. Page answers and errors come
 * back through the @Subscribe handlers. Those handlers rewrite the cache, merge pages in
 * notificationArrayListTemp and copy them into the adapter's list. The offset, isLoadingMore and
 * isFetchingPage fields connect the scroll listener, pull-to-refresh and those handlers. The
 * menu's archive-all and read-all actions go through requestUpdateNotification, and their answers
 * are handled by onUpdateNotificationDataResponseEvent.
 */
package app.media

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.greenrobot.eventbus.Subscribe
import app.notification.AnalyticsHelper
import app.notification.ErrorResult
import app.notification.IReadNotificationListener
import app.notification.NotificationRepository
import app.notification.ResponseResult
import app.notification.UpdateNotificationErrorEvent
import app.notification.UpdateNotificationResponseEvent
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import com.meldeto.NotificationDataAdapter
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.login.LoginCallbacks
import com.notification.model.Notification
import com.utilities.Constants
import com.utilities.DateFormats
import com.utilities.ErrorCodeJson
import com.utilities.NotificationType
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Passes itself as the listener for repository calls, adapter row events and update requests, so
 * the callbacks below run for all three.
 */
class NotificationFragment : BaseFragment(), IReadNotificationListener {
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var noNotificationLayout: LinearLayout
    private lateinit var listViewLayout: LinearLayout
    private lateinit var noNotificationText: TextView
    /**
     * Set in onAttach and reset whenever a non-empty first page arrives. Load-more requests send
     * this value instead of the current time, so later pages share the timestamp of the last first
     * page.
     */
    private lateinit var pageOpenTimeStamp: String
    private lateinit var mToolbar: Toolbar
    private lateinit var notificationRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var databaseHelper: DatabaseHelperDashBoardInfo
    /**
     * Only onNotificationRead assigns this. The read-success handler checks isInitialized before
     * using it.
     */
    private lateinit var notification: Notification
    private lateinit var notificationDataAdapter: NotificationDataAdapter
    /**
     * Created by onLearnMore, shown by onRegisterClicked and dismissed by onLoginSuccess. Until
     * onLearnMore runs it stays null and the other two do nothing.
     */
    private var progressDialog3: ProgressDialogFragment? = null
    private lateinit var progressView: ProgressBar
    private var isFirstLoad = true
    /**
     * Set when a load-more request starts. An empty answer while it is false counts as an empty
     * first load and clears the cache. It is reset only when an empty answer finds the cache still
     * filled.
     */
    private var isFetchingPage = false
    /**
     * Blocks new scroll paging and pull-to-refresh while true. The error handler and the
     * success-status response path set it back to false.
     */
    private var isLoadingMore = false
    private var isEmpty = false
    /**
     * Item count sent as the next page offset, kept as text. "0" marks a first page, and the
     * response handler then clears the cache and the accumulated list.
     */
    private var offset = "0"
    /**
     * Passed to the adapter's constructor and only changed in place (clear/addAll/removeAt), never
     * reassigned. The same instance stays bound to the adapter.
     */
    private val mNotificationArrayList = ArrayList<Notification>()
    /**
     * Gathers every page received since the last first page. updateNotificationList copies it into
     * the displayed list.
     */
    private val notificationArrayListTemp = ArrayList<Notification>()
    private var mServices = NotificationRepository()
    private val requestHelper = AnalyticsHelper()
    private var preferences = PreferenceStore()
    private var notificationType = ""


    /**
     * Replaces the displayed list's contents with the given list and redraws every row. The
     * parameter shadows the field, so "this." is needed to reach the field.
     */
    private fun updateNotificationList(mNotificationArrayList: ArrayList<Notification>) {
        this.mNotificationArrayList.clear()
        this.mNotificationArrayList.addAll(mNotificationArrayList)
        notificationDataAdapter.notifyDataSetChanged()
    }

    /**
     * Needs an AppCompatActivity host with a support action bar, because the !! calls throw
     * otherwise. It also needs onViewInflated to have run first, since it uses mToolbar and
     * noNotificationText.
     */
    private fun setupToolbar(mTitle: String) {
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)

        // Make the title bold using SpannableString
        val boldTitle = SpannableString(mTitle)
        // Bolds the whole title. The exclusive flags keep text inserted at either end from taking
        // the style.
        boldTitle.setSpan(StyleSpan(Typeface.BOLD), 0, boldTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Set the title to the top toolbar
        (activity as AppCompatActivity?)?.supportActionBar!!.title = boldTitle

        // Describe the toolbar for accessibility
        mToolbar.contentDescription = mTitle
        // Marks the toolbar as a heading for screen readers.
        ViewCompat.setAccessibilityHeading(mToolbar, true)

        // Both branches replace the description set above. Only the app-notification type gets its
        // own strings; message inbox, an empty type and any other type get the inbox strings.
        if (notificationType == NotificationType.APP_NOTIFICATION.type) {
            mToolbar.contentDescription = getString(R.string.lbl_appnotifications)
            noNotificationText.text = getString(R.string.no_appnotifications)
        } else {
            mToolbar.contentDescription = getString(R.string.inbox)
            noNotificationText.text = getString(R.string.noInbox)
        }
    }

    /**
     * Leaves notificationType as "" when there are no arguments or no key. A null string value
     * becomes the text "null" through toString, which matches neither known type.
     */
    private fun readNotificationTypeArgument() {
        arguments?.let {
            if (arguments != null && requireArguments().containsKey("NOTIFICATION_TYPE")) {
                notificationType = requireArguments().getString("NOTIFICATION_TYPE").toString()
            }
        }
    }

    private fun fetchNotifications(
        mAppVersion: String,
        mAppType: String,
        mUserToken: String,
        mDeviceToken: String,
        mOffset: String,
        mTimestamp: String,
    ) {
        val listLimitCount = 10
        // mOffset must be numeric or toInt throws. Callers pass "0" or a list size, such as "20"
        // after two full pages.
        val offset = mOffset.toInt()
        val region = preferences.getSecureString(activity, "DEFAULT_REGION")
        // Converts the stored type to the request's type text. An unknown type is sent as "".
        val type = when (notificationType) {
            NotificationType.APP_NOTIFICATION.type -> {
                "app-notification"
            }

            NotificationType.MESSAGE_INBOX.type -> {
                "message-inbox"
            }

            else -> ""
        }
        mServices.fetchNotifications(
            "id123",
            mAppVersion,
            mAppType,
            mUserToken,
            mDeviceToken,
            "notifications",
            mTimestamp,
            listLimitCount,
            offset,
            this,
            region, type
        )
    }

    /**
     * Returns the list size as text for use as the next offset. For example, 17 loaded items give
     * "17".
     */
    private fun getNotificationCountText(mNotificationArrayList: ArrayList<Notification>): String {
        return mNotificationArrayList.size.toString()
    }

    /**
     * Tied to the view's lifecycle with RESUMED, so these items are present only while the view is
     * resumed and are removed when it goes below that state.
     */
    private fun setupMenuProvider() {
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // The menu is rebuilt by invalidateOptionsMenu when the list changes, so the
                // enabled state and alpha below always follow the current list size.
                menuInflater.inflate(R.menu.menu_my_application, menu)

                // findItem returns null for an id not in the inflated menu, which is why both
                // items are handled with ?.let.
                val archiveItem = menu.findItem(R.id.archive_all)
                val readItem = menu.findItem(R.id.read_all)

                // button_color1 for archive all, button_turquoise2 for read all
                val readAllColor = ContextCompat.getColor(requireContext(), R.color.button_turquoise2)
                val archiveAllColor = ContextCompat.getColor(requireContext(), R.color.button_color1)

                val hasNotifications = mNotificationArrayList.isNotEmpty()
                val isEnabled = hasNotifications
                // 255 is fully opaque and 100 dims the item. An empty list disables both actions
                // and dims them to alpha 100.
                val alpha = if (hasNotifications) 255 else 100

                archiveItem?.let {
                    val spannableStringArchive = SpannableString(it.title)
                    // Keeps the color's RGB and replaces its alpha. For example, 0xFF12AB34 with
                    // alpha 100 (0x64) becomes 0x6412AB34.
                    val enabledArchiveColor = archiveAllColor.withAlpha(alpha)
                    spannableStringArchive.setSpan(
                        ForegroundColorSpan(enabledArchiveColor),
                        0,
                        spannableStringArchive.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    // Replaces the title with the colored copy. Because the menu is inflated again
                    // on each rebuild, the span is always applied to a fresh title.
                    it.title = spannableStringArchive
                    it.isEnabled = isEnabled
                    // Apply alpha to icon
                    it.icon?.alpha = alpha
                }

                readItem?.let {
                    val spannableStringRead = SpannableString(it.title)
                    val enabledReadColor = readAllColor.withAlpha(alpha)
                    spannableStringRead.setSpan(
                        ForegroundColorSpan(enabledReadColor),
                        0,
                        spannableStringRead.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    it.title = spannableStringRead
                    it.isEnabled = isEnabled
                    // Apply alpha to icon
                    it.icon?.alpha = alpha
                }
            }

            // Returns true for both bulk actions even when the list is empty and nothing is sent.
            // Other ids return false so other handlers can take them.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    R.id.archive_all -> {
                        Timber.tag(TAG).d("Archive all notifications selected")
                        if (mNotificationArrayList.isNotEmpty()) {
                            // Sends an empty id with the "archive-all" action. The success answer
                            // is matched on that action text in
                            // onUpdateNotificationDataResponseEvent.
                            requestUpdateNotification(
                                Utils.getVersionCodeName(activity, false) , resources.getString(R.string.app_type), "", preferences.getSecureString(activity, "USER_TOKEN"), preferences.getSecureString(activity, "DEVICE_TOKEN"), "archive-all", DateFormats().currentTimestamp(), this@NotificationFragment
                            )
                        }
                        true
                    }

                    R.id.read_all -> {
                        Timber.tag(TAG).d("Read all notifications selected")
                        if (mNotificationArrayList.isNotEmpty()) {
                            // Same request as archive-all but with "read-all", whose success
                            // handler zeroes the unread counts and reloads the first page.
                            requestUpdateNotification(
                                Utils.getVersionCodeName(activity, false) , resources.getString(R.string.app_type), "", preferences.getSecureString(activity, "USER_TOKEN"), preferences.getSecureString(activity, "DEVICE_TOKEN"), "read-all", DateFormats().currentTimestamp(), this@NotificationFragment)
                        }
                        true
                    }

                    else -> false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Invitation links need no handling in this list.
     */
    override fun onInvitationLinkClicked(mInvitationLink: String?, mPosition: Int?, ) {}
    /**
     * Takes the toolbar from the activity and everything else from the fragment's view. view must
     * not be null. It must run before setupToolbar and before any other use of these fields.
     */
    override fun onViewInflated(view: View?) {
        mToolbar = requireActivity().findViewById(R.id.toolbar)
        noNotificationLayout = view!!.findViewById(R.id.linear_no_notification)
        listViewLayout = view.findViewById(R.id.linear_list_view)
        noNotificationText = view.findViewById(R.id.tv_no_notification)
        notificationRecyclerView = view.findViewById(R.id.notification_recycle_view)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        progressView = view.findViewById(R.id.progress_view)
    }

    /**
     * Order matters here: views are bound first, then the type is read, because the toolbar, the
     * adapter and the cache lookup all depend on notificationType.
     */
    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view =
            inflater!!.inflate(R.layout.fragment_my_device, parent, false)
        onViewInflated(view)
        setupMenuProvider()

        readNotificationTypeArgument()
        // Picks the title: lbl_appnotifications for app notifications, lbl_inbox for the message
        // inbox, and inbox for anything else.
        val toolbarTitle = when (notificationType) {
            NotificationType.APP_NOTIFICATION.type -> {
                getString(R.string.lbl_appnotifications)
            }

            NotificationType.MESSAGE_INBOX.type -> {
                getString(R.string.lbl_inbox)
            }

            else -> {
                getString(R.string.inbox)
            }
        }
        setupToolbar(toolbarTitle)
        // Works together with onCreateOptionsMenu below, which clears the menu it receives.
        setHasOptionsMenu(true)
        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(activity)
        // The fragment fills two listener slots and the type is passed on. The adapter shares
        // mNotificationArrayList, so later in-place changes need only a notify call.
        notificationDataAdapter = NotificationDataAdapter(requireContext(), mNotificationArrayList, this, this, notificationType)
        notificationRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        notificationRecyclerView.adapter = notificationDataAdapter
        // Tells the RecyclerView that content changes do not change its own size.
        notificationRecyclerView.setHasFixedSize(true)

        // Load cached notifications from the database
        val cursor = databaseHelper.getNotificationInfoData(preferences.getSecureString(activity, "DEFAULT_REGION"), notificationType)
        // A filled cache is shown at once while the network request runs. An empty cache shows the
        // empty-state layout instead.
        if (cursor!!.isNotEmpty()) {
            isEmpty = false
            val notificationArrayList = databaseHelper.getNotificationInfoData(preferences.getSecureString(activity, "DEFAULT_REGION"), notificationType)
            if (notificationArrayList != null) {
                updateNotificationList(notificationArrayList)
            }
        } else {
            noNotificationLayout.visibility = View.VISIBLE
            listViewLayout.visibility = View.GONE
            isEmpty = true
        }
        // Makes the first network answer count as a first page, which replaces the cache.
        offset = "0"
        // When offline, only cached rows are shown and no request is made.
        if (Utils.isNetworkAvailable(activity)) {
            fetchNotifications(
                Utils.getVersionCodeName(activity, false) , resources.getString(R.string.app_type), preferences.getSecureString(activity, "USER_TOKEN"), preferences.getSecureString(activity, "DEVICE_TOKEN"), offset, DateFormats().currentTimestamp()
            )
        }
        swipeRefreshLayout.setOnRefreshListener {
            refreshNotifications()
        }

        notificationRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast holds because a LinearLayoutManager is set above.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // Paging is paused while a pull-to-refresh is running.
                if (!swipeRefreshLayout.isRefreshing) {
                    // Paging starts only once at least five items are loaded and the last row is
                    // visible. isLoadingMore stays true until that page's answer is handled, so one
                    // page is asked for at a time.
                    if (mNotificationArrayList.size>=5 && lastVisibleItem == totalItemCount - 1 && !isLoadingMore) {
                        if (Utils.isNetworkAvailable(requireActivity())) {
                            isLoadingMore = true
                            isFetchingPage = true
                            // Requests the next page from the current count. With 10 items, the
                            // offset is "10" and the request asks for items 10 to 19.
                            offset = getNotificationCountText(mNotificationArrayList)
                            fetchNotifications(
                                Utils.getVersionCodeName(requireActivity(), false) , getString(R.string.app_type), preferences.getSecureString(requireActivity(), "USER_TOKEN"), preferences.getSecureString(requireActivity(), "DEVICE_TOKEN"), offset, pageOpenTimeStamp
                            )
                        }
                    }
                }
            }
        })
        // Clears both global flags each time this view is created.
        Constants.isLocked = false
        Constants.SHOW_PASS_LOCK = false
        return view
    }

    /**
     * Restarts from the first page with a fresh timestamp.
     */
    private fun refreshNotifications() {
        // A pull-to-refresh during load-more is ignored and keeps the in-flight page's offset; that
        // page's answer stops the spinner.
        if (isLoadingMore) return
        offset = "0"
        isFirstLoad = true
        // When offline, stops the spinner and shows the message for code ENO01 from the assets.
        // offset and isFirstLoad are already reset at this point.
        if (!Utils.isNetworkAvailable(requireActivity())) {
            swipeRefreshLayout.isRefreshing = false
            Utils.showSnackBar(
                coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, "ENO01", ""), true)
            return
        }
        isEmpty = false
        fetchNotifications(
            Utils.getVersionCodeName(activity, false) , resources.getString(R.string.app_type), preferences.getSecureString(activity, "USER_TOKEN"), preferences.getSecureString(activity, "DEVICE_TOKEN"), offset, DateFormats().currentTimestamp()
        )
    }

    /**
     * Closes the progress dialog if it exists. Any exception from dismissing is only logged.
     */
    override fun onLoginSuccess() {
        try {
            progressDialog3?.dismiss()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Stores the tapped item for the read-success handler. A null argument keeps the previous
     * item.
     */
    override fun onNotificationRead(mNotification: Notification?) {
        mNotification?.let { notification = it }
    }

    /**
     * Shows the dialog only when it is not already added, so repeated calls do not add it twice.
     */
    override fun onRegisterClicked() {
        try {
            progressDialog3?.let {
                if (!it.isAdded) {
                    it.show(requireActivity().supportFragmentManager, "ProgressDialogFragment")
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Creates the dialog once. Later calls keep the same instance.
     */
    override fun onLearnMore() {
        if (progressDialog3 == null) {
            progressDialog3 = ProgressDialogFragment()
        }
    }

    /**
     * Runs before createView, so pageOpenTimeStamp is set before the scroll listener can read it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        pageOpenTimeStamp = DateFormats().currentTimestamp()
    }

    /**
     * Clears the menu passed to this older options-menu callback before calling super.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        private var TAG = "NotificationData"
        /**
         * Read-only public view of the private log tag.
         */
        val tag: String get() = TAG
    }

    /**
     * Stops the refresh spinner. Codes in the error-code list trigger device unlinking when
     * SUCCESS_DASHBOARD is stored and not empty. Every other case shows the code's message in a
     * snackbar.
     */
    @Subscribe
    fun onNotificationDataErrorEvent(notificationErrorEvent: ErrorResult) {

        swipeRefreshLayout.isRefreshing = false
        if (ErrorCodeJson.getErrorsCodeList().contains(notificationErrorEvent.errorCode)) {
            if (preferences.getSecureString(activity, "SUCCESS_DASHBOARD").length > 0) {
                Utils.unLinkDeviceFromOtherDevice(activity, preferences, notificationErrorEvent.errorCode, notificationErrorEvent.errorMessage, coordinatorLayout)
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity, notificationErrorEvent.errorCode, notificationErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    notificationErrorEvent.errorCode,
                    notificationErrorEvent.errorMessage
                ),
                true
            )
        }
        isEmpty = true
        // Allows the scroll listener to request a page again after a failure.
        isLoadingMore = false
    }

    /**
     * Only a "success" status (ignoring case) updates the list. Database work runs on
     * Dispatchers.Default and view changes on Main. Any other status only sets isEmpty.
     */
    @Subscribe
    fun onNotificationDataResponseEvent(notificationResponseEvent: ResponseResult){
        swipeRefreshLayout.isRefreshing = false
        val notificationData = notificationResponseEvent.response
        val responseNotificationArray = notificationData.notifications
        if (notificationData.status.equals("success", ignoreCase = true)) {
            lifecycleScope.launch(Dispatchers.Default) {
                try {
                    // A first page replaces everything: the accumulated list and the cache table
                    // are cleared before new rows are inserted.
                    if (offset == "0") {
                        notificationArrayListTemp.clear()
                        databaseHelper.deleteRecordFromTable("iDeeDashboardNotificationInfo")
                    }

                    // A null array and an empty array are treated the same.
                    val isResponseListNotEmpty = !(responseNotificationArray == null || responseNotificationArray.isEmpty())
                    if (isResponseListNotEmpty) {
                        // Caches the page's rows under the current type and the stored region.
                        databaseHelper.insertNotificationInfo(notificationType, responseNotificationArray, preferences.getSecureString(requireActivity(), "DEFAULT_REGION"))
                    } else if (!isFetchingPage) {
                        notificationArrayListTemp.clear()
                        databaseHelper.deleteRecordFromTable("iDeeDashboardNotificationInfo")
                    }
                    // Switches to the main thread before touching views.
                    withContext(Dispatchers.Main) {
                        if (isResponseListNotEmpty) {
                            noNotificationLayout.visibility = View.GONE
                            listViewLayout.visibility = View.VISIBLE

                            // After a first page the accumulator starts fresh and the page-open
                            // time moves forward. For example, a first page of 10 makes the list
                            // 10; scrolling then sends offset "10", and a second page of 7 makes
                            // it 17.
                            if (offset == "0") {
                                notificationArrayListTemp.clear()
                                pageOpenTimeStamp = DateFormats().currentTimestamp()
                            }
                            responseNotificationArray?.let { notificationArrayListTemp.addAll(it) }
                            updateNotificationList(notificationArrayListTemp)
                        } else {
                            // Checks the cache again after the writes above to decide between an
                            // empty later page and an empty list.
                            val cursor = databaseHelper.getNotificationInfoData(preferences.getSecureString(requireActivity(), "DEFAULT_REGION"), notificationType)
                            // The cache was cleared above if this was an empty first load. A
                            // non-empty cache here means an empty later page, so the list is kept
                            // as it is; an empty one empties the list too.
                            if (cursor != null && cursor.isNotEmpty()) {
                                isFirstLoad = false
                                isFetchingPage = false
                            } else {
                                updateNotificationList(notificationArrayListTemp)
                                if (mNotificationArrayList.isEmpty()) {
                                    listViewLayout.visibility = View.GONE
                                    noNotificationLayout.visibility = View.VISIBLE
                                }
                            }
                        }
                        isEmpty = true
                        isLoadingMore = false
                        // Rebuilds the menu so the enabled state and alpha follow the new list
                        // size.
                        activity?.invalidateOptionsMenu()
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Error in onNotificationDataResponseEvent")
                    withContext(Dispatchers.Main) {
                        listViewLayout.visibility = View.GONE
                        noNotificationLayout.visibility = View.VISIBLE
                        isEmpty = true
                        isLoadingMore = false
                    }
                }
            }
        } else {
            isEmpty = true
        }
    }

    /**
     * Routes update-request errors by code the same way as list errors. It does not change the
     * paging flags.
     */
    @Subscribe
    fun onUpdateNotificationDataErrorEvent(updateNotificationErrorEvent: UpdateNotificationErrorEvent) {
        try {
            if (ErrorCodeJson.getErrorsCodeList().contains(updateNotificationErrorEvent.errorCode)) {
                if (preferences.getSecureString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                    Utils.unLinkDeviceFromOtherDevice(
                        activity, preferences, updateNotificationErrorEvent.errorCode, updateNotificationErrorEvent.errorMessage, coordinatorLayout)
                } else {
                    Utils.showSnackBar(
                        coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                            activity, updateNotificationErrorEvent.errorCode, updateNotificationErrorEvent.errorMessage
                        ), true
                    )
                }
            } else {
                Utils.showSnackBar(
                    coordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        updateNotificationErrorEvent.errorCode,
                        updateNotificationErrorEvent.errorMessage
                    ),
                    true
                )
            }
        } catch (e: Exception) {
            Timber.tag(TAG).d(e)
        }
    }

    /**
     * Only success answers are handled. The menu is rebuilt first, and the action text then picks
     * the follow-up.
     */
    @Subscribe
    fun onUpdateNotificationDataResponseEvent(updateNotificationResponseEvent: UpdateNotificationResponseEvent){
        if (updateNotificationResponseEvent.response.status.equals("success", ignoreCase = true)) {
            activity?.invalidateOptionsMenu()

            if (updateNotificationResponseEvent.response.action.equals("read", ignoreCase = true)) {
                try{
                    // notification is set only through onNotificationRead. Without a selected item, a
                    // "read" success does not navigate.
                    if(::notification.isInitialized){
                        // A non-null redirect with the "view_in_browser" option opens the link.
                        // Anything else opens the detail screen with the type and the stored
                        // notification.
                        if((!Utils.isNull(notification.redirectUrl)) &&
                            (notification.viewUrlOption.equals("view_in_browser",ignoreCase = true))){
                            Utils.callBrowserOrAppByLink(context, notification.redirectUrl)
                        }else{
                            val bundle = Bundle()
                            Timber.tag(TAG).d("Notification Type: $notificationType")
                            bundle.putString("NOTIFICATION_TYPE", notificationType)
                            Utils.setFragment(activity, NotificationDetailFragment(), bundle, notification, "My Messages")
                        }
                    }

                }catch (e:Exception){
                    Timber.d(e)
                }


            } else if (updateNotificationResponseEvent.response.action.equals("archive-all", ignoreCase = true)) {
                try {
                    // Removes this type's cached rows, empties the list and zeroes both unread
                    // counters, whatever the current type is.
                    databaseHelper.deleteAllNotificationData(notificationType)
                    mNotificationArrayList.clear()
                    notificationDataAdapter.notifyDataSetChanged()
                    listViewLayout.visibility = View.GONE
                    noNotificationLayout.visibility = View.VISIBLE
                    preferences.putInt(requireContext(), "UNREAD_APP_NOTIFICATION_COUNT", 0)
                    preferences.putInt(requireContext(), "UNREAD_MESSAGE_INBOX_COUNT", 0)
                } catch (exception: java.lang.Exception) {
                    Timber.d(exception)
                }
            } else if (updateNotificationResponseEvent.response.action.equals("read-all", ignoreCase = true)) {
                // Set both counts to 0
                preferences.putInt(requireContext(), "UNREAD_APP_NOTIFICATION_COUNT", 0)
                preferences.putInt(requireContext(), "UNREAD_MESSAGE_INBOX_COUNT", 0)

                // Refresh the notifications
                offset = "0"
                fetchNotifications(
                    Utils.getVersionCodeName(activity, false) , resources.getString(R.string.app_type), preferences.getSecureString(activity, "USER_TOKEN"), preferences.getSecureString(activity, "DEVICE_TOKEN"), "0", DateFormats().currentTimestamp()
                )
                // Redraws the current rows at once. The list contents change only when the refetch
                // answer is handled.
                notificationDataAdapter.notifyDataSetChanged()
            }
            else {
                try {
                    // A single archive removes the adapter's selected row from the cache and the
                    // list. An out-of-range selectedPosition throws and is only logged.
                    if (updateNotificationResponseEvent.response.action.equals("archive",ignoreCase = true) && updateNotificationResponseEvent.response.status.equals("success", ignoreCase = true)) {
                        databaseHelper.deleteNotificationById(mNotificationArrayList[notificationDataAdapter.selectedPosition].id)
                        mNotificationArrayList.removeAt(notificationDataAdapter.selectedPosition)
                        notificationDataAdapter.notifyDataSetChanged()
                        if (mNotificationArrayList.size == 0) {
                            listViewLayout.visibility = View.GONE
                            noNotificationLayout.visibility = View.VISIBLE
                        }
                    }
                } catch (exception: java.lang.Exception) {
                    Timber.d(exception)
                }
            }
        }
    }

    // Replaces the alpha channel of this color
    fun Int.withAlpha(alpha: Int): Int {
        // The mask keeps the low 24 RGB bits and the shift places alpha in the top byte. alpha
        // must be 0 to 255, because higher bits are lost: 256 shl 24 is 0 as an Int.
        return (this and 0x00FFFFFF) or (alpha shl 24)
    }

    /**
     * Forwards an update action to AnalyticsHelper. It adds the region, LAST_MESSAGE_TIME and the
     * current type, all read when the call is made. mId is empty for the bulk actions.
     */
    fun requestUpdateNotification(
        mAppVersion: String,
        mAppType: String,
        mId: String,
        mUserToken: String,
        mDeviceToken: String,
        mAction: String,
        mTimestamp: String,
        mIViews: LoginCallbacks,
    ) {
        requestHelper.updateNotification(
            "id123",
            mAppVersion,
            mAppType,
            mId,
            mUserToken,
            mDeviceToken,
            mAction,
            mTimestamp,
            mIViews,
            preferences.getSecureString(context, "DEFAULT_REGION"),
            preferences.getSecureString(context, "LAST_MESSAGE_TIME"), notificationType
        )
    }
}
