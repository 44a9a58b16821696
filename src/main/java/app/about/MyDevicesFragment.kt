/*
 * Shows the user's devices for one region and lets the user unlink one of them. The list is read
 * from the local dashboard database and cut to one entry per device identifier. The region is the
 * CURRENT_REGION argument when one is given, otherwise the stored DEFAULT_REGION. Picking a device
 * in the adapter starts a chain of asynchronous steps: a user check, then an integrity token
 * request, then the unlink request, each answered through a listener callback or an EventBus
 * @Subscribe handler. A successful unlink opens email code verification; its result either signs
 * out, when this device was the one unlinked, or reloads the dashboard so the database and the
 * list drop the removed device.
 */
package app.about

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

import analytics.AnalyticsTracker
import com.dorbedex.dorbedex.R
import org.greenrobot.eventbus.Subscribe
import app.prefs.PreferenceStore
import unlink.UnlinkAuthListener
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult

import com.meldeto.DeviceListAdapter
import com.telsanor.DashboardDataResult
import com.telsanor.DashboardErrorEvent
import com.telsanor.DashboardInteractor
import com.telsanor.model.submodel.Device
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.login.IntegrityTokenFetcher
import com.login.LoginEmailDataErrorEvent
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.utilities.ActionEnum
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.ErrorCodeJson
import com.utilities.SignInType
import com.utilities.Utils

import kotlinx.coroutines.launch

import timber.log.Timber

class MyDevicesFragment : BaseFragment(), UnlinkAuthListener,
    IntegrityTokenFetcher.TokenListener {

    companion object

    /**
     * These fields carry the unlink request parameters from beginUnlinkFlow to onTokenReceived,
     * because the token callback gets only the token. Reading them before beginUnlinkFlow has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var appName: String
    private lateinit var appVersion: String
    private lateinit var appType: String
    private lateinit var authToken: String
    private lateinit var action: ActionEnum
    private lateinit var deviceId: String
    private lateinit var userToken: String
    private lateinit var deviceToken: String
    private lateinit var value: String
    /**
     * This map is reused for every analytics event sent from this fragment, so each track call
     * overwrites the same keys rather than building a fresh map.
     */
    private val eventParams: HashMap<String, String> = HashMap()
    /**
     * Each load replaces this list with the one the database returns. The adapter gets a filtered
     * copy from removeDuplicateDevices, not this list itself.
     */
    private var devices: ArrayList<Device> = ArrayList()
    private lateinit var deviceAdapter: DeviceListAdapter
    private var unlinkManager: AuthRepository = AuthRepository()
    private var preferenceStore: PreferenceStore = PreferenceStore()
    private var loginRepository: LoginRepository = LoginRepository()
    private var dashboardManager: DashboardInteractor = DashboardInteractor()
    private lateinit var databaseHelper: DatabaseHelperDashBoardInfo
    /**
     * Set just before this fragment asks for dashboard data, and cleared by whichever dashboard
     * handler runs first. Any dashboard response or error event that arrives while it is false is
     * ignored here.
     */
    private var unlinkFlowPending: Boolean = false
    /**
     * Null means no CURRENT_REGION argument was given. Every region-dependent call then falls back
     * to the DEFAULT_REGION preference.
     */
    private var regionCode:String?= null

    /**
     * Checks the user on the server, using the current region if one was given,
     * otherwise the stored default region.
     */
    private fun requestUserCheck(
        context: Context?,
        appName: String,
        mAppVersion: String,
        mAppType: String,
        identifier: String,
        identifierType: String,
        deviceId: String
    ) {
        // The call always uses requireContext(), which throws if the fragment is detached. The
        // context parameter is used only to read the default region. Passing this as the listener
        // makes the outcome arrive later in onCheckUserServerEvent or onCheckUserErrorEvent. Here
        // only null selects the default region; an empty region is passed on as it is.
        if (regionCode != null) {
            loginRepository.checkUser(
                requireContext(), appName, mAppVersion, mAppType,
                identifier, identifierType, deviceId, this, regionCode
            )
        } else {
            loginRepository.checkUser(
                requireContext(), appName, mAppVersion, mAppType,
                identifier, identifierType, deviceId, this,
                preferenceStore.getString(context, "DEFAULT_REGION")
            )
        }
    }

    /**
     * regionCode stays null when there are no arguments or the key is absent. If the key is
     * present but holds null, getString also leaves it null. createView calls this before any
     * database read so the right region is used.
     */
    private fun checkArgumentData() {
        if (arguments != null) {
            if (requireArguments().containsKey("CURRENT_REGION")) {
                regionCode = requireArguments().getString("CURRENT_REGION")
            }
        }
    }

    /**
     * Keeps the first device seen for each deviceIdentifier and preserves the input order. For
     * identifiers [A, B, A, C], set.add succeeds for A, B and C but fails for the second A, so the
     * result is [A, B, C]. Because the set accepts null, the first device with a null identifier
     * is kept and any later ones are dropped. An empty input gives an empty list.
     */
    private fun removeDuplicateDevices(deviceList: ArrayList<Device>): ArrayList<Device> {
        val productList = ArrayList<Device>()

        // HashSet to keep distinct device identifiers
        val set = HashSet<Any?>()
        val filteredList: ArrayList<Device> = ArrayList()
        for (device in deviceList) {
            if (set.add(device.deviceIdentifier)) {
                filteredList.add(device)
            }
        }
        productList.addAll(filteredList)
        return productList
    }

    /*
     * Setting up toolbar implementation
     * */
    private fun setupToolbar() {

        // The !! operators throw if the host activity is not an AppCompatActivity or has no
        // support action bar, so this fragment must be hosted by an activity that sets one.
        val supportActionBar = (activity as AppCompatActivity?)!!.supportActionBar!!
        supportActionBar.setDisplayHomeAsUpEnabled(true)

        val supportActionToolBar = (activity as AppCompatActivity?)!!.supportActionBar!!
        supportActionToolBar.setDisplayShowTitleEnabled(true)

        // bold title
        val typefaceSpan = SpannableString(getString(R.string.my_devices_title))
        // The bold span covers the whole title, from index 0 to its length.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from becoming bold.
        typefaceSpan.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            typefaceSpan.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val activity = activity as AppCompatActivity?
        activity?.supportActionBar?.title = typefaceSpan

        // toolbar is a lateinit field set in onViewInflated, so setupToolbar must run after it;
        // createView keeps that order. Marking the toolbar as an accessibility heading lets screen
        // readers jump to it.
        toolbar.contentDescription = getString(R.string.my_devices_title)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var deviceListView: ListView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var myDevicesLayout: LinearLayout

    /**
     * The toolbar is looked up in the host activity's view hierarchy, not in the fragment's
     * inflated view. The other views come from the fragment layout, and view!! throws if the
     * inflated view is null.
     */
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        deviceListView = view!!.findViewById(R.id.device_list_view)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        myDevicesLayout = view.findViewById(R.id.lnrMyDevices)
        // Common accessibility implementation
        Utils.delegateAccessibility(myDevicesLayout, getString(R.string.My_devices) + getString(R.string.str_dot))
    }

    /**
     * Set in onPause and checked in onStart, so the delayed list refresh runs only when the
     * fragment comes back after a pause, not on its first start.
     */
    private var isPaused: Boolean = false

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //Set the layout Id for MYDevices
        val myDevicesView: View = inflater!!.inflate(R.layout.fragment_my_devices, container, false)
        // The order matters: views first, then arguments, so regionCode is known before the
        // database is queried. The toolbar setup also needs the toolbar field that onViewInflated
        // assigns. databaseHelper is created here, and refreshDeviceList and
        // onDeviceDataResponseEvent depend on it.
        onViewInflated(myDevicesView)

        // Set the argument data
        checkArgumentData()
        //set the base implementation from the base fragment
        onBaseReady()

        setupToolbar()
        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(requireContext())
        devices.clear()

        // With an empty table the list stays cleared, and the adapter is built with an empty list.
        if (databaseHelper.getDeviceInfoDataCount() > 0) {
            if (regionCode != null) {
                devices = databaseHelper.getDeviceInfoData(regionCode!!)
            } else {
                devices = databaseHelper.getDeviceInfoData(preferenceStore.getString(activity, "DEFAULT_REGION"))
            }
        }

        // Create the deviceList adapter
        deviceAdapter = DeviceListAdapter(requireContext(),
            removeDuplicateDevices(devices), this)

        // Set the adapter to the list
        deviceListView.adapter = deviceAdapter
        // Together with onCreateOptionsMenu, this gives the fragment a say in the options menu so
        // it can clear menu items contributed elsewhere.
        setHasOptionsMenu(true)
        return myDevicesView
    }

    /**
     * Clearing the menu before calling super removes items added by the activity or earlier
     * contributors while this screen is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Method to fetch dashboard data.
     *
     * @param mContext      The calling context.
     * @param mApp          The app ID.
     * @param mAppVersion   The application version.
     * @param mAppType      The application type.
     * @param mUserToken    The user token.
     * @param mDeviceToken  The device token.
     */
    private fun requestDashboardData(
        mContext: Context?,
        mApp: String,
        mAppVersion: String,
        mAppType: String,
        mUserToken: String,
        mDeviceToken: String
    ) {
        // Use the current region if set, otherwise the default region
        if (regionCode != null && !regionCode!!.isEmpty()) {
            // Passing this@MyDevicesFragment as the listener means the result arrives through
            // onDeviceDataResponseEvent or onDeviceDataErrorEvent, and those act only while
            // unlinkFlowPending is true. Unlike the other region checks in this class, an empty
            // regionCode also falls back to the default region here.
            dashboardManager.fetchDashboard(
                requireContext(),
                mApp,
                mAppVersion,
                mAppType,
                mUserToken,
                mDeviceToken,
                this@MyDevicesFragment, regionCode!!
            )
        } else {
            dashboardManager.fetchDashboard(
                requireContext(), mApp, mAppVersion, mAppType, mUserToken, mDeviceToken,
                this@MyDevicesFragment,
                preferenceStore.getString(activity, "DEFAULT_REGION")
            )
        }
    }

    /**
     * Reloads the device list from the local database.
     */
    private fun refreshDeviceList() {
        // The refresh is posted with a delay from onStart, so the fragment may no longer be
        // attached when it runs. The activity check skips the whole reload in that case. A fresh
        // adapter is built rather than updating the old one in place.
        if (activity != null) {

            devices.clear()
            val deviceCount = databaseHelper.getDeviceInfoDataCount()
            if (deviceCount > 0) {
                if(regionCode!=null) {
                    devices = databaseHelper.getDeviceInfoData(regionCode!!)
                } else {
                    devices = databaseHelper.getDeviceInfoData(preferenceStore.getString(activity, "DEFAULT_REGION"))
                }
            }

            // Create the deviceList adapter
            deviceAdapter = DeviceListAdapter(
                requireContext(),
                removeDuplicateDevices(devices),
                this
            )
            // Set the adapter to the list
            deviceListView.adapter = deviceAdapter
        }
    }

    /**
     * Starts unlink request flow by first requesting an integrity token
     * thru integrity token fetcher.
     *
     * @param context    The calling context.
     * @param mApp       The app ID.
     * @param mAppType   The application type.
     * @param mAppVersion The application version.
     * @param mAuthToken The authorization token used in the POST header.
     * @param mAction    The unlink device action.
     * @param mDeviceId  This device's Id.
     * @param mUserToken The user token.
     * @param mDeviceToken The device token.
     * @param mValue     The selected device Id.
     */
    private fun beginUnlinkFlow(
        context: Context?,
        mApp: String,
        mAppVersion: String,
        mAppType: String,
        mAuthToken: String,
        mAction: ActionEnum,
        mDeviceId: String,
        mUserToken: String,
        mDeviceToken: String,
        mValue: String?
    ) {
        // Populate post data
        appName = mApp
        // These values are stored in fields so onTokenReceived can build the unlink request once
        // the token arrives. A null selected device id is stored as an empty string.
        appVersion = mAppVersion
        appType = mAppType
        authToken = mAuthToken
        action = mAction
        deviceId = mDeviceId
        userToken = mUserToken
        deviceToken = mDeviceToken
        value = mValue ?: ""
        // The auth token is set as the request hash before the token is requested, tying the
        // integrity token to this request. The token then comes back through onTokenReceived,
        // because this is passed as the TokenListener.
        IntegrityTokenFetcher.setRequestHash(mAuthToken)
        IntegrityTokenFetcher.requestToken(requireContext(), this)
    }

    /**
     * Makes a POST to authenticate unlinking user request with integrity token.
     *
     * @param integrityToken The integrity token.
     */
    override fun onTokenReceived(integrityToken: String) {
        // Use POST data received as part of request
        try {
            // Everything used here comes from fields set in beginUnlinkFlow. The catch also traps
            // UninitializedPropertyAccessException if the token arrives before those fields were
            // set, and IllegalStateException from requireContext() on a detached fragment. Both
            // are logged, and no request is sent. The outcome arrives through onUnlinkEvent or
            // onUnlinkEventError.
            if(regionCode!=null) {
                unlinkManager.authenticateUser(
                    requireContext(), appName, appVersion,
                    appType, authToken, action.actionName,
                    deviceId, userToken, deviceToken, value,
                    this, integrityToken, regionCode
                )
            } else {
                unlinkManager.authenticateUser(
                    requireContext(), appName, appVersion,
                    appType, authToken, action.actionName,
                    deviceId, userToken, deviceToken, value,
                    this, integrityToken,preferenceStore.getString(requireContext(), "DEFAULT_REGION")
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Error in onIntegrityTokenResponse while unlinking post")
        }
    }

    /**
     * Request code 33 must match the code passed to Utils.startActivityResult in onUnlinkEvent,
     * and only a RESULT_OK result is handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After email OTP verification: sign out if this device was unlinked, otherwise refresh the list
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            // The local device id is compared with the unlinked one ignoring case, so ids that
            // differ only in letter case count as the same device. In that case the user is signed
            // out and an unlink event with status success is tracked, then flushed right away.
            if(DeviceID().getDeviceId(activity).equals(selectedDeviceId, true)) {
                Utils.logOutSuccess(activity, resources.getString(R.string.main_activity), preferenceStore, true)

                val deviceId: String = DeviceID().getDeviceId(activity)

                eventParams["device-id"] = deviceId
                eventParams["status"] = "success"
                AnalyticsTracker.track(AnalyticsTracker.EVENT_TYPE_UNLINK, eventParams)
                AnalyticsTracker.flush()

            } else {
                // Another device was unlinked, fetch the dashboard to populate db with valid devices.
                unlinkFlowPending = true
                // The flag is set before the request so the dashboard handlers accept the answer.
                // The notifyDataSetChanged call below runs at once on the current adapter. The
                // refreshed list comes later, when onDeviceDataResponseEvent installs a new
                // adapter.
                requestDashboardData(
                    activity,
                    "id123",
                    Utils.getVersionCodeName(activity, false),
                    resources.getString(R.string.app_type),
                    preferenceStore.getString(activity, "USER_TOKEN"),
                    preferenceStore.getString(activity, "DEVICE_TOKEN")
                )
                deviceAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Handle check user error and show error snackbar notifying user.
     *
     * @param loginEmailDataErrorEvent The error event generated.
     */
    @Subscribe
    fun onCheckUserErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        // The same three-way choice appears in all three error handlers. A code in ErrorCodeJson's
        // list, with a non-empty SUCCESS_DASHBOARD preference, goes to
        // Utils.unLinkDeviceFromOtherDevice. Any other case shows a snackbar whose text
        // ErrorCodeJson resolves from the code and the server message.
        if (ErrorCodeJson.getErrorsCodeList().contains(loginEmailDataErrorEvent.getErrorCode())) {
            if (preferenceStore.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.unLinkDeviceFromOtherDevice(
                    activity,
                    preferenceStore,
                    loginEmailDataErrorEvent.getErrorCode(),
                    loginEmailDataErrorEvent.getErrorMessage(), coordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        loginEmailDataErrorEvent.getErrorCode(), loginEmailDataErrorEvent.getErrorMessage()
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    loginEmailDataErrorEvent.getErrorCode(), loginEmailDataErrorEvent.getErrorMessage()
                ), true
            )
        }
    }

    /**
     * Check user response received: store the auth token and start the unlink flow.
     *
     * @param event The server event generated.
     */
    @Subscribe
    fun onCheckUserServerEvent(event: LoginEmailDataResponseEvent) {
        // This is launched on lifecycleScope, so the work is tied to the fragment's lifecycle and
        // cancelled if the fragment is destroyed first. The new auth token is saved before it is
        // passed on, and the user and device tokens are read back from preferences.
        lifecycleScope.launch {
            val authTokenResponse = event.checkUserDataResponse.data.authToken
            preferenceStore.putString(
                activity,
                "AUTH_TOKEN",
                authTokenResponse
            )
            val userTokenResponse = preferenceStore.getString(
                activity,
                "USER_TOKEN"
            )
            val deviceTokenResponse = preferenceStore.getString(
                activity,
                "DEVICE_TOKEN"
            )

            // selectedDeviceId is the device chosen in onDeviceIdSelected. It becomes the unlink
            // value, while DeviceID gives this device's own id as the requesting device.
            beginUnlinkFlow(
                activity, "id123",
                Utils.getVersionCodeName(activity, false), resources.getString(R.string.app_type),
                authTokenResponse,
                ActionEnum.UNLINK_DEVICE, DeviceID().getDeviceId(activity),
                userTokenResponse, deviceTokenResponse, selectedDeviceId
            )
        }
    }

    /**
     * Handle error for dashboard data and show error snackbar.
     *
     * @param dashboardErrorEvent The dashboard error event generated.
     */
    @Subscribe
    fun onDeviceDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        // The flag is cleared before any handling, so only the first dashboard error after a
        // request is shown. Later errors are ignored until a new request sets the flag again.
        if (unlinkFlowPending) {
            unlinkFlowPending = false
            if (ErrorCodeJson.getErrorsCodeList().contains(dashboardErrorEvent.getErrorCode())) {
                if (preferenceStore.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                    Utils.unLinkDeviceFromOtherDevice(
                        activity,
                        preferenceStore,
                        dashboardErrorEvent.getErrorCode(),
                        dashboardErrorEvent.getErrorMessage(), coordinatorLayout
                    )
                } else {
                    Utils.showSnackBar(
                        coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                            activity,
                            dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage()
                        ), true
                    )
                }
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage()
                    ), true
                )
            }
        }
    }

    /**
     * Dashboard response received, try to store data to local db
     * and populate the device list.
     *
     * @param dashboardResponseEvent The dashboard server response.
     */
    @Subscribe
    fun onDeviceDataResponseEvent(dashboardResponseEvent: DashboardDataResult) {
        // Handling is gated the same way as the error handler: one response per request, with the
        // flag cleared first.
        if (unlinkFlowPending) {
            unlinkFlowPending = false
            val response = dashboardResponseEvent.dashboardData

            // Store data to local db if status is success
            if (response.getStatus().equals("success", true)) {
                // getUser() may be null. The safe calls then pass null values to putString for all
                // three profile keys.
                run {
                    preferenceStore.putString(
                        activity,
                        "USER_FIRST_NAME", response.getUser()?.getFirstName()
                    )
                    preferenceStore.putString(
                        activity,
                        "USER_LAST_NAME", response.getUser()?.getLastName()
                    )
                    preferenceStore.putString(
                        activity,
                        "USER_PROFILE_PHOTO", response.getUser()?.getPhoto()
                    )
                }
                // Clear table and populate the device database
                devices.clear()

                // This replaces only the current region's rows: it deletes them, inserts the
                // server's devices when the list is not null, then reads the rows back. If the
                // server sends null devices, the region is left empty.
                if(regionCode != null) {
                    databaseHelper.deleteRecordFromTable(
                        "iDeeDashboardDeviceInfo",
                        regionCode
                    )
                    if (response.getDevices() != null) {
                        databaseHelper.insertDeviceInfo(
                            response.getDevices(),
                            regionCode
                        )
                    }
                    devices = databaseHelper.getDeviceInfoData(regionCode!!)
                }
                else {
                    databaseHelper.deleteRecordFromTable(
                        "iDeeDashboardDeviceInfo",
                        preferenceStore.getString(activity, "DEFAULT_REGION")
                    )
                    if (response.getDevices() != null) {
                        databaseHelper.insertDeviceInfo(
                            response.getDevices(),
                            preferenceStore.getString(activity, "DEFAULT_REGION")
                        )
                    }
                    // When the reread list is empty, the adapter is not replaced, so the device
                    // list on screen stays as it was before the reload.
                    devices = databaseHelper.getDeviceInfoData(preferenceStore.getString(activity,
                        "DEFAULT_REGION"))
                }

                // Create the deviceList adapter if database has info
                if (devices.size > 0) {
                    // Create the deviceList adapter
                    deviceAdapter = DeviceListAdapter(
                        requireContext(),
                        removeDuplicateDevices(devices),
                        this
                    )
                    // Set the adapter to the list
                    deviceListView.adapter = deviceAdapter
                }
            }
        }
    }


    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onStart() {
        super.onStart()
        if (isPaused) {
            isPaused = false

            // Handler() with no argument uses the looper of the calling thread, here the main
            // thread. The 2000 ms delay defers the database reload after the fragment comes back.
            Handler().postDelayed({ refreshDeviceList() }, 2000)
        }
    }

    /**
     * On a successful unlink, open the email code verification screen.
     *
     * @param unLinkResponseEvent The server response generated.
     */
    @Subscribe
    fun onUnlinkEvent(unLinkResponseEvent: UnlinkResult) {
        // NOTA Flow
        if (unLinkResponseEvent.unlinkData.getStatus().equals("success", true)) {
            // Only a success status opens verification; any other status does nothing here. The
            // OTP timestamp and the NOTA sign-in type go to EmailVerifyCodeActivity. Request code
            // 33 routes its result to onActivityResult.
            val extras = Bundle()
            val formatter = DateFormats()
            extras.putString("OTP_TIME_STAMP", formatter.formatToUtcPlus4Iso8601())
            extras.putString("SIGN_IN_TYPE", SignInType.NOTA.type)
            Utils.startActivityResult(
                activity,
                EmailVerifyCodeActivity::class.java,
                extras,
                "CLASS_TAG",
                "MyDevices",
                33,
                true
            )
        }
    }

    /**
     * Handle unlinking error and show the unlinking error snackbar.
     *
     * @param unlinkErrorEvent The error event generated.
     */
    @Subscribe
    fun onUnlinkEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        // Unlink errors use the same rule as the check-user and dashboard errors: listed codes
        // with a stored SUCCESS_DASHBOARD value go to the other-device unlink handling, and
        // everything else becomes a snackbar.
        if (ErrorCodeJson.getErrorsCodeList().contains(unlinkErrorEvent.getErrorCode())) {
            if (preferenceStore.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.unLinkDeviceFromOtherDevice(
                    activity, preferenceStore,
                    unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage(), coordinatorLayout
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()
                    ), true
                )
            }
        } else {
            Utils.showSnackBar(
                coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()
                ), true
            )
        }
    }

    /**
     * Starts empty and is set only in onDeviceIdSelected. onCheckUserServerEvent reads it as the
     * unlink target, and onActivityResult compares it with this device's id.
     */
    private var selectedDeviceId: String? = ""
    /**
     * Start unlink flow for the selected device.
     * @param mId String for the device id which is to be unlinked.
     */
    override fun onDeviceIdSelected(mId: String?) {
        // This is the start of the unlink chain and is called by the adapter, which received this
        // as its listener. The id is kept in the field and also saved under DEVICE_ID. The user
        // check is made by email, and its answer drives the rest of the flow through
        // onCheckUserServerEvent.
        selectedDeviceId = mId
        preferenceStore.putString(activity, "DEVICE_ID", selectedDeviceId)
        requestUserCheck(
            activity, "id123",
            Utils.getVersionCodeName(activity, false), resources.getString(R.string.app_type),
            preferenceStore.getString(activity, "EMAIL_ID"), "email",
            DeviceID().getDeviceId(activity)
        )
    }
}
