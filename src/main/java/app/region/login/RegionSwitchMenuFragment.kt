/*
 * Shows the regions a user can switch to and drives sign-in for a region not yet stored locally.
 * onViewCreated builds the list from the USER_REGION_LIST preference plus the default region,
 * binds it to a RecyclerView, and registers regions with the server; replies arrive through the
 * @Subscribe handlers, which update the database, preferences and list. Tapping a stored region
 * only shows a snackbar and may sync the dashboard; tapping another opens an email picker and then
 * RegionLoginFragment. For an unregistered account the path is onServerEvent, then
 * authenticationPostData, the integrity token, authenticateUser, onAuthenticationEvent and
 * EmailVerifyCodeActivity, ending in onActivityResult. The CURRENT_REGION preference and the
 * authToken field carry the pending choice between these steps, and failure paths clear them.
 */
package app.region.login

import analytics.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.meldeto.EmailListAdapter
import com.meldeto.RegionListAdapter
import com.telsanor.DashboardDataResult
import com.telsanor.DashboardErrorEvent
import com.telsanor.DashboardInteractor
import com.telsanor.model.submodel.User
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.AuthenticateResponseWrapper
import com.login.IntegrityTokenFetcher
import com.login.LoginCallbacks
import com.login.LoginCredentials
import com.login.LoginEmailDataErrorEvent
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.zenmedex.model.Organization
import com.zalvenor.model.Region
import com.utilities.AccessibilityRolesEnum
import com.utilities.CountryInfoJson
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.LogType
import com.utilities.SignInType
import com.utilities.Utils
import com.utilities.UtilsNew
import databinding.LayoutDialogEmailSelectionRegionBinding
import databinding.LayoutRegionSwitchBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import app.prefs.PreferenceStore
import region.OrganisationFlowListener
import region.RegionErrorInfo
import region.RegionRegistrationHolder
import region.RegionRepository
import region.GetRegionsDataResponseEvent
import region.GetRegionsErrorEvent
import app.resources.ResourceIds
import app.resources.StringIds
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap

class RegionSwitchMenuFragment : BaseFragment(), RegionListAdapter.RegionClickListener,
    OrganisationFlowListener, IntegrityTokenFetcher.TokenListener,
    View.OnClickListener {

    /**
     * Backing field for the main layout binding; the getter below throws if it is read before
     * createView assigns it or after onDestroy nulls it.
     */
    private var _binding: LayoutRegionSwitchBinding? = null
    private val binding get() = _binding!!
    /**
     * Points at the email popup layout nested inside the main binding, assigned from
     * binding.layoutEmailDialog in createView.
     */
    private var _dialogBinding: LayoutDialogEmailSelectionRegionBinding? = null
    private val dialogBinding get() = _dialogBinding!!
    /**
     * Set in onAttach and used by most handlers; as a lateinit it throws if it is read before the
     * fragment is attached.
     */
    private lateinit var mContext: Context
    private val prefs = PreferenceStore()
    private val cacheMap = HashMap<Any, Any>()
    /**
     * This exact ArrayList instance is handed to RegionListAdapter, so it is always changed in
     * place (clear/addAll) and never reassigned; otherwise the adapter would keep showing the old
     * list.
     */
    private var regionList = ArrayList<Region>()
    private lateinit var adapter: RegionListAdapter
    private var extras: Bundle? = null
    private val loginHelper = LoginRepository()
    private val regionApiHelper = RegionRepository()
    private val dashboardApi = DashboardInteractor()
    /**
     * Assigned in onViewCreated and again in setupData, before any method that queries regions or
     * users runs.
     */
    private lateinit var databaseHelper: DatabaseHelperDashBoardInfo

    /**
     * Address picked in the email popup; it is later sent in bundles, stored as EMAIL_ID and shown
     * in the register prompt.
     */
    private var userEmail: String? = null
    /**
     * Token taken from the check-user response; it is cleared on every error or cancelled
     * verification, so a new region choice starts without it.
     */
    private var authToken: String? = null
    /**
     * Abbreviation of the region being signed into, set only by setCurrentRegion before the popup
     * opens; onEmailChosen and onServerEvent read it later.
     */
    private var selectedRegion: String? = null
    private lateinit var toolbar: Toolbar

    // Authentication parameters
    private lateinit var mApp: String
    /**
     * These fields hold the arguments of authenticationPostData until onTokenReceived fires
     * asynchronously; if a token arrived before they were set, the lateinit access would throw and
     * be caught by onTokenReceived's catch block.
     */
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mAction: String
    private lateinit var mDeviceId: String
    private lateinit var mDeviceModel: String
    /**
     * True when the pending action is "register" (case-insensitive); it only chooses which
     * analytics event logs the attempt.
     */
    private var isRegisterAction: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.tag(TAG).i(LogType.LIFECYCLE_METHODS + " \nonViewCreated")
        // The database must be ready first, because setupData and callRegionRegisterApi both query
        // it.
        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(requireContext().applicationContext)
        emptyResult()
        // setupData creates the lateinit adapter, so it has to run before setupRecyclerView
        // attaches it.
        setupData()
        setupRecyclerView()
        // Passes this fragment as the callback; the reply is handled by
        // produceRegisteredRegionsSuccessEvent or onGetRegionsRegistrationErrorServerEvent.
        callRegionRegisterApi(this)
    }


    /**
     * Called from createView, so it runs before setupToolbar, which depends on the toolbar field
     * set here; the toolbar is looked up on the activity, not in this fragment's layout.
     */
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        UtilsNew.delegateAccessibility(
            binding.tvStepName, getString(StringIds.step_label) + " " + getString(StringIds.step_name),
            AccessibilityRolesEnum.HEADING.role
        )

        UtilsNew.delegateAccessibility(
            binding.tvCantFindRegion,
            getString(StringIds.cant_find_region) + getString(StringIds.cant_find_region_action),
            AccessibilityRolesEnum.BUTTON.role, Button::class.java.name
        )
        binding.tvCantFindRegion.setOnClickListener(this)
        binding.tvCantFindRegion.setOnClickListener(this)
        // The close button only hides the email popup; onClick handles it.
        dialogBinding.btnClose.setOnClickListener(this)
    }

    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment via binding
        _binding = LayoutRegionSwitchBinding.inflate(inflater!!, parent, false)
        // Must be set before onViewInflated runs, because that method attaches a listener to
        // dialogBinding.btnClose.
        _dialogBinding = binding.layoutEmailDialog
        Timber.tag(TAG).i(LogType.LIFECYCLE_METHODS + " \nonCreateFragmentView")
        onViewInflated(binding.root)
        extras = Bundle()
        setupToolbar()
        // Makes the system call onCreateOptionsMenu, which empties the menu.
        setHasOptionsMenu(true)

        return binding.root
    }

    // ==================== LIFECYCLE METHODS ====================

    override fun onResume() {
        super.onResume()
        Timber.tag(TAG).i(LogType.LIFECYCLE_METHODS + " \nonResume")
        // Each time the screen returns to the foreground, any region choice left pending from an
        // earlier step is dropped.
        prefs.remove(context, "CURRENT_REGION")
        // The code here sets the compressed flag before leaving the screen (navigating, switching
        // or verifying), so when it is set the list is redrawn on return; this reads the adapter,
        // which setupData must already have created.
        if (SessionState.getInstance()!!.isCompressed()) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.tag(TAG).i(LogType.LIFECYCLE_METHODS + " \nonPause")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 33 is the request code passed to Utils.startActivityResult when onAuthenticationEvent
        // launches EmailVerifyCodeActivity; on success the list is rebuilt, otherwise the pending
        // region and token are cleared.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                refreshAfterRegionChange()
            } else {
                prefs.putString(mContext, "CURRENT_REGION", "")
                authToken = null
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this the binding getter throws, so nothing may touch the views once the fragment
        // is destroyed.
        _binding = null
    }

    override fun onClick(view: View?) {
        val id = view?.id
        // IDs are compared one by one; a null view gives a null id, which matches neither branch.
        if (id == dialogBinding.btnClose.id) {
            dialogBinding.layoutEmailPopup.visibility = View.GONE
        } else if (id == binding.tvCantFindRegion.id) {
            // With regions cached locally it goes straight to RegionLoginFragment with an empty
            // bundle; if none are cached it only fetches them, and the user has to tap again once
            // onGetRegionsSuccessServerEvent has stored them.
            if (databaseHelper.regionList.isNotEmpty()) {
                val bundle = Bundle()
                SessionState.getInstance()!!.setCompressed(true)
                Utils.setFragment(mContext, RegionLoginFragment(this), RegionLoginFragment.TAG, bundle, false, null)
            } else {
                initRegionApi()
            }
        }
    }

    /**
     * Wipes every entry inflated for this screen so the toolbar shows no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clear the default options
        menu.clear()
        // Don't populate any menu items
        super.onCreateOptionsMenu(menu, inflater)
    }

    // ==================== ADAPTER CALLBACKS ====================

    override fun onRegionSelected(position: Int) {
        // getOrNull ignores a stale or out-of-range position; the lambda parameter named
        // selectedRegion shadows the field of the same name, which this method does not change.
        if (regionList.isNotEmpty()) {
            regionList.getOrNull(position)?.let { selectedRegion ->
                if (isRegionStored(selectedRegion.abbr)) {
                    showRegionChangedSnackbar(selectedRegion)
                } else {
                    selectRegion(selectedRegion)
                }
            }
        }
    }

    private fun selectRegion(region: Region) {
        SessionState.getInstance()?.setCompressed(true)
        // Records the pending region before the popup opens; onEmailChosen writes it again when a
        // listed address is chosen.
        prefs.putString(activity, "CURRENT_REGION", region.abbr)
        setCurrentRegion(region.abbr, region)
    }

    private fun showRegionChangedSnackbar(region: Region) {
        SessionState.getInstance()?.setCompressed(true)
        // Copies the stored user into preferences before the list is redrawn and the sync starts.
        saveUserInfoToPrefs()
        UtilsNew.showSnackBar(
            requireContext(),
            binding.root,
            getString(
                StringIds.region_change_to,
                region.name
            ),
            false
        )
        if (this::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
        // This only does work when CURRENT_REGION is empty, which onResume and the clearing paths
        // arrange.
        syncRegionsInBackground()
    }

    // ==================== DATA OPERATIONS ====================

    private fun isRegionStored(regionAbbr: String?): Boolean {
        // True when any row of iDeeDashboardUserInfo has this value in its region column; a null
        // abbreviation is passed through to the helper unchanged.
        return databaseHelper.isColumnValuePresent(
            "iDeeDashboardUserInfo",
            "region",
            regionAbbr
        )
    }

    /**
     * If getUserInfo or any write throws, the rest of the keys are skipped and the exception is
     * only logged, so preferences may be partly updated.
     */
    private fun saveUserInfoToPrefs() {
        try {
            val user = databaseHelper.getUserInfo(prefs)
            user.fullName?.let {
                prefs.putString(context, "USER_FULL_NAME", it)
            }
            prefs.putString(context, "USER_FULL_NAME", user.fullName)
            prefs.putString(context, "USER_LAST_NAME", user.lastName)
            prefs.putString(context, "USER_COUNTRY_SHORT_NAME", user.countryShortname)
            prefs.putString(context, "EMAIL_ID", user.email)
            prefs.putString(context, "PHONE_NUMBER", user.phone)
            // Writes an empty country name when the short name is null, as judged by Utils.isNull,
            // instead of looking it up.
            prefs.putString(context, "COUNTRY_NAME", if (Utils.isNull(user.countryShortname)) "" else Utils.getCountryName(user.countryShortname))
            prefs.putString(context, "COUNTRY_ALPHABETIC_CODE", user.phoneCountryShortname)
            prefs.putString(context, "PHONE_COUNTRY_SHORT_NAME", user.phoneCountryShortname)
            // When the user has no alternate email list, the previous ALTERNATE_EMAILS value is
            // kept rather than cleared.
            user.alternateEmailsList?.let {
                prefs.putList(context, "ALTERNATE_EMAILS", ArrayList(it))
            }
            prefs.putString(context, "USER_PROFILE_PHOTO", user.photo)
        } catch (exception: Exception) {
            Timber.d(exception)
        }
    }

    private fun setCurrentRegion(region: String?, regionObj: Region) {
        // Stored before the popup opens so that onEmailChosen and onServerEvent can read the
        // abbreviation after the user taps an address.
        selectedRegion = region
        showEmailPopup(regionObj)
    }

    // ==================== API OPERATIONS ====================
    private fun initRegionApi() {
        // Runs off the main thread; any failure, including requireActivity throwing after detach,
        // is caught and logged, and nothing is shown to the user.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val appVersion = Utils.getVersionCodeName(activity, false)
                val mAppType = getString(StringIds.app_type)
                val deviceId = DeviceID().getDeviceId(activity)
                // Sends an empty auth token, so the region list is requested without a signed-in
                // session; the reply arrives in onGetRegionsSuccessServerEvent or
                // onGetRegionsErrorServerEvent.
                postRegionData(
                    requireActivity(),
                    "id123",
                    appVersion,
                    mAppType,
                    "",
                    deviceId
                )
            } catch (exception: Exception) {
                Timber.e(exception, "Error initializing region API")
            }
        }
    }

    private fun postRegionData(
        context: Context, app: String, appVersion: String,
        appType: String, authToken: String, deviceId: String
    ) {
        try {
            // The empty string goes to the parameter after authToken; this fragment is the result
            // listener.
            regionApiHelper.fetchRegions(
                context, app, appVersion, appType, authToken,
                "", deviceId, this
            )
        } catch (exception: Exception) {
            Timber.e(exception, "Error in regionPostData")
        }
    }

    /**
     * Rebuilds regionList and a new adapter on every call, so each caller (onViewCreated,
     * handleDashboardResponse, refreshAfterRegionChange) follows it with setupRecyclerView to
     * attach the new adapter. Example: USER_REGION_LIST [A, B] with DEFAULT_REGION C gives rows A,
     * B, C; with DEFAULT_REGION B it gives just A, B.
     */
    private fun setupData() {
        try {
            databaseHelper = DatabaseHelperDashBoardInfo.getInstance(context)
            // Cleared in place so that the adapter being replaced and the new one share the same
            // list instance.
            regionList.clear()

            val regionAbbrList = loadRegionListFromPrefs()

            val regionDefault = prefs.getSecureString(activity, "DEFAULT_REGION")

            // The default region is appended only when it is not already among the stored
            // abbreviations, so it never shows twice.
            if (!regionAbbrList.contains(regionDefault)) {
                addDefaultRegion(regionDefault)
            }


            // Any exception above skips this line, leaving the previous adapter in place; on the
            // very first call there is none yet, and setupRecyclerView would fail.
            adapter = RegionListAdapter(
                requireActivity(),
                regionList,
                this@RegionSwitchMenuFragment,
                databaseHelper,
                prefs
            )
        } catch (exception: Exception) {
            Timber.tag(TAG).d(exception, "Error in setData")
        }
    }

    private fun setupRecyclerView() {
        // Inside apply, the bare name adapter means the RecyclerView's own property, so the
        // fragment's field has to be qualified with this@RegionSwitchMenuFragment.
        binding.rvRegions.apply {
            layoutManager = LinearLayoutManager(mContext)
            // Assign the adapter to the RecyclerView
            adapter =
                this@RegionSwitchMenuFragment.adapter
        }

        // Posted so emptyResult runs after this setup call returns, once the RecyclerView is
        // attached to its adapter.
        binding.rvRegions.post {
            refreshAdapterLater()
        }
    }

    /**
     * Appends the database rows for the stored abbreviations straight to regionList and returns
     * the abbreviations themselves so the caller can test for the default; when the key is absent
     * both stay empty.
     */
    private fun loadRegionListFromPrefs(): ArrayList<String> {
        val regionAbbrList = ArrayList<String>()
        if (prefs.containsKey("USER_REGION_LIST", mContext)
        ) {

            val storedRegions = prefs.getStringList(
                requireContext(),
                "USER_REGION_LIST"
            )
            regionList.addAll(
                databaseHelper.getRegionList(
                    storedRegions
                )
            )

            regionAbbrList.addAll(storedRegions)
        }
        return regionAbbrList
    }

    /**
     * Adds nothing when the default is null or the database has no row for it.
     */
    private fun addDefaultRegion(defaultRegion: String?) {
        defaultRegion?.let { region ->
            databaseHelper.getRegion(region)?.let { regionList.add(it) }
        }
    }

    // ==================== SYNC OPERATIONS ====================

    private fun syncRegionsInBackground() {
        // Runs on the IO dispatcher; a failure anywhere, including a detached fragment, is logged
        // and the sync is skipped.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Fetch dashboard data when no current region is set
                if (prefs.getSecureString(activity, "CURRENT_REGION").isEmpty()) {

                    val appVersion = Utils.getVersionCodeName(activity, false)
                    val appType = resources.getString(StringIds.app_type)
                    // The user and device tokens are read from storage scoped to the default
                    // region, unlike callRegionRegisterApi, which reads the unscoped USER_TOKEN
                    // and DEVICE_TOKEN.
                    val authToken = prefs.getRegionString(
                        activity,
                        "USER_TOKEN",
                        prefs.getSecureString(activity, "DEFAULT_REGION")
                    )
                    val sessionToken = prefs.getRegionString(
                        activity,
                        "DEVICE_TOKEN",
                        prefs.getSecureString(activity, "DEFAULT_REGION")
                    )
                    // The default region abbreviation is also passed as the last argument of
                    // fetchDashboard.
                    val requestId = prefs.getSecureString(context, "DEFAULT_REGION")

                    // The dashboard reply is handled in onDashboardDataResponseEvent, which stores
                    // the data and rebuilds the list.
                    dashboardApi.fetchDashboard(
                        requireContext(), "id123", appVersion,
                        appType, authToken, sessionToken, this@RegionSwitchMenuFragment, requestId
                    )
                    // Re-registration runs back on the main thread right after the fetch call.
                    withContext(Dispatchers.Main) {
                        callRegionRegisterApi(this@RegionSwitchMenuFragment)
                    }
                }

            } catch (e: Exception) {
                Timber.e(e, "Error during sync operation")
            }
        }
    }

    /**
     * The loader argument receives the callback; the email list is built fresh on each call, so it
     * reflects the current database or preference state.
     */
    private fun callRegionRegisterApi(loader: LoginCallbacks) {
        try {
            Timber.tag(TAG).i("callRegionRegisterAPI: called")
            val list = buildEmailList()

            regionApiHelper.registerRegions(
                requireContext(),
                "id123",
                Utils.getVersionCodeName(requireContext(), false),
                resources.getString(StringIds.app_type),
                prefs.getSecureString(requireContext(), "USER_TOKEN"),
                prefs.getSecureString(requireContext(), "DEVICE_TOKEN"),
                DeviceID().getDeviceId(requireContext()),
                prefs.getSecureString(requireContext(), "DEFAULT_REGION"),
                list,
                loader
            )
        } catch (exception: Exception) {
            Timber.tag(TAG).e(exception, "Error in callRegionRegisterAPI")
        }
    }

    // ==================== EMAIL OPERATIONS ====================

    private fun showEmailPopup(regionObj: Region) {
        // Each opening builds a new adapter whose click lambda captures regionObj, so the chosen
        // address is always paired with the region that opened the popup.
        try {
            val emails = buildEmailList()
            // The "use another email" label is always the last entry; onEmailChosen tells it apart
            // by comparing text.
            emails.add(mContext.resources.getString(StringIds.use_another_email))
            Timber.tag(TAG).d("showEmailPopup: $emails")
            dialogBinding.rvEmails.layoutManager = LinearLayoutManager(requireContext())
            val adapter = EmailListAdapter(emails) { email ->
                onEmailChosen(email, regionObj)
            }
            dialogBinding.rvEmails.adapter = adapter
            dialogBinding.layoutEmailPopup.visibility = View.VISIBLE
            // A tap on the popup's background also dismisses it, the same as the close button.
            dialogBinding.layoutEmailPopup.setOnClickListener { dialogBinding.layoutEmailPopup.visibility = View.GONE }
        } catch (exception: Exception) {
            Timber.tag(TAG).e(exception, "Error in showEmailPopup")
        }
    }

    /**
     * Database addresses win when there are any, deduplicated by toSet while keeping first-seen
     * order; for example [a, b, a] gives [a, b]. Otherwise it uses the alternate addresses from
     * preferences followed by EMAIL_ID, without deduplication.
     */
    private fun buildEmailList(): ArrayList<String> {
        val emailList = ArrayList<String>()
        val databaseEmailList = databaseHelper.allEmailList

        if (databaseEmailList.isNotEmpty()) {
            emailList.addAll(databaseEmailList.toSet())
        } else {
            emailList.addAll(
                prefs.getStringList(
                    requireContext(),
                    "ALTERNATE_EMAILS"
                ) as List<String>
            )
            emailList.add(prefs.getSecureString(requireContext(), "EMAIL_ID"))
        }
        return emailList
    }

    private fun onEmailChosen(email: String, regionObj: Region) {
        // Matching is by the localized label text, case-insensitive; an address equal to that text
        // would be treated as the "use another email" choice.
        if (mContext.resources.getString(StringIds.use_another_email).equals(email, ignoreCase = true)) {
            val bundle = Bundle()
            SessionState.getInstance()?.setCompressed(true)
            // Only the region is passed here, and CURRENT_REGION stays as selectRegion set it.
            bundle.putString("REGION", selectedRegion)
            Utils.setFragment(mContext, RegionLoginFragment(this), RegionLoginFragment.TAG, bundle, false, null)
        } else {
            userEmail = email
            SessionState.getInstance()?.setCompressed(true)
            // The chosen address and the full Region are handed to RegionLoginFragment, and the
            // pending region is recorded again.
            prefs.putString(activity, "CURRENT_REGION", selectedRegion)
            val bundle = Bundle()
            bundle.putString("EMAIL_ID", userEmail)
            bundle.putParcelable("REGION_OBJECT", regionObj)
            Utils.setFragment(mContext, RegionLoginFragment(this), RegionLoginFragment.TAG, bundle, false, null)
        }
        // Runs for both branches, so the popup is always closed once a choice is made.
        dialogBinding.layoutEmailPopup.visibility = View.GONE
    }

    // ==================== VIEW POPULATING ====================

    private fun emptyResult() {
    }

    private fun refreshAdapterLater() {
        emptyResult()
    }

    // ==================== AUTHENTICATION HANDLING ====================

    private fun authenticationPostData(
        context: Context, mApp: String, mAppVersion: String, mAppType: String,
        mAuthToken: String, mAction: String, mDeviceId: String, mDeviceModel: String
    ) {
        // Stores every argument in fields and then asks for an integrity token; onTokenReceived
        // finishes the call with those fields, so they have to be set before requestToken.
        try {
            isRegisterAction = mAction.equals("register", ignoreCase = true)
            // Logs an attempt event before the token request, whether or not the request later
            // succeeds.
            AnalyticsTracker.logEvent(
                if (isRegisterAction) AnalyticsTracker.EVENT_REGISTER else AnalyticsTracker.EVENT_AUTHENTICATE,
                "status", "attempt"
            )
            IntegrityTokenFetcher.setRequestHash(authToken ?: "")
            this.mApp = mApp
            this.mAppVersion = mAppVersion
            this.mAppType = mAppType
            this.mAuthToken = mAuthToken
            this.mAction = mAction
            this.mDeviceId = mDeviceId
            this.mDeviceModel = mDeviceModel
            IntegrityTokenFetcher.requestToken(context, this)
        } catch (exception: Exception) {
            Timber.tag(TAG).e(exception, "Error in authenticationPostData")
        }
    }

    /**
     * Acts only on a "success" status, case-insensitive; any other status is ignored without
     * feedback, and the pending region stays set.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthenticateResponseWrapper) {
        try {
            val response = authenticateEmailResponseEvent.response
            if (response.status.equals("success", ignoreCase = true)) {
                // Saves the address picked in the popup, which is held in userEmail.
                storeAuthenticatedEmail(authenticateEmailResponseEvent)
                val bundle = buildAuthBundle()
                SessionState.getInstance()?.setCompressed(true)
                // The request code 33 routes the verification result back to onActivityResult.
                Utils.startActivityResult(
                    activity, EmailVerifyCodeActivity::class.java, bundle,
                    "CLASS_TAG", "RegionSwitchMenuFragmen", 33, true
                )
            }
        } catch (exception: Exception) {
            Timber.tag(TAG).e(exception, "Error in onAuthenticationEvent")
        }
    }

    private fun storeAuthenticatedEmail(authenticateEmailResponseEvent: AuthenticateResponseWrapper) {
        prefs.putString(mContext, "EMAIL_ID", userEmail)
        prefs.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)
    }

    /**
     * AUTH_TOKEN is included only when a non-empty token is held; the timestamp comes from
     * DateFormats().formatToUtcPlus4Iso8601 at the moment the bundle is built.
     */
    private fun buildAuthBundle(): Bundle {
        return Bundle().apply {
            if (!authToken.isNullOrEmpty()) {
                putString("AUTH_TOKEN", authToken)
            }
            putString("OTP_TIME_STAMP", DateFormats().formatToUtcPlus4Iso8601())
            putString("SIGN_IN_TYPE", SignInType.NOTA.type)
        }
    }

    /**
     * Looks up a readable message for the error code in the bundled error JSON, then drops the
     * pending region and token so the next selection starts clean.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: LoginCredentials) {
        Utils.showMessage(
            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                mContext,
                authenticateEmailErrorEvent.errorCode,
                authenticateEmailErrorEvent.errorMessage
            ),
            activity, true
        )
        prefs.putString(mContext, "CURRENT_REGION", "")
        authToken = null
    }

    // ==================== TOKEN HANDLING ====================

    override fun onTokenReceived(integrityToken: String) {
        // CURRENT_REGION is read now, so it still holds the value written by selectRegion or
        // onEmailChosen unless an error path has cleared it.
        try {
            loginHelper.authenticateUser(
                requireContext(), mApp, mAppVersion, mAppType, mAuthToken, mAction, mDeviceId,
                "Android", mDeviceModel, "Android", this, integrityToken,
                prefs.getSecureString(requireContext(), "CURRENT_REGION")
            )
        } catch (exception: Exception) {
            Timber.tag(TAG).e(exception, "Error in onIntegrityTokenResponse")
        }
    }

    // ==================== EVENT HANDLERS ====================

    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        // When offline, the message for code ENO01 is shown and CURRENT_REGION is kept; when
        // online, the server's message is shown and the pending region is cleared. The token is
        // cleared in both cases.
        if (!Utils.isNetworkAvailable(mContext)) {
            try {
                val errorMessage = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(mContext, "ENO01", "")
                Utils.showMessage(errorMessage, mContext, true)
            } catch (exception: Exception) {
                Timber.d(exception)
            }
        } else {
            Utils.showMessage(loginEmailDataErrorEvent.errorMessage, mContext, true)
            prefs.putString(mContext, "CURRENT_REGION", "")
        }
        authToken = null
    }

    /**
     * Keeps the token from the check-user reply; a "true" registered flag (case-insensitive) sends
     * the user to RegionLoginFragment with the address and region.
     */
    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        authToken = loginEmailDataResponseEvent.getCheckUserDataResponse().data.authToken
        when {
            loginEmailDataResponseEvent.getCheckUserDataResponse().data.registered
                .equals("true", ignoreCase = true) -> {
                authToken = loginEmailDataResponseEvent.getCheckUserDataResponse().data.authToken
                val bundle = Bundle()
                bundle.putString("EMAIL_ID", userEmail)
                bundle.putString("REGION", selectedRegion)
                Utils.setFragment(mContext, RegionLoginFragment(this), RegionLoginFragment.TAG, bundle, false, null)
            }

            !"id123".equals("id123", ignoreCase = true) -> {
                DialogBox(
                    requireContext(), getString(StringIds.alert_title),
                    getString(StringIds.no_account_found), getString(StringIds.ok),
                    object : IDialogBoxListener {
                        override fun onDialogOkPressed() {
                            prefs.putString(mContext, "CURRENT_REGION", "")
                            authToken = null
                        }

                        override fun onDialogCancelPressed() {}
                        override fun getInputData(input: CharSequence) {}
                        override fun getListSelectData(
                            selectedPostion: Int, selectData: String,
                            selectDataUrl: String, organization: Organization
                        ) {
                        }
                    }
                )
            }

            else -> {
                val message = getString(StringIds.no_account_found) + " " +
                        getString(StringIds.register_with) + " " + userEmail + "?"
                DialogBox(
                    requireContext(), "", message,
                    getString(StringIds.yes), getString(StringIds.no),
                    object : IDialogBoxListener {
                        override fun onDialogOkPressed() {
                            // Yes starts registration with the token kept from this reply; the
                            // flow continues through onTokenReceived and onAuthenticationEvent.
                            authenticationPostData(
                                mContext,
                                "id123",
                                Utils.getVersionCodeName(mContext, false),
                                mContext.resources.getString(StringIds.app_type),
                                authToken!!,
                                "register",
                                DeviceID().getDeviceId(mContext),
                                Utils.getDeviceName()
                            )
                        }

                        override fun onDialogCancelPressed() {
                            // No only drops the pending region; authToken stays set until the next
                            // error or cancelled verification.
                            clearCurrentRegion()
                        }

                        override fun getInputData(input: CharSequence) {}
                        override fun getListSelectData(
                            selectedPostion: Int, selectData: String,
                            selectDataUrl: String, organization: Organization
                        ) {
                        }
                    }
                )
            }
        }
    }

    @Subscribe
    fun onGetRegionsErrorServerEvent(errorResponseEvent: GetRegionsErrorEvent?) {
        // Every region-list failure shows the same fixed toast text, whatever the cause.
        Utils.showToastMessage("No Internet Connection!", activity, true)
    }

    @Subscribe
    fun onGetRegionsRegistrationErrorServerEvent(errorResponseEvent: RegionErrorInfo?) {
        // A failed registration only redraws the list that is already loaded.
        adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun onGetRegionsSuccessServerEvent(getRegionsDataResponseEvent: GetRegionsDataResponseEvent?) {
        // Stores the fetched regions, then chooses a default by mapping the device locale's
        // country through CountryInfoJson; DEFAULT_REGION is written only when the database holds
        // a region for that code. A null event or response ends the coroutine without doing
        // anything.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val regions = getRegionsDataResponseEvent?.response?.regions ?: return@launch
                databaseHelper.insertRegionTable(regions)
                val defaultRegionShortCode = CountryInfoJson().getDefaultRegionShortCode(
                    requireContext(),
                    resources.configuration.locale.country
                )
                databaseHelper.getRegion(defaultRegionShortCode)?.abbr?.let { abbr ->
                    prefs.putString(activity, "DEFAULT_REGION", abbr)
                }
            } catch (exception: Exception) {
                Timber.e(exception, "Error processing region success event")
            }
        }
    }

    @Subscribe
    fun produceRegisteredRegionsSuccessEvent(regionRegistrationsResponseEvent: RegionRegistrationHolder?) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val registrationResponse =
                    regionRegistrationsResponseEvent?.registrationBody
                // Check if the response has a success status
                if (registrationResponse?.status
                        .equals("success", ignoreCase = true)
                ) {
                    // mutableSetOf keeps insertion order, so the saved USER_REGION_LIST follows
                    // the server's order without duplicates.
                    val registeredRegions = mutableSetOf<String>()

                    // Use safe null handling for registrations
                    registrationResponse?.registrations?.forEach { regionEntry ->
                        // Safely add the region to the set
                        regionEntry.region?.let { regionKey ->
                            registeredRegions.add(regionKey)
                        }

                        // Safely handle user emails
                        val localEmail = databaseHelper.getUserEmail(regionEntry.region)
                        // Only regions with a locally stored address are checked; an entry with no
                        // users counts as not containing the local address.
                        if (!localEmail.isNullOrEmpty()) {
                            val remoteEmails = regionEntry.users?.mapNotNull { it.email } ?: emptyList()

                            if (!remoteEmails.contains(localEmail)) {
                                databaseHelper.deleteRecordFromTable(
                                    "iDeeDashboardUserInfo",
                                    regionEntry.region
                                )
                            }
                        }
                    }

                    // Handle regions that are not in the registered list
                    val allCachedRegions = databaseHelper.allLoginRegionAbbr ?: emptyList()
                    allCachedRegions.forEach { abbr ->
                        if (!registeredRegions.contains(abbr)) {
                            databaseHelper.deleteRecordFromTable(
                                "iDeeDashboardUserInfo",
                                abbr
                            )
                        }
                    }

                    // Update preferences
                    prefs.putList(requireContext(), "USER_REGION_LIST",
                        ArrayList(registeredRegions))
                }

                // Switch to the main thread to update the list
                withContext(Dispatchers.Main) { refreshRegionList() }
            } catch (exception: Exception) {
                Timber.tag(TAG)
                    .e(exception, "Error processing region registration response")
                // On any exception the list is still redrawn from whatever USER_REGION_LIST holds,
                // on the main thread.
                withContext(Dispatchers.Main) { refreshRegionList(true) }
            }
        }
    }

    /**
     * Reloads the rows for USER_REGION_LIST into the shared list in place; it has to run on the
     * main thread because it notifies the adapter.
     */
    private fun refreshRegionList(showBackups: Boolean = false) {
        val regionList =
            if (showBackups) databaseHelper.getRegionList(
                prefs.getStringList(
                    requireContext(),
                    "USER_REGION_LIST"
                )
            )
            else databaseHelper.getRegionList(
                prefs.getStringList(
                    requireContext(),
                    "USER_REGION_LIST"
                )
            )
        this.regionList.clear()
        this.regionList.addAll(regionList)
        adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun onDashboardDataResponseEvent(mDashboardResponseEvent: DashboardDataResult) {
        val region = mDashboardResponseEvent.region
        launchDashboardResponse(mDashboardResponseEvent, this, region)
    }

    private fun launchDashboardResponse(
        dashboardResponseEvent: DashboardDataResult,
        iViews: LoginCallbacks,
        region: String
    ) {
        // The database writes finish on IO before setupData reads the data back on the main
        // thread; swapping these steps would redraw stale rows.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                onDashboardDataSuccess(dashboardResponseEvent, region)
            }
            handleDashboardResponse(dashboardResponseEvent)
        }
    }

    @Subscribe
    fun onDashboardDataErrorEvent(mDashboardErrorEvent: DashboardErrorEvent?) {
    }

    private fun handleDashboardResponse(dashboardResponseEvent: DashboardDataResult) {
        setupData()
        setupRecyclerView()
    }

    private fun onDashboardDataSuccess(dashboardResponseEvent: DashboardDataResult, region: String) {
        // Any status other than "success" is ignored; inside the try, an exception stops the
        // remaining stores and is only logged.
        if (!dashboardResponseEvent.dashboardData.status.equals("success", ignoreCase = true)) return
        try {
            dashboardResponseEvent.dashboardData.user?.let { user ->
                storeUserProfile(user)
                // The user row is keyed by the event's region, which is what isRegionStored later
                // looks up.
                databaseHelper.insertUserInfo(user, null, region)
            }
            storeDeviceInfo(dashboardResponseEvent, region)
            storeDashboardCards(dashboardResponseEvent, region)
        } catch (exception: Exception) {
            Timber.e(exception, "Error processing dashboard response")
        }
    }

    private fun storeDashboardCards(dashboardResponseEvent: DashboardDataResult, region: String) {
        // Replaces this region's cards: old rows are deleted, then the list with duplicates
        // removed is inserted; an empty list only deletes and sets both no-card flags.
        val cardList = dashboardResponseEvent.dashboardData.cards
        if (cardList.isNotEmpty()) {
            prefs.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD", false)
            databaseHelper.deleteRecordFromTable(
                "iDeeDashboardCardInfo",
                region
            )
            databaseHelper.insertCardInfo(Utils.getCardArrayListRemoveDuplicateCard(cardList), region)
        } else {
            databaseHelper.deleteRecordFromTable(
                "iDeeDashboardCardInfo",
                region
            )
            prefs.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD", true)
            prefs.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD_FIRST", true)
        }
        // Overwrites ALTERNATE_EMAILS with an empty list when the response has no user or no
        // addresses.
        prefs.putList(
            Id123Application.getInstance().applicationContext, "ALTERNATE_EMAILS",
            ArrayList(dashboardResponseEvent.dashboardData.user?.alternateEmailsList ?: emptyList())
        )
        // Receives the original cardList, not the deduplicated copy.
        UtilsNew.storeCardWithFieldsData(requireContext(), cardList, databaseHelper, region, prefs)
    }

    private fun storeDeviceInfo(dashboardResponseEvent: DashboardDataResult, region: String) {
        // Deletes the device rows stored under the current DEFAULT_REGION value, then inserts the
        // response's devices under the event's region.
        databaseHelper.deleteRecordFromTable(
            "iDeeDashboardDeviceInfo",
            prefs.getSecureString(activity, "DEFAULT_REGION")
        )
        databaseHelper.insertDeviceInfo(dashboardResponseEvent.dashboardData.devices, region)
    }

    /**
     * Null names are stored as empty strings; the other fields are written as given, and the
     * address goes to both EMAIL_ID and EMAIL_ID_DASHBOARD.
     */
    private fun storeUserProfile(user: User) {
        prefs.putString(activity, "COUNTRY_NAME", Utils.getCountryName(user.country))
        prefs.putString(
            activity,
            "COUNTRY_ALPHABETIC_CODE",
            user.phoneCountryShortname
        )
        prefs.putList(
            Id123Application.getInstance()!!.applicationContext,
            "ALTERNATE_EMAILS",
            ArrayList(user.alternateEmailsList ?: emptyList())
        )
        prefs.putString(activity, "USER_FIRST_NAME", user.firstName ?: "")
        prefs.putString(activity, "USER_FULL_NAME", user.fullName ?: "")
        prefs.putString(activity, "USER_LAST_NAME", user.lastName ?: "")
        prefs.putString(activity, "PHONE_NUMBER", user.phone)
        prefs.putString(activity, "EMAIL_ID_DASHBOARD", user.email)
        prefs.putString(activity, "EMAIL_ID", user.email)
        prefs.putString(activity, "USER_PROFILE_PHOTO", user.photo)
    }
    // ==================== REGION MANAGEMENT ====================

    override fun onSuccess() {
        // Success from the organisation flow refreshes the screen the same way a verified code
        // does.
        refreshAfterRegionChange()
    }

    override fun onFailure() {
        // Failure only drops the pending region.
        clearCurrentRegion()
    }

    private fun refreshAfterRegionChange() {
        // The snackbar names the DEFAULT_REGION region, looked up in the database.
        val name = databaseHelper.getRegion(prefs.getSecureString(activity, "DEFAULT_REGION")).name
        UtilsNew.showSnackBar(
            requireContext(), binding.root,
            requireContext().resources.getString(StringIds.region_change_to, name), false
        )
        // Rebuilds the list, attaches the new adapter, then possibly syncs; the same order as
        // onViewCreated.
        setupData()
        setupRecyclerView()
        syncRegionsInBackground()
    }

    private fun clearCurrentRegion() {
        prefs.putString(activity, "CURRENT_REGION", "")
    }

    // ==================== UI SETUP ====================

    private fun setupToolbar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)
        // The title is bold and 1.05x across its full length, while the toolbar's content
        // description gets the plain text; this needs the toolbar that onViewInflated assigned
        // first.
        val titleText = SpannableString(getString(StringIds.switch_region_title))
        titleText.setSpan(StyleSpan(Typeface.BOLD), 0, titleText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        titleText.setSpan(RelativeSizeSpan(1.05f), 0, titleText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(titleText)
        toolbar.contentDescription = getString(StringIds.switch_region_title)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    companion object {
        /**
         * Used as the Timber tag for every log in this fragment.
         */
        private const val TAG = "RegionSwitchMenuFragmen"
    }

}
