/*
 * Shows a paged list of card invitations: pages of 10 come from LanleRiaRepository, with the local
 * database cache as the fallback when offline. Invitation actions such as "view" and "archive" go
 * through CardUpdateInteractor, and results come back to the @Subscribe handlers, which update the
 * list, the cache and shared preferences. Opening an invitation starts an organisation lookup, and
 * its response chooses between a region check, a forced-SSO path, an e-mail check and
 * auto-registration. The steps share selectedPosition, selectedOrganisationId,
 * isForDeleteInvitation, pendingToken, sourceIdp and the CURRENT_REGION preference, which several
 * flows set and most failure paths reset to empty.
 */
package com.quarevex

import org.greenrobot.eventbus.Subscribe
import profile.ui.AddAlternateEmailFragment
import analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lanleria.LanleRiaError
import app.lanleria.LanleRiaRepository
import app.lanleria.LanleRiaResult
import cardupdate.CardUpdateInteractor
import cardupdate.CardUpdateInvitationError
import cardupdate.CardUpdateInvitationResult
import invitation.IDeleteCardInvitationListener
import com.meldeto.LanleRiaAdapter
import com.meldeto.EmailListAdapter
import com.lanleria.model.submodel.LanleRia
import com.telsanor.model.submodel.User
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.AutoRegisterDataErrorEvent
import com.login.AutoRegisterResponseWrapper
import com.login.LoginCallbacks
import com.login.LoginEmailDataErrorEvent
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import com.notification.model.Notification
import com.zenmedex.model.OrgCard
import com.zenmedex.model.Organization
import com.utilities.AccessibilityRolesEnum
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.DialogOneButton
import com.utilities.DialogOneButtonClickListener
import com.utilities.ErrorCodeJson
import com.utilities.OrganizationRegionSwitchDialog
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import com.utilities.UtilsNew
import databinding.InvitationBinding
import app.notification.IReadNotificationListener
import app.notification.NotificationRepository
import organisation.search.DeepLinkingSearchResponseEvent
import organisation.search.OrganisationErrorEvent
import organisation.search.OrganisationInteractor
import app.prefs.PreferenceStore
import profile.update.ProfileErrorEvent
import profile.update.ProfileResponseHolder
import region.IInvitationRegionLoginListener
import region.OrganisationFlowListener
import app.region.login.RegionLoginFragment
import app.resources.ResourceIds
import app.resources.StringIds
import java.net.URLDecoder
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import androidx.fragment.app.FragmentActivity
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalServiceException

class InvitationFragment : BaseFragment(),
    IDeleteCardInvitationListener,
    IReadNotificationListener,
    IInvitationRegionLoginListener, LoginCallbacks, OrganisationFlowListener, IssueCardListener {

    companion object {
        /**
         * Timber log tag for this class; the setter is private, so only code in this class could
         * reassign it.
         */
        var TAG: String = InvitationFragment::class.java.simpleName
            private set
    }

    // Interactors & Repositories
    private val notificationInteractor = NotificationRepository()
    private val organisationInteractor = OrganisationInteractor()
    private val loginInteractor = LoginRepository()
    private val lanleRiaInteractor = LanleRiaRepository()
    private val cardUpdateInteractor = CardUpdateInteractor()

    // Handler
    private val handler = Handler(Looper.getMainLooper())

    // Adapter
    private lateinit var invitationAdapter: LanleRiaAdapter

    // Database
    private lateinit var databaseHelper: DatabaseHelperDashBoardInfo

    // UI
    private var _binding: InvitationBinding? = null
    /**
     * Non-null access to the view binding. It throws NullPointerException if read before
     * createView assigns _binding, or if createView was given a null inflater, because then
     * _binding stays null.
     */
    private val binding get() = _binding!!

    private lateinit var toolbar: Toolbar

    // Data
    private val invitations = ArrayList<com.lanleria.model.submodel.LanleRia>()
    /**
     * Index of the invitation being acted on. Adapter callbacks and dialogs set it, and event
     * handlers that run later read it, so it must still point at the same invitation when a
     * response arrives.
     */
    private var selectedPosition: Int = 0
    private var selectedInvitationId: String? = null
    /**
     * Null until an invitation is clicked. onSuccess treats only true as a delete request, while
     * result() dereferences it with !! and so needs it set.
     */
    private var isForDeleteInvitation: Boolean? = null


    /**
     * Holds every page received since the last first-page load. The adapter's own list,
     * invitations, is rebuilt from it in updateAdapterList after each non-empty page.
     */
    private val displayedInvitations = ArrayList<com.lanleria.model.submodel.LanleRia>()
    private val preferences = PreferenceStore()

    private var selectedOrganisationId: String? = null
    private var selectedViewHolder: LanleRiaAdapter.InvitationViewHolder? = null


    // Variables
    private var authToken: String? = null
    private var selectedRegion = ""
    /**
     * Paging offset sent with each list request. The scroll listener advances it in steps of 10,
     * and a value of 0 makes processInvitationResponse treat the response as the first page.
     */
    private var offset = 0
    private val pageSize = 2
    private var isFirstLoad = true
    private lateinit var organization: Organization
    private var sourceIdp = ""
    private var idToken: String? = null
    private var loginEmail: String? = null

    // Loading state
    private var isLoadingMore = false
    /**
     * Set when a page comes back empty, or when the offline cache holds fewer than 10 rows. While
     * it is true, the scroll listener asks for no further pages and instead runs its auto-scroll
     * branches.
     */
    private var hasReachedEnd = false
    private var isListLoaded = false
    private var canLoadMore = true
    private var isFetchComplete = false

    private lateinit var progressDialogBox: ProgressDialogFragment

    // Login & Email
    private var selectedEmail = ""
    private var pendingSourceIdp = ""
    /**
     * Holds the e-mail address for the pending login. It is set from the invitation e-mail, an
     * address picked in the selector, or the Google account. onServerEvent compares it with the
     * invitation e-mail, and handleSsoCheckIn sends it to the check-user call.
     */
    private var pendingToken: String? = ""

    // UI state
    private var isInitialized = true

    /**
     * Keeps repeated onScrolled calls within one gesture from sending more than one page request.
     * It is set before a load-more request and cleared by the page response, the page error, or
     * the offline early return.
     */
    private var isPageRequestPending = false

    private fun processMicrosoftSignIn(authenticationResult: IAuthenticationResult) {
        Timber.tag(TAG).d("Microsoft Auth: success")
    }

    private fun handleMicrosoftError(exception: MsalException) {
        Timber.tag(TAG).e(exception)
    }


    /**
     * Builds the MSAL callback passed to OneTapSignInManager.startSignIn. Success runs
     * processMicrosoftSignIn on Dispatchers.IO and errors run handleMicrosoftError on Main. Each
     * runs in a new CoroutineScope that is not tied to the fragment or view lifecycle.
     */
    private fun createAuthCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                CoroutineScope(Dispatchers.IO).launch {
                    processMicrosoftSignIn(authenticationResult)
                }
            }

            override fun onError(exception: MsalException) {
                CoroutineScope(Dispatchers.Main).launch {
                    // Handle Microsoft auth error
                    handleMicrosoftError(exception)
                }
            }

            override fun onCancel() {
                Timber.tag(TAG).d("Microsoft Auth: Cancelled")
            }
        }
    }

    // Setup methods
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        toolbar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * The order matters: onViewInflated must run first, because setupToolbarTitle reads the
     * lateinit toolbar it assigns. setupRecyclerView must also run before any event handler,
     * because it initialises databaseHelper and invitationAdapter.
     */
    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = inflater?.let { InvitationBinding.inflate(it, container, false) }
        val root = binding.root
        onViewInflated(root)

        setupToolbarTitle(getString(StringIds.card_invitation))
        setupRecyclerView()
        setAlternateEmailsText()
        setupAddEmailButton()
        setupAccessibility()

        return root
    }

    private fun setupAddEmailButton() {
        binding.tvAddAdditionalEmail.setOnClickListener(::onAddEmailClicked)
    }

    private fun setupRecyclerView() {
        // databaseHelper is assigned only here. Every later database call, such as the caching in
        // processInvitationResponse, relies on setupRecyclerView having run.
        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(requireContext())
        // The adapter gets the same invitations list instance, so updateAdapterList refills that
        // list in place and calls notifyDataSetChanged instead of handing over a new list. The
        // fragment is passed several times to cover the different listener interfaces it
        // implements.
        invitationAdapter = LanleRiaAdapter(
            requireContext(),
            invitations,
            this,
            this,
            this,
            binding.coordinatorLayout,
            this,
            databaseHelper
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = invitationAdapter

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // The listener only works with a LinearLayoutManager; with any other manager
                    // it does nothing.
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                    Timber.tag(TAG)
                        .d("onScrolled: visible=$visibleItemCount, total=$totalItemCount, firstVisible=$firstVisibleItemPosition, offset=$offset")

                    // Auto-scroll down if we're at the last scrollable item
                    if (lastVisibleItemPosition == totalItemCount - 1 &&
                        invitationAdapter.itemCount < 10 &&
                        hasReachedEnd
                    ) {

                        // Reached only when the last item is visible, the adapter holds fewer than
                        // 10 items and hasReachedEnd is set. Scrolling down shows the bottom
                        // loader and scrolls to the end, and scrolling up hides the loader. A dy
                        // of 0, as sent after a layout pass, does neither.
                        when {
                            dy > 0 -> {
                                Timber.tag(TAG)
                                    .d("Scrolled down, item count: ${displayedInvitations.size}")
                               scrollToLastItem()
                            }
                            dy < 0 -> {
                                Timber.tag(TAG)
                                    .d("Scrolled up, item count: ${displayedInvitations.size}")
                                hideEmptyStateAfterScroll()
                            }
                        }
                    }

                    // Load more when reaching bottom
                    if (dy > 0 && !isPageRequestPending &&
                        (visibleItemCount + firstVisibleItemPosition >= totalItemCount) &&
                        !hasReachedEnd
                    ) {
                        // Set before the request so that the next onScrolled calls in the same
                        // fling do not pass the check again. The bottom test fires when visible +
                        // first >= total; for example, 4 visible items starting at position 6 of
                        // 10 gives 10 >= 10.
                        isPageRequestPending = true
                        Timber.tag(TAG)
                            .d("Loading more data, new offset: ${offset + 10}")
                        // Asks for the next page 10 past the current offset; from offset 0 this
                        // requests offset 10. loadMoreInvitations stores the new offset only if
                        // the device is online.
                        loadMoreInvitations(offset + 10)
                    }

                    // Hide the bottom loader when scrolling up
                    if (dy < 0) {
                        // Any upward scroll hides the bottom loader, whether or not paging has
                        // ended.
                        hideEmptyStateAfterScroll()
                    }

                    // Auto-scroll at bottom
                    if (dy > 0 && hasReachedEnd && lastVisibleItemPosition == totalItemCount - 1) {
                        // Once paging has ended, this fires at the last item for any list size.
                        // With fewer than 10 items the earlier block also calls scrollToLastItem
                        // in the same event.
                        Timber.tag(TAG)
                            .d("Scrolled down to bottom, item count: ${displayedInvitations.size}")
                        scrollToLastItem()
                    }
                }
            })
        }

        // Starts from the first page, so the response clears displayedInvitations and the cached
        // table before adding rows.
        offset = 0

        // Online, the server is asked for the first page. Offline, the cached rows go straight
        // into the adapter list without passing through displayedInvitations.
        if (Utils.isNetworkAvailable(requireContext())) {
            fetchCardInvitations()
        } else {
            val cachedData = databaseHelper.lanleRiaInfoData

            if (!cachedData.isEmpty()) {
               updateAdapterList(cachedData)
                // A cache shorter than one page means there is nothing more to load; 7 cached
                // rows, for example, set hasReachedEnd.
                if (cachedData.size < 10) {
                    hasReachedEnd = true
                }
            } else {
                showEmptyState()
            }
        }

        // Pull-to-refresh reloads from offset 0 through onRefresh.
        binding.swipeRefresh.setOnRefreshListener {
            onRefresh()
        }
    }

    private fun setupAccessibility() {
        UtilsNew.delegateAccessibility(
            binding.tvAddAdditionalEmail,
            getString(StringIds.add_additional_email_address),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.name
        )
    }

    /**
     * Fetches card invitations for the authenticated user.
     */
    private fun fetchCardInvitations() {
        // The tokens and app version are read at call time, and the offset field is passed as it
        // stands, so callers set offset before calling this.
        loadCardInvitations(
            appVersion = Utils.getVersionCodeName(requireContext(), false),
            appType = getString(StringIds.app_type),
            userToken = preferences.getString(requireContext(), "USER_TOKEN"),
            deviceToken = preferences.getString(requireContext(), "DEVICE_TOKEN"),
            offset = offset
        )
    }

    /**
     * Runs in the view lifecycle scope, so it is cancelled when the view is destroyed. The context
     * falls back to the application context and, if that is also null, the request is skipped
     * without a message. The result or error reaches the LanleRia handlers below.
     */
    private fun loadCardInvitations(
        appVersion: String,
        appType: String,
        userToken: String?,
        deviceToken: String?,
        offset: Int
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val context = getContext()
                    ?: Id123Application.getInstance()?.applicationContext
                    ?: return@launch
                // The SSO token is read off the main thread
                val ssoToken = withContext(Dispatchers.IO) {
                    preferences.getSSOLoginToken(context, sourceIdp)
                }
                // The literal 10 is the page size. The scroll listener's step of 10 and the "fewer
                // than 10" end checks elsewhere assume this same number.
                lanleRiaInteractor.getLanleRiaData(
                    context,
                    "id123",
                    appVersion,
                    appType,
                    userToken,
                    deviceToken,
                    10,
                    offset,
                    ssoToken,
                    getAuthenticatedEmailList(),
                    this@InvitationFragment
                )
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Error in getLanleRiaData")
            }
        }
    }

    /**
     * Sends an action such as "view" or "archive" for one invitation. The SSO token for the
     * current sourceIdp is read on the IO dispatcher first, and the answer is handled by
     * onJalbeVelDataResponseEvent or onJalbeVelDataErrorEvent.
     */
    private fun updateLanleRia(
        appVersion: String,
        appType: String,
        userToken: String?,
        deviceToken: String?,
        invitationId: String,
        action: String
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val context = getContext()
                    ?: Id123Application.getInstance()?.applicationContext
                    ?: return@launch
                val ssoToken = withContext(Dispatchers.IO) {
                    preferences.getSSOLoginToken(context, sourceIdp)
                }
                // CURRENT_REGION is emptied before every invitation update, so a region left by an
                // earlier login flow does not remain stored while this request runs.
                preferences.putString(context, "CURRENT_REGION", "")
                cardUpdateInteractor.getJalbeVelData(
                    context,
                    "id123",
                    appVersion,
                    appType,
                    userToken,
                    deviceToken,
                    invitationId,
                    action,
                    this@InvitationFragment,
                    ssoToken
                )
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Error in getJalbeVelData")
            }
        }
    }

    /**
     * Resets the offset before anything else, so the response to this refresh is handled as the
     * first page. When offline, the spinner is stopped and the ENO01 message from the assets error
     * table is shown instead.
     */
    private fun onRefresh() {

        offset = 0
        if (isLoadingMore) {
            return
        }

        canLoadMore = true

        if (!Utils.isNetworkAvailable(requireActivity())) {
            binding.swipeRefresh.isRefreshing = false
            Utils.showSnackBar(
                binding.coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    requireContext(),
                    "ENO01",
                    ""
                ),
                true
            )
            return
        }

        // Marked as not loaded until a page response or page error sets it again.
        isListLoaded = false
        fetchCardInvitations()
    }

    /**
     * Registers or logs in the user with the invitation token taken from the link and the auth
     * token from the check-user response. The request carries the "card-invite" source, and the
     * outcome arrives in onAutoRegistrationEvent or onAutoRegistrationEventError.
     */
    private fun autoRegisterUser(
        context: Context,
        app: String,
        appVersion: String,
        appType: String,
        authToken: String?,
        invitationToken: String,
        deviceId: String,
        deviceName: String
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ssoToken = withContext(Dispatchers.IO) {
                    preferences.getSSOLoginToken(context, sourceIdp)
                }

                loginInteractor.autoRegister(
                    context,
                    app,
                    appVersion,
                    appType,
                    authToken,
                    invitationToken,
                    deviceId,
                    "Android",
                    deviceName,
                    "Android",
                    this@InvitationFragment,
                    ssoToken,
                    "card-invite"
                )
            } catch (e: Exception) {
                Timber.tag(TAG).d(e, "Error in autoRegistration")
            }
        }
    }



    /**
     * Dismisses the progress dialog registered under the "ProgressDialogFragment" tag. onFailure
     * also calls this, so failures close the same dialog.
     */
    override fun onLoginSuccess() {
        try {
            val fragmentManager = requireActivity().supportFragmentManager
            val existingFragment = fragmentManager.findFragmentByTag("ProgressDialogFragment")

            // While the inline loadingLayout is showing, the dialog is left alone. This matches
            // onRegisterClicked, which shows the dialog only when that layout is GONE.
            if (binding.loadingLayout.visibility != View.GONE) return

            if (existingFragment != null && existingFragment is ProgressDialogFragment) {
                existingFragment.dismissAllowingStateLoss()
            }
        } catch (e: Exception) {
            Timber.e(e, "Error hiding loading dialog")

        }
    }
    /**
     * Only records the position for the handlers that run later; the link itself is opened
     * elsewhere.
     */
    override fun onInvitationLinkClicked(invitationLink: String?, position: Int?) {
        if (position != null) {
            selectedPosition = position
        }
    }
    override fun onNotificationRead(notification: Notification?) {
        /* Does nothing */
    }

    /**
     * Asks the server whether the e-mail belongs to a registered user, using the "email" type and
     * the SSO token of the current sourceIdp. onServerEvent or onErrorEvent handles the answer.
     */
    private fun postLoginData(context: Context, app: String, appVersion: String, appType: String, email: String, deviceId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ssoToken = withContext(Dispatchers.IO) {
                    preferences.getSSOLoginToken(context, sourceIdp)
                }
                loginInteractor.checkUser(context, app, appVersion, appType, email, "email", deviceId, this@InvitationFragment, ssoToken)
            } catch (e: Exception) {
                Timber.tag(TAG).d(e, "Error in loginPostData")
            }
        }

    }

    /**
     * Updates a card invitation with the given action.
     */
    override fun updateLanleRia(invitationId: String, status: String) {
        try {
            // The tokens and version are read fresh from preferences. If the fragment is detached,
            // requireContext throws, the exception is logged, and no request is made.
            val userToken=preferences.getString(requireContext(), "USER_TOKEN")
            val deviceToken=preferences.getString(requireContext(), "DEVICE_TOKEN")
            val appVersion = Utils.getVersionCodeName(requireContext(), false)
            val appType = getString(StringIds.app_type)

                // Named arguments make this call resolve to the private six-parameter overload
                // rather than back to this override.
                updateLanleRia(
                    appVersion=appVersion,
                    appType=appType,
                    userToken=userToken,
                    deviceToken=deviceToken,
                    invitationId=invitationId,
                    action=status
                )

        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Updates adapter with new invitations list.
     */
    private fun updateAdapterList(cardInvitationsArrayList: ArrayList<com.lanleria.model.submodel.LanleRia>) {
        // The list is refilled in place because the adapter holds a reference to this same
        // instance. Any exception while notifying is logged, and the list stays as refilled.
        try {
            invitations.clear()
            invitations.addAll(cardInvitationsArrayList)
            invitationAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Opens a "new" invitation through the view action, otherwise opens its link.
     */
    private fun handleInvitationClick(position: Int) {
        // Reached from handleSsoCheckIn when the organisation forces SSO. Invitations that are not
        // "new" open their link directly when online, and offline the ENO01 message is shown.
        try {
            // A "new" invitation is first reported with the "view" action; the link opens after
            // the update response arrives, in onJalbeVelDataResponseEvent.
            if (invitations[position].status.equals("new", ignoreCase = true)) {
                onInvitationLinkClicked(invitations[position].invitationLink, position)
                updateLanleRia(invitations[position].invitationId, "view")
                return
            }
            // The hidden flag is set on the shared SessionState before the link is handed to a
            // browser or app; a link that Utils.isNull reports as unset opens nothing.
            if (Utils.isNetworkAvailable(requireContext())) {
                SessionState.getInstance()!!.setHidden(true)
                if (!Utils.isNull(invitations[position].invitationLink)) {
                    Utils.callBrowserOrAppByLink(requireContext(), invitations[position].invitationLink)
                }
                return
            }
            Utils.showSnackBar(
                binding.coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(requireContext(), "ENO01", null),
                true
            )
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Initiates SSO login for the organisation's identity provider.
     */
    private fun routeSsoLogin(organizationId: Organization) {
        // Chooses the sign-in route from the sourceIdp of the organisation's first card. The
        // values are compared case-sensitively with the SsoProvider values, and a provider
        // matching none of the three branches does nothing.
        try {

            // An empty card list or a first card that is not an OrgCard throws here; the exception
            // is caught and logged, and no sign-in starts.
            val ssoProvider =
                (organizationId.cards[0] as OrgCard)
                    .ssoSettings?.sourceIdp

            val hasGoogleScope =
                ssoProvider.equals(SsoProvider.GOOGLE.value)

            val hasMicrosoftScope =
                ssoProvider.equals(SsoProvider.MICROSOFT.value)

            when {

                hasGoogleScope -> {
                    signInWithGoogle()
                }

                hasMicrosoftScope -> {

                    val authCallback =
                        createAuthCallback()

                    OneTapSignInManager.startSignIn(
                        requireActivity(),
                        authCallback
                    )
                }

                ssoProvider.equals(
                    SsoProvider.SSO.value
                ) -> {

                    // The SSO URL is built from the selected position and the organisation, then
                    // opened in a browser or a handling app.
                    val ssoUrl =
                        Utils.loginSSOWithSSOUrl(
                            requireContext(),
                            selectedPosition,
                            organizationId,
                            preferences
                        )

                    Utils.callBrowserOrAppByLink(
                        requireContext(),
                        ssoUrl
                    )
                }
            }

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Runs on Dispatchers.IO in the fragment's lifecycleScope. getGoogleCredential returns a pair
     * of ID token and e-mail, or null when the user cancels. All sign-in state is stored before
     * branching, because loginWithIdp and the failure handlers read it.
     */
    private fun signInWithGoogle() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {

                val googleSignInManager =
                    OneTapSignInManager

                // First is the ID token, second is the e-mail
                val googleAccount =
                    googleSignInManager.getGoogleCredential(
                        requireActivity()
                    )

                if (googleAccount == null) {
                    Timber.tag("GoogleSignIn")
                        .d("GoogleSignIn: User cancelled sign-in")
                    return@launch
                }

                Timber.tag("GoogleSignIn")
                    .d(
                        "User signed in with ID token"
                    )

                Timber.tag("GoogleSignIn")
                    .d(
                        "User signed in with ID: ${googleAccount.second}"
                    )

                // Constants.actionEnum is global, app-wide state, not a field of this fragment.
                Constants.actionEnum =
                    ActionEnum.SSO_REGION_CHANGE

                sourceIdp =
                    SsoProvider.GOOGLE.value ?: ""
                // pendingSourceIdp is what the failure handlers use to delete the stored SSO token
                // for this provider.
                pendingSourceIdp = sourceIdp
                idToken =
                    googleAccount.first
                UtilsNew.setCurrentSourceIdp(
                    sourceIdp
                )

                Timber.tag(TAG)
                    .d("Email:: ${googleAccount.second}")

                val authenticatedEmails =
                    UtilsNew.getAuthenticatedEmails(
                        requireContext(),
                        preferences
                    )

                // An e-mail that is already authenticated goes straight to IdP auto-registration
                // on the IO thread. A new e-mail is only stored through processGoogleAccount on
                // Main.
                if (
                    !UtilsNew.isNewAuthenticatedEmail(
                        googleAccount.second,
                        requireContext(),
                        preferences
                    )
                ) {

                    loginWithIdp(
                        sourceIdp,
                        googleAccount.second
                    )

                } else {

                    withContext(Dispatchers.Main) {
                        processGoogleAccount(
                            googleAccount
                        )
                    }
                }

            } catch (e: Exception) {

                Timber.tag("GoogleSignIn").e(
                    e,
                    "Error during Google sign-in"
                )
            }
        }
    }

    /**
     * Stores the account e-mail (the pair's second value) as pendingToken; nothing in this method
     * suspends.
     */
    private suspend fun processGoogleAccount(
        googleAccount: Pair<String, String>
    ) {
        pendingToken =
            googleAccount.second
    }

    /**
     * Processes and displays new invitations.
     */
    private fun processInvitationResponse(invitationList: ArrayList<com.lanleria.model.submodel.LanleRia>?) {
        // On the first page, both the on-screen accumulation and the cached table are cleared, so
        // this page replaces them rather than adding to them.
        if (offset == 0) {
            displayedInvitations.clear()
            databaseHelper.deleteRecordFromTable("iDeeDashboardLanleRiaInfo")
        }

        // Read before the adapter changes, so the auto-scroll checks below compare against the
        // item count of the previous list.
        val layoutManager = binding.recyclerView.layoutManager as LinearLayoutManager
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        // An empty or null page ends paging. With 23 invitations, pages of 10, 10 and 3 arrive
        // with hasReachedEnd false, and the next scroll requests offset 30, gets an empty page and
        // sets it.
        if (invitationList.isNullOrEmpty()) {
            hasReachedEnd = true

            canLoadMore = false
            isFetchComplete = false

            if (displayedInvitations.isNotEmpty()) {
                val shouldAutoScroll = lastVisibleItemPosition == invitationAdapter.itemCount - 1
                if (shouldAutoScroll) {
                    scrollToLastItem()
                }
            }
        } else {
            hasReachedEnd = false
            // Each non-empty page is added to the cached table. The table is cleared only on the
            // first page, so the cache mirrors all pages loaded since then.
            databaseHelper.insertLanleRiaInfo(invitationList)

            // The view is auto-scrolled only when it is idle, the page is shorter than 10 (so it
            // is the last one) and the user was already at the last item.
            val shouldAutoScroll = binding.recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
                    invitationList.size < 10 &&
                    lastVisibleItemPosition == invitationAdapter.itemCount - 1

            if (shouldAutoScroll) {
                scrollToLastItem()
            }

            // The page is appended to the accumulated list, which is then copied into the
            // adapter's list; the empty view is hidden and the list shown.
            displayedInvitations.addAll(invitationList)
            updateAdapterList(displayedInvitations)
            binding.emptyState.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }

        // The empty state appears only when nothing has been accumulated, for example when the
        // first page is empty; an empty later page keeps the existing rows.
        if (displayedInvitations.isEmpty()) {
            showEmptyState()
        }
    }

    /**
     * Triggered only by the scroll listener. The inline loadingLayout is shown here and hidden
     * again by the page response or error handler.
     */
    private fun loadMoreInvitations(offset: Int) {
        Timber.tag(TAG).d("loadMoreInvitations: $offset")

        if (isLoadingMore) return

        canLoadMore = true

        if (!Utils.isNetworkAvailable(requireActivity())) {
            binding.swipeRefresh.isRefreshing = false
            Utils.showSnackBar(
                binding.coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(requireContext(), "ENO01", ""),
                true
            )
            // Cleared here so that a later scroll can try again once the network returns.
            isPageRequestPending = false
            return
        }

        // The offset is stored only when the request is sent, so a call that returns early keeps
        // the current offset.
        this.offset = offset
        isListLoaded = false
        setLoadingVisible(true)
        fetchCardInvitations()
    }

    private fun hideEmptyStateAfterScroll() {
        binding.bottomLoader.visibility = View.GONE
    }

    /**
     * Shows the bottom loader, then posts the scroll so that it runs after the pending layout pass
     * has taken in any items just added.
     */
    private fun scrollToLastItem() {
        binding.bottomLoader.visibility = View.VISIBLE
        binding.recyclerView.post {
            binding.recyclerView.smoothScrollToPosition(invitationAdapter.itemCount - 1)
        }
    }

    /**
     * Hides the list and noResultsView and shows both emptyState and bottomLoader; any view
     * exception is logged and ignored.
     */
    private fun showEmptyState() {
        try {
            binding.recyclerView.visibility = View.GONE
            binding.emptyState.visibility = View.VISIBLE
            binding.bottomLoader.visibility = View.VISIBLE
            binding.noResultsView.visibility = View.GONE
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * The visibility of loadingLayout also decides the progress-dialog handling in onLoginSuccess,
     * onLearnMore and onRegisterClicked.
     */
    private fun setLoadingVisible(shouldShow: Boolean) {
        binding.loadingLayout.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Needs idToken and selectedPosition to be set already. It stores the e-mail, marks
     * IS_NOT_REGISTERED and sets CURRENT_REGION to the selected invitation's region, then calls
     * IdP auto-registration with the "sso" type; the result arrives in the auto-registration
     * handlers.
     */
    private fun loginWithIdp(
        sourceIdp: String,
        email: String
    ) {
        try {
            loginEmail = email
            preferences.putString(
                requireContext(),
                "EMAIL_ID",
                email
            )
            preferences.putBoolean(
                requireContext(),
                "IS_NOT_REGISTERED",
                true
            )
            preferences.putString(
                requireContext(),
                "CURRENT_REGION",
                invitationAdapter.getLanleRiaList()[selectedPosition].region
            )

            // This may run on an IO thread when called from signInWithGoogle or
            // msalSuccessHandler. Any exception, such as a selectedPosition outside the list, is
            // logged and ends the attempt without a message.
            loginInteractor.autoRegisterIdp(
                requireContext(),
                "id123",
                Utils.getVersionCodeName(requireContext(), false),
                getString(StringIds.app_type),
                idToken,
                DeviceID().getDeviceId(requireContext()),
                "Android",
                Utils.getDeviceName(),
                "Android",
                this@InvitationFragment,
                invitations[selectedPosition].region,
                "sso",
                sourceIdp
            )
        } catch (e: Exception) {
            Timber.tag(TAG).d(e)
        }
    }

    // Event Handlers
    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {
        // Shows the server's error text through the assets error table, closes the progress
        // dialog, clears CURRENT_REGION through onFailure, and deletes the SSO token saved for the
        // provider that started this attempt.
        try {
            Utils.showSnackBar(
                binding.coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    requireContext(),
                    autoRegisterDataErrorEvent.errorCode,
                    autoRegisterDataErrorEvent.errorMessage
                ),
                true
            )
            onFailure()
            databaseHelper.deleteSsoTokenBySourceIdp(pendingSourceIdp)
        } catch (e: Exception) {
            Timber.tag(TAG).d(e)
        }
    }

    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: AutoRegisterResponseWrapper) {
        // A response whose status is not "success" gets the same cleanup as an error event, but no
        // message is shown.
        if (!autoRegisterDataResponseEvent.response.status.equals("success", ignoreCase = true)) {
            onFailure()
            try {
                databaseHelper.deleteSsoTokenBySourceIdp(pendingSourceIdp)
            } catch (e: Exception) {
                Timber.tag(TAG).d(e)
            }
            return
        }

        // The session is locked once auto-registration succeeds.
        SessionState.getInstance()!!.setLocked(true)

        // The invitation's region becomes DEFAULT_REGION, and CURRENT_REGION is then emptied. An
        // empty region leaves both preferences untouched.
        val defaultRegion = invitationAdapter.getLanleRiaList()[selectedPosition].region
        if (defaultRegion.isNotEmpty()) {
            preferences.putString(
                requireContext(),
                "DEFAULT_REGION",
                defaultRegion
            )
            preferences.putString(
                requireContext(),
                "CURRENT_REGION",
                ""
            )
        }

        // Logs an "attempt" analytics event: AUTO_REGISTER when the action is "register",
        // AUTO_LOGIN for any other action.
        if (autoRegisterDataResponseEvent.response.action.equals("register", ignoreCase = true)) {
            AnalyticsTracker.logEvent(AnalyticsTracker.AUTO_REGISTER, "status", "attempt")

        } else {
            AnalyticsTracker.logEvent(AnalyticsTracker.AUTO_LOGIN, "status", "attempt")

        }

        try {
            // The stored user record uses the invitation's e-mail, together with the
            // DEFAULT_REGION just written, or the earlier value if the invitation had no region.
            val email = invitations[selectedPosition].invitationEmail
            preferences.putString(
                requireContext(),
                "EMAIL_ID",
                email
            )

            val user = User().apply { setEmail(email) }
            databaseHelper.insertUserInfo(
                user,
                null,
                preferences.getString(
                    requireContext(),
                    "DEFAULT_REGION"
                )
            )
        } catch (e: Exception) {
            Timber.d(e)
        }

        // The tokens are stored before onSuccess, so the flow it continues, either the delete
        // dialog or opening the link, runs with the new user and device tokens.
        preferences.putString(
            requireContext(),
            "USER_TOKEN",
            autoRegisterDataResponseEvent.response.userToken
        )
        preferences.putString(
            requireContext(),
            "DEVICE_TOKEN",
            autoRegisterDataResponseEvent.response.deviceToken
        )

        onSuccess()
    }

    @Subscribe
    fun onLanleRiaDataErrorEvent(lanleRiaErrorEvent: LanleRiaError) {

        // Stops the swipe spinner first. Codes in the shared error-code list unlink the device
        // when SUCCESS_DASHBOARD is non-empty; every other case shows a snackbar.
        binding.swipeRefresh.isRefreshing = false

        if (ErrorCodeJson.getErrorsCodeList().contains(lanleRiaErrorEvent.errorCode)) {
            val deviceIdentifier = preferences.getString(
                requireContext(),
                "SUCCESS_DASHBOARD"
            )

            if (deviceIdentifier.isNotEmpty()) {
                Utils.unLinkDeviceFromOtherDevice(
                    requireContext(),
                    preferences,
                    lanleRiaErrorEvent.errorCode,
                    lanleRiaErrorEvent.errorMessage,
                    binding.coordinatorLayout
                )

            } else {
                Utils.showSnackBar(
                    binding.coordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        requireContext(),
                        lanleRiaErrorEvent.errorCode,
                        lanleRiaErrorEvent.errorMessage
                    ),
                    true
                )
            }

        } else {
            Utils.showSnackBar(
                binding.coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    requireContext(),
                    lanleRiaErrorEvent.errorCode,
                    lanleRiaErrorEvent.errorMessage
                ),
                true
            )
        }

        // The paging flags and inline loader are cleared on every error, so the scroll listener
        // can send another request.
        isPageRequestPending = false
        setLoadingVisible(false)
        isListLoaded = true
    }

    @Subscribe
    fun onLanleRiaDataResponseEvent(lanleRiaResponseEvent: LanleRiaResult) {
        // The local invitations below shadows the field; it holds only the page from this
        // response.
        val response = lanleRiaResponseEvent.response
        val invitations = response.cardInvitations

        binding.swipeRefresh.isRefreshing = false

        setLoadingVisible(false)

        isPageRequestPending = false

        // A non-success status leaves the list untouched, although the loading state above has
        // already been cleared.
        if (response.status.equals("success", ignoreCase = true)) {
            processInvitationResponse(invitations)
        }
        isListLoaded = true
    }

    @Subscribe
    fun onJalbeVelDataErrorEvent(jalbeVelErrorEvent: CardUpdateInvitationError) {
        try {
            // Uses the same split as page errors: listed codes unlink the device when
            // SUCCESS_DASHBOARD is set, and all other errors show a snackbar. Paging and loading
            // state are not changed.
            if (ErrorCodeJson.getErrorsCodeList().contains(jalbeVelErrorEvent.errorCode)) {
                if (preferences.getString(requireContext(), "SUCCESS_DASHBOARD").isNotEmpty()) {
                    Utils.unLinkDeviceFromOtherDevice(
                        requireContext(), preferences,
                        jalbeVelErrorEvent.errorCode,
                        jalbeVelErrorEvent.errorMessage,
                        binding.coordinatorLayout
                    )
                } else {
                    Utils.showSnackBar(binding.coordinatorLayout,
                        ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(requireContext(),
                            jalbeVelErrorEvent.errorCode, jalbeVelErrorEvent.errorMessage), true)
                }
            } else {
                Utils.showSnackBar(binding.coordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(requireContext(),
                        jalbeVelErrorEvent.errorCode, jalbeVelErrorEvent.errorMessage), true)
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    @Subscribe
    fun onJalbeVelDataResponseEvent(jalbeVelResponseEvent: CardUpdateInvitationResult) {
        try {
            // After a successful update, notifications are refreshed first; the action in the
            // response then decides between reloading the list and opening the link.
            if (jalbeVelResponseEvent.response.status.equals("success", ignoreCase = true)) {

                fetchNotificationData(
                    notificationInteractor, "id123", "id123",
                    Utils.getVersionCodeName(requireContext(), false),
                    getString(StringIds.app_type),
                    preferences.getString(requireContext(), "USER_TOKEN"),
                    preferences.getString(requireContext(), "DEVICE_TOKEN"),
                    preferences
                )

                if (jalbeVelResponseEvent.response.action.equals("archive", ignoreCase = true)) {
                    Utils.showMessage(jalbeVelResponseEvent.response.message, requireContext(), false)
                    // When the only displayed invitation is archived, the list and cache are
                    // cleared at once, before the reload request goes out.
                    if (displayedInvitations.size == 1) {
                        displayedInvitations.clear()
                        databaseHelper.deleteRecordFromTable("iDeeDashboardLanleRiaInfo")
                    }

                    // Reloads from the first page, which replaces the cache and the displayed list
                    // with the server's copy.
                    offset = 0
                    // Calls the five-argument loader directly, so no network check happens here;
                    // the response replaces the list because offset is 0.
                    loadCardInvitations(
                        Utils.getVersionCodeName(requireContext(), false),
                        getString(StringIds.app_type),
                        preferences.getString(requireContext(), "USER_TOKEN"),
                        preferences.getString(requireContext(), "DEVICE_TOKEN"),
                        offset
                    )
                } else {
                    // Any other action, such as "view", opens the link of the selected row. That
                    // row is read from displayedInvitations, not from the adapter's invitations
                    // list.
                    SessionState.getInstance()!!.setHidden(true)
                    Constants.isFromWithinApp = true

                    if (!Utils.isNull(displayedInvitations[selectedPosition].invitationLink)) {
                        if (!Utils.isNull(displayedInvitations[selectedPosition].expirationDate)) {

                            // The expiration date is compared with the current UTC time in ISO
                            // format. An expired invitation opens nothing, while one without an
                            // expiration date always opens.
                            if (!DateFormats().isLanleRiaExpired(
                                    displayedInvitations[selectedPosition].expirationDate,
                                    DateFormats().getCurrentDateWithISOUTCFormat()
                                )
                            ) {
                                Utils.callDeepLinkFromWebView(requireActivity(),displayedInvitations[selectedPosition].invitationLink)
                            }
                        } else {
                            Utils.callDeepLinkFromWebView(requireActivity(),displayedInvitations[selectedPosition].invitationLink)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        try {
            // A failed check-user call shows its message, clears the region chosen for the login
            // and drops any auth token kept from an earlier response.
            Utils.showMessage(loginEmailDataErrorEvent.errorMessage,requireContext(),true)
            preferences.putString(
                requireContext(),
                "CURRENT_REGION",
                ""
            )
            authToken = null
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    @Subscribe
    fun onOrganisationErrorEventForDeepLinking(organisationErrorEventForDeepLinking: OrganisationErrorEvent?) {
        // A restricted-user code for the invitation's own region unlinks the device; any other
        // error shows the server's message.
        if (preferences.getString(
                requireContext(),
                "DEFAULT_REGION"
            ) == Constants.inviteRegion &&
            ErrorCodeJson.getRestrictedUserErrorsCodeList()
                .contains(organisationErrorEventForDeepLinking?.errorCode)) {
            Utils.unLinkDeviceFromOtherDevice(
                requireContext(), preferences, organisationErrorEventForDeepLinking?.errorCode,
                organisationErrorEventForDeepLinking?.errorMessage, binding.coordinatorLayout
            )
        } else {
            Utils.showMessage(organisationErrorEventForDeepLinking?.errorMessage,requireContext(),true)
        }

        // Applies to both branches above, so a failed lookup always leaves CURRENT_REGION empty.
        preferences.putString(
                requireContext(),
                "CURRENT_REGION",""
            )
    }

    @Subscribe
    fun onOrganisationResponseEventForDeepLinking(organisationResponseEventForDeepLinking: DeepLinkingSearchResponseEvent) {
        try {
            val organisationDataResponseForDeepLinking =
                organisationResponseEventForDeepLinking.response

            // A null status counts as failure.
            val isSuccess = organisationDataResponseForDeepLinking.status
                ?.equals("success", ignoreCase = true) == true

            val organization =
                organisationDataResponseForDeepLinking.organization

            // A missing organisation or a failed status resets the region and ends the flow.
            if (organization == null) {
                resetCurrentRegion()
                return
            }

            if (!isSuccess) {
                resetCurrentRegion()
                return
            }

            // The lateinit organization is assigned only here. onSsoRequested and onServerEvent
            // read it, so they rely on a successful lookup having arrived first.
            this.organization = organization

            // The border flag on SessionState picks the path. checkRegionPresence sets it back to
            // false, so it affects a single response.
            if (SessionState.getInstance()?.isWithBorder() == true) {

                Timber.tag(TAG).d(
                    "organisationApiForSSOCheckInInvitation: ${
                        SessionState.getInstance()?.isWithBorder()
                    }"
                )

                checkRegionPresence(organization,
                    organisationResponseEventForDeepLinking)

            } else {
                Timber.tag(TAG).d(
                    "organisationApiForSSOCheckInInvitation: ${
                        SessionState.getInstance()?.isWithBorder()
                    }"
                )

                handleSsoCheckIn(organization,
                    organisationResponseEventForDeepLinking)
            }

        } catch (e: Exception) {
            Timber.e(e, "Error processing organisation deep linking response")
        }
    }

    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ProfileErrorEvent) {
        // Uses the nullable getContext rather than requireContext. The cleanup matches the
        // auto-registration error: close the dialog, clear the region, delete the SSO token of the
        // pending provider.
        onFailure()
        Utils.showMessage(
            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                getContext(),
                profileErrorEvent.errorCode,
                profileErrorEvent.errorMessage
            ),
            getContext(),
            true
        )

        databaseHelper.deleteSsoTokenBySourceIdp(pendingSourceIdp)
    }

    @Subscribe
    @SuppressLint("StaticFieldLeak")
    fun onProfileUpdateResponseEvent(
        profileResponseEvent: ProfileResponseHolder
    ) {

        // The dialog appears only when the response carries a message. Pressing OK stores the
        // alternate e-mails and continues through onSuccess; a null message ends the flow here.
        profileResponseEvent
            .profileDataResponse
            .message
            ?.let {
            DialogOneButton(
                requireActivity(),
                "",
                it,
                getString(StringIds.ok),
                DialogOneButtonClickListener {

                    updateAlternateEmails(profileResponseEvent, this)
                }
            ).show()
        }
    }

    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        try {
            // On success, the path depends on whether pendingToken matches the invitation's
            // e-mail. A registered owner opens RegionLoginFragment, an unregistered owner is
            // auto-registered with the link's token, and a different e-mail always opens
            // RegionLoginFragment. On failure the region and auth token are cleared.
            authToken = loginEmailDataResponseEvent.checkUserDataResponse.data.authToken
            if (loginEmailDataResponseEvent.checkUserDataResponse.status
                    .equals("success", ignoreCase = true)
            ) {
                // The comparison is case-sensitive, so an address that differs only in letter case
                // takes the different-e-mail branch.
                if (pendingToken.equals(
                        invitations[selectedPosition].invitationEmail,
                        ignoreCase = false
                    )
                ) {
                    if (loginEmailDataResponseEvent.checkUserDataResponse.data.registered
                            .equals("true", ignoreCase = true)
                    ) {
                        authToken = loginEmailDataResponseEvent.checkUserDataResponse.data.authToken
                        val bundle = Bundle().apply {
                            putString("EMAIL_ID", pendingToken)
                            putParcelable("ORGANIZATION_MODEL", organization)
                            putString("AUTH_TOKEN", authToken)
                            putBoolean("IS_LOGIN_DIALOG_IS_OFF", true)
                            putParcelable("LOGIN_EMAIL_DATA_RESPONSE", loginEmailDataResponseEvent)
                            putString("REGION", preferences.getString(
                                requireContext(),
                                "CURRENT_REGION"
                            ))
                        }
                        Utils.setFragment(
                            requireContext(),
                            RegionLoginFragment(this@InvitationFragment),
                            RegionLoginFragment.TAG,
                            bundle,
                            false,
                            null
                        )
                    } else {
                        // The link is URL-decoded first. For https links, the part after "dl=" is
                        // parsed as the inner link: split gives the text before the first "dl=" at
                        // index 0 and the text after it at index 1.
                        val invitLinkUrlDecoded =
                            URLDecoder.decode(
                                invitations[selectedPosition].invitationLink!!.toString(),
                                "UTF-8"
                            )
                        var uriFromDeepLink = Uri.parse(invitLinkUrlDecoded)

                        // A link with no scheme throws at scheme!!; the exception is logged by the
                        // outer catch and nothing more happens.
                        if (uriFromDeepLink.scheme!!.lowercase().equals("https", ignoreCase = true)) {
                            val invitLinkUrlDecoded = invitLinkUrlDecoded.split("dl=").toTypedArray()
                            uriFromDeepLink = Uri.parse(invitLinkUrlDecoded[1])
                        }
                        // If the link has no token parameter, nothing happens and no message is
                        // shown.
                        val tokenFromDeepLink = uriFromDeepLink.getQueryParameter("token")

                        tokenFromDeepLink?.let {
                            autoRegisterUser(
                                requireActivity(),
                                "id123",
                                Utils.getVersionCodeName(requireContext(), false),
                                getString(StringIds.app_type),
                                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken,
                                tokenFromDeepLink,
                                DeviceID().getDeviceId(requireContext()),
                                Utils.getDeviceName()
                            )
                        }
                    }
                } else {
                    // The user signs in with a different address, so RegionLoginFragment gets the
                    // same bundle as the registered case.
                    authToken = loginEmailDataResponseEvent.checkUserDataResponse.data.authToken
                    val bundle = Bundle().apply {
                        putString("EMAIL_ID", pendingToken)
                        putParcelable("ORGANIZATION_MODEL", organization)
                        putString("AUTH_TOKEN", authToken)
                        putBoolean("IS_LOGIN_DIALOG_IS_OFF", true)
                        putParcelable("LOGIN_EMAIL_DATA_RESPONSE", loginEmailDataResponseEvent)
                        putString("REGION", preferences.getString(
                            requireContext(),
                            "CURRENT_REGION"
                        ))
                    }
                    Utils.setFragment(
                        requireContext(),
                        RegionLoginFragment(this@InvitationFragment),
                        RegionLoginFragment.TAG,
                        bundle,
                        false,
                        null
                    )
                }
            } else {
                // A non-success check clears the pending region and auth token.
                preferences.putString(
                    requireContext(),
                    "CURRENT_REGION",
                    ""
                )
                authToken = null
            }
        } catch (e: Exception) {
            Timber.tag(TAG).d(e)
        }
    }

    // Interface implementations

    override fun onSsoCancelled() {
        Timber.tag(TAG).d("SSO cancelled")
    }

    /**
     * The log line and routeSsoLogin both read the lateinit organization, so this requires a
     * completed organisation lookup; otherwise the access throws.
     */
    override fun onSsoRequested() {
        Timber.tag(TAG).d("SSO allowed")
        Timber.tag(TAG).d("organization: $organization")
        routeSsoLogin(organization)
    }

    override fun loginToInvitationRegion(
        position: Int,
        invitationId: String,
        organisationId: String,
        isForDeleteInvitation: Boolean
    ) {
        // The selection is stored before the bounds check, so an invalid position still overwrites
        // these fields before returning.
        this.selectedPosition = position
        this.selectedInvitationId = invitationId
        this.isForDeleteInvitation = isForDeleteInvitation
        this.selectedOrganisationId = organisationId

        // Get current invitation to be deleted/accepted
        val currentInvitation = invitations.getOrNull(position) ?: run {
            Timber.e("Invalid position: $position")
            return
        }

        // Get the region name for display
        val regionName = databaseHelper.getRegion(currentInvitation.region).name

        // The region dialog is shown only when the database reports a name for the invitation's
        // region.
        if (regionName != null) {
            showRegionSwitchDialog(currentInvitation, regionName)
        }
    }

    private fun showRegionSwitchDialog(
        invitation: com.lanleria.model.submodel.LanleRia,
        regionName: String
    ) {
        // Uses the "known" message when the region is in USER_REGION_LIST, otherwise the "unknown"
        // one. The nullable context property is passed here, not requireContext.
        val dialogMessage = if (
            preferences.containsKey("USER_REGION_LIST", context) &&
            preferences.getStringList(context, "USER_REGION_LIST")
                .contains(invitation.region)
        ) {
            getString(StringIds.region_switch_known_message, regionName)
        } else {
            getString(StringIds.region_switch_unknown_message, regionName)
        }

        // Each of the dialog's buttons is handled in onRegionSwitchOptionClicked, keyed by view
        // id.
        OrganizationRegionSwitchDialog(
            requireContext(),
            dialogMessage,
            invitation.invitationEmail,
            View.OnClickListener {
                onRegionSwitchOptionClicked(invitation, it)
            }
        ).show()
    }

    private fun onRegionSwitchOptionClicked(
        invitation: com.lanleria.model.submodel.LanleRia,
        view: View
    ) {

        // Continue starts the organisation lookup with the invitation's e-mail, choose-email opens
        // the selector, and cancel clears CURRENT_REGION; any other id does nothing.
        when (view.id) {

            ResourceIds.btn_continue -> {
                continueWithInvitation(invitation)
            }

            ResourceIds.btn_choose_email -> {
                showEmailSelector(
                    region = invitation.region,
                    position = selectedPosition
                )
            }

            ResourceIds.btn_cancel -> {
                clearCurrentRegion()
            }
        }
    }

    private fun continueWithInvitation(
        invitation: com.lanleria.model.submodel.LanleRia
    ) {

        try {

            // The invitation's own e-mail becomes the pending login address, so onServerEvent
            // takes the same-e-mail branch.
            pendingToken = invitation.invitationEmail

            Constants.activeActionEnum =
                ActionEnum.MULTI_REGION_LOGIN_CLICKED

            // The outer coroutine only calls checkOrganisationForInvitation, which starts its own
            // IO coroutine. requireActivity and getString therefore run on an IO thread here, and
            // errors from either are logged on Main.
            CoroutineScope(Dispatchers.IO).launch {

                try {

                    SessionState.getInstance()?.setLocked(true)

                    checkOrganisationForInvitation(
                        requireActivity(),
                        "id123",
                        Utils.getVersionCodeName(requireActivity(), false),
                        getString(StringIds.app_type),
                        "",
                        DeviceID().getDeviceId(requireActivity()),
                        selectedOrganisationId.toString(),
                        invitation.templateId,
                        false,
                        invitation.region
                    )

                } catch (e: Exception) {

                    withContext(Dispatchers.Main) {
                        Timber.e(
                            e,
                            "Error in continue button click"
                        )
                    }
                }
            }

        } catch (e: Exception) {

            Timber.e(
                e,
                "Error in continue button click"
            )
        }
    }

    /**
     * Public entry for the organisation lookup; it launches its own IO coroutine outside any
     * lifecycle scope. The answer arrives in onOrganisationResponseEventForDeepLinking or
     * onOrganisationErrorEventForDeepLinking.
     */
    fun checkOrganisationForInvitation(
        context: Context,
        mApp: String,
        mAppVersion: String,
        mAppType: String,
        jwtToken: String,
        mDeviceId: String,
        iid: String,
        ctid: String,
        isAccepted: Boolean,
        region: String
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                organisationInteractor.searchOrganisationsForDeepLinking(
                    context,
                    mApp,
                    mAppVersion,
                    mAppType,
                    jwtToken,
                    mDeviceId,
                    iid,
                    ctid,
                    this@InvitationFragment,
                    region,
                    isAccepted
                )
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Timber.e(e)
                }
            }
        }
    }

    private fun clearCurrentRegion() {

        preferences.putString(
            requireContext(),
            "CURRENT_REGION",
            ""
        )
    }

    /**
     * Fills the e-mail selector: database e-mails without duplicates, for example [a, b, a]
     * becomes [a, b], or, when the database has none, ALTERNATE_EMAILS plus EMAIL_ID. A last
     * "other e-mail" entry is always added.
     */
    private fun showEmailSelector(
        region: String,
        position: Int
    ) {

        selectedRegion = region
        selectedPosition = position

        val emailList = ArrayList<String>()

        val dbEmails = databaseHelper.allEmailList

        if (dbEmails.isNotEmpty()) {

            dbEmails.forEach { email ->

                if (!emailList.contains(email)) {
                    emailList.add(email)
                }
            }

        } else {

            emailList.addAll(
                preferences.getStringList(
                    requireContext(),
                    "ALTERNATE_EMAILS"
                )
            )

            emailList.add(
                preferences.getString(
                    requireContext(),
                    "EMAIL_ID"
                )
            )
        }

        // The last entry lets the user log in with a different e-mail
        emailList.add(getString(StringIds.other_email))

        val emailListAdapter = EmailListAdapter(
            emailList,
            object :
                EmailListAdapter.OnEmailClickListener {

                override fun onEmailClick(
                    email: String
                ) {

                    // The case-insensitive match against the localised "other e-mail" label opens
                    // RegionLoginFragment for the invitation's region, with the session locked.
                    if (
                        getString(StringIds.other_email)
                            .equals(
                                email,
                                ignoreCase = true
                            )
                    ) {

                        SessionState
                            .getInstance()!!
                            .setLocked(true)

                        preferences.putString(
                            requireContext(),
                            "CURRENT_REGION",
                            region
                        )

                        Utils.setFragment(
                            requireContext(),
                            RegionLoginFragment(
                                this@InvitationFragment
                            ),
                            RegionLoginFragment.TAG,
                            Bundle().apply {

                                putString(
                                    "REGION",
                                    invitations[position]
                                        .region
                                )
                            },
                            false,
                            null
                        )

                    } else {

                        // A listed address becomes the pending login e-mail. Its region is stored,
                        // and the organisation lookup runs; selectedOrganisationId!! throws if no
                        // invitation was selected first.
                        pendingToken = email

                        preferences.putString(
                            requireContext(),
                            "CURRENT_REGION",
                            region
                        )

                        checkOrganisationForInvitation(
                            requireActivity(),
                            "id123",
                            Utils.getVersionCodeName(
                                requireContext(),
                                false
                            ),
                            getString(StringIds.app_type),
                            "",
                            DeviceID().getDeviceId(
                                requireContext()
                            ),
                            selectedOrganisationId!!,
                            invitations[position].templateId,
                            false,
                            region
                        )
                    }

                    // Runs after either branch, so the overlay closes on every pick.
                    binding.emailSelector.container
                        .visibility = View.GONE
                }
            }
        )

        binding.emailSelector.emailList.adapter =
            emailListAdapter

        binding.emailSelector.emailList.layoutManager =
            LinearLayoutManager(
                requireContext()
            )

        // A tap on the surrounding container and a tap on cancel both only hide the overlay.
        binding.emailSelector.container.setOnClickListener(::onEmailSelectorDismissed)

        binding.emailSelector.cancel.setOnClickListener(::onEmailSelectorCancelled)

        binding.emailSelector.container.visibility =
            View.VISIBLE
    }

    /**
     * Prepares progressDialogBox only while loadingLayout is GONE, reusing a dialog already
     * registered under the tag. onRegisterClicked needs this assignment; without it, the lateinit
     * read there throws and the exception is logged.
     */
    override fun onLearnMore() {
        if (binding.loadingLayout.visibility == View.GONE) {
            val fragmentManager = requireActivity().supportFragmentManager
            val existingFragment =
                fragmentManager.findFragmentByTag("ProgressDialogFragment")

            // The progress dialog already registered under its tag is reused, so onRegisterClicked does
            // not add a second one.
            progressDialogBox =
                if (existingFragment == null) {
                    ProgressDialogFragment.newInstance()
                } else {
                    existingFragment as ProgressDialogFragment
                }
        }
    }

    override fun onRegisterClicked() {
        try {
            val fragmentManager = requireActivity().supportFragmentManager
            val existingFragment =
                fragmentManager.findFragmentByTag("ProgressDialogFragment")

            // An existing tagged dialog is dismissed before progressDialogBox is shown under the
            // same tag, so one tag refers to one shown dialog.
            if (binding.loadingLayout.visibility == View.GONE) {
                (existingFragment as? ProgressDialogFragment)?.dismissAllowingStateLoss()
                progressDialogBox.show(
                    fragmentManager,
                    "ProgressDialogFragment"
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Error showing loading dialog")
        }
    }

    /**
     * Continues the action that started a login. A delete click opens the adapter's delete dialog
     * and any other click opens the invitation. Both cases need selectedPosition to be inside
     * invitations, and an out-of-range position is only logged.
     */
    override fun onSuccess() {
        try {
            if (isForDeleteInvitation == true) {
                if (selectedPosition >= 0 && selectedPosition < invitations.size) {
                    invitationAdapter.showDeleteDialog(selectedPosition)
                } else {
                    Timber.e("Invalid position or mCardInvitationsArrayList is null")
                }
            } else if (selectedPosition >= 0 && selectedPosition < invitations.size) {
                val invitationToOpen = invitations[selectedPosition]
                onInvitationClick(invitationToOpen, selectedPosition)
            } else {
                Timber.e("Invalid position or mCardInvitationsArrayList is null")
            }
        } catch (e: Exception) {
            Timber.e(e, "Error handling login success: $e")
        }
    }

    /**
     * Records the position and opens the link on Main. Unlike handleInvitationClick, it sends no
     * "view" update for new invitations.
     */
    private fun onInvitationClick(
        invitation: com.lanleria.model.submodel.LanleRia,
        position: Int
    ) {
        try {
            Timber.d("Invitation clicked: $invitation")
            // requireActivity is read on the IO thread, and the UI work switches to Main.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val activity = requireActivity()
                    withContext(Dispatchers.Main) {
                        onInvitationLinkClicked(invitation.invitationLink, position)
                        if (!Utils.isNull(invitation.invitationLink)) {
                            Utils.callBrowserOrAppByLink(activity, invitation.invitationLink)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Timber.tag(TAG).e(e, "Error in onInvitationClick")
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error in onInvitationClick")
        }
    }

    /**
     * Adapter callback for a row tap. A valid position stores the selection and view holder, then
     * runs the organisation lookup, with isAccepted true only for status "accepted" in any letter
     * case.
     */
    override fun onInvitationClicked(
        position: Int,
        invitationId: String,
        organisationId: String,
        isForDeleteInvitation: Boolean,
        invitationViewHolder: LanleRiaAdapter.InvitationViewHolder
    ) {
        try {
            if (position >= 0 && position < invitations.size) {
                selectedPosition = position
                selectedInvitationId = invitationId
                this.isForDeleteInvitation = isForDeleteInvitation
                selectedOrganisationId = organisationId
                selectedViewHolder = invitationViewHolder

                val currentInvitation = invitations[position]
                val hubActivity = requireActivity()

                // The lookup continues in onOrganisationResponseEventForDeepLinking, which reads
                // the selection stored above.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        checkOrganisationForInvitation(
                            hubActivity,
                            "id123",
                            Utils.getVersionCodeName(hubActivity, false),
                            getString(StringIds.app_type),
                            "",
                            DeviceID().getDeviceId(hubActivity),
                            organisationId,
                            currentInvitation.templateId,
                            currentInvitation.status.equals("accepted", ignoreCase = true),
                            currentInvitation.region
                        )
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Timber.e(e)
                        }
                    }
                }
            } else {
                Timber.e("Invalid position: $position")
            }
        } catch (e: Exception) {
            Timber.e(e, "Error in getOrganisationCheck")
        }
    }

    /**
     * Closes the progress dialog under the same loadingLayout rule as onLoginSuccess, then empties
     * CURRENT_REGION.
     */
    override fun onFailure() {
        onLoginSuccess()
        preferences.putString(requireContext(), "CURRENT_REGION", "")
    }

    /**
     * Returns a new ArrayList copy on each call, so callers can change it without affecting the
     * stored e-mails.
     */
    private fun getAuthenticatedEmailList(): ArrayList<String> {

        val uniqueEmails =
            UtilsNew.getAuthenticatedEmails(
                requireContext(),
                preferences
            )

        return ArrayList(uniqueEmails)
    }

    private fun setAlternateEmailsText() {
        val emails = getAuthenticatedEmailList()
        // The addresses are joined with ", "; an empty list gives empty text.
        binding.alternateEmails.text = emails.joinToString(", ") { it.toString() }
    }

    private fun onAddEmailClicked(view: View) {
        val fragment = AddAlternateEmailFragment()
        UtilsNew.callFragmentWithoutBundle(
            fragment,
            requireActivity(),
            AddAlternateEmailFragment::class.java.simpleName
        )
    }

    // Helper methods
    private fun fetchNotificationData(
        notificationDataInteractor: NotificationRepository,
        app: String,
        subApp: String,
        appVersion: String,
        appType: String,
        userToken: String?,
        deviceToken: String?,
        sharedPreferenceData: PreferenceStore
    ) {

        // Launched in the view lifecycle scope; the repository call itself runs on Dispatchers.IO
        // in notificationDataCoroutine.
        viewLifecycleOwner.lifecycleScope.launch {
            notificationDataCoroutine(
                notificationDataInteractor,
                sharedPreferenceData,
                this@InvitationFragment,
                app,
                subApp,
                appVersion,
                appType,
                userToken,
                deviceToken
            )
        }

    }

    private suspend fun notificationDataCoroutine(
        notificationDataInteractor: NotificationRepository,
        sharedPreferenceData: PreferenceStore,
        invitationFragment: InvitationFragment,
        app: String,
        subApp: String,
        appVersion: String,
        appType: String,
        userToken: String?,
        deviceToken: String?
    ) {

        withContext(Dispatchers.IO) {
            // DEFAULT_REGION is read through the secure getter with the host activity, so the
            // fragment must still be attached when this runs.
            notificationDataInteractor.fetchCardInvitations(
                app,
                subApp,
                appVersion,
                appType,
                userToken,
                deviceToken,
                sharedPreferenceData,
                sharedPreferenceData.getSecureString(invitationFragment.requireActivity(), "DEFAULT_REGION")
            )
        }
    }

    /**
     * Requires an AppCompatActivity host with a support action bar. It enables the up button and
     * bolds the whole title with a span from 0 to its length. The toolbar gets the plain title as
     * its content description and is marked as an accessibility heading.
     */
    private fun setupToolbarTitle(mTitle: String) {
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayShowHomeEnabled(true)

        val mString = SpannableString(mTitle)

        mString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            mString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!.title = mString
        toolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    private fun onEmailSelectorDismissed(view: View) {
        binding.emailSelector.container.visibility = View.GONE
    }

    private fun onEmailSelectorCancelled(view: View) {
        binding.emailSelector.container.visibility = View.GONE
    }

    private fun saveCurrentRegion(region: String) {
        preferences.putString(
            requireContext(),
            "CURRENT_REGION",
            region
        )
    }

    private fun resetCurrentRegion() {
        preferences.putString(requireContext(), "CURRENT_REGION", "")
    }

    private fun handleSsoCheckIn(
        organization: Organization,
        organisationResponseEventForDeepLinking: DeepLinkingSearchResponseEvent
    ) {
        // SSO counts as forced when ssoLoginRequired, or the first card's forceSso, parses as
        // true. parseBoolean accepts "TRUE" or "true" and gives false for null or any other text.
        val hasForceSso = java.lang.Boolean.parseBoolean(organization.ssoLoginRequired) ||
                (organization.cards != null && organization.cards.size > 0 &&
                        java.lang.Boolean.parseBoolean(organization.cards[0].forceSso))

        // Without forced SSO, the session is locked, the invitation's region is saved and the
        // e-mail check runs with pendingToken, or an empty string if it is null. Forced SSO goes
        // to handleInvitationClick.
        if (!hasForceSso) {
            SessionState.getInstance()?.setLocked(true)
            saveCurrentRegion(invitations[selectedPosition].region)
            postLoginData(
                requireContext(),
                "id123",
                Utils.getVersionCodeName(requireContext(), false),
                getString(StringIds.app_type),
                pendingToken ?: "",
                DeviceID().getDeviceId(requireContext())
            )
        } else {
            handleInvitationClick(selectedPosition)
        }
    }

    private fun checkRegionPresence(
        organization: Organization,
        organisationResponseEventForDeepLinking: DeepLinkingSearchResponseEvent
    ) {
        // Resetting the border flag means the next organisation response goes to handleSsoCheckIn
        // unless something sets the flag again.
        SessionState.getInstance()?.setWithBorder(false)
        val ssoSettings = organization.cards?.firstOrNull()?.ssoSettings
        val region = invitations.getOrNull(selectedPosition)?.region ?: ""

        // A null ssoSettings or forceSso counts as not forced.
        val forceSso = ssoSettings?.forceSso == true

        // On a null sourceIdp, toString gives the text "null", and that text is what gets stored
        // in the sourceIdp field.
        val sourceIdp = ssoSettings?.sourceIdp.toString()
        this.sourceIdp = sourceIdp
        val regionPresentInDB = UtilsNew.isRegionPresentInDB(region, databaseHelper)
        val isSsoEnabled = !UtilsNew.isNull(sourceIdp) &&
                sourceIdp == SsoProvider.SSO.value

        when {
            // A region already in the database, or forced SSO, continues through onSuccess.
            // Otherwise the click goes back to the adapter with the stored view holder, and
            // nothing happens if no holder was stored.
            regionPresentInDB || forceSso -> {
                Timber.tag(TAG).d("isRegionPresentInDB: true or forceSsoEnabled: $forceSso")
                onSuccess()
            }
            else -> {
                Timber.tag(TAG).d("isRegionPresentInDB: false, forceSsoEnabled: $forceSso")
                selectedViewHolder?.let {
                    invitationAdapter.onItemClick(
                        selectedPosition,
                        isForDeleteInvitation ?: false,
                        it
                    )
                }
            }
        }
    }

    /**
     * Public entry that passes the stored selection back to the adapter's item click.
     * isForDeleteInvitation!! throws if nothing was selected; the exception is logged.
     */
    fun result() {
        try {
            selectedViewHolder?.let {
                invitationAdapter.onItemClick(selectedPosition, isForDeleteInvitation!!, it)
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * A null alternate-e-mail list is stored as an empty list, so ALTERNATE_EMAILS always holds a
     * list afterwards. The given fragment's onSuccess then continues the pending action; user!!
     * throws when the response has no user.
     */
    private fun updateAlternateEmails(profileResponseEvent: ProfileResponseHolder, fragment: InvitationFragment) {
        if (profileResponseEvent.profileDataResponse.user!!.alternateEmailsList != null) {
            preferences.putList(
                Id123Application.getInstance()?.applicationContext,
                "ALTERNATE_EMAILS",
                ArrayList(profileResponseEvent.profileDataResponse.user!!.alternateEmailsList!!)
            )
        } else {
            preferences.putList(
                Id123Application.getInstance()?.applicationContext,
                "ALTERNATE_EMAILS",
                ArrayList<String>()
            )
        }
        fragment.onSuccess()
    }

    private fun currentRegionFetch(context: Context): String? =
        preferences.getSecureString(context, "CURRENT_REGION")

    /**
     * Client errors whose message mentions "already signed in" return quietly. Service errors are
     * logged a second time with their localized message, and a null message on a client error
     * throws inside the try and is logged.
     */
    private fun msalErrorHandler(exception: MsalException) {
        try {
            Timber.tag(TAG).e(exception, "Microsoft Auth: Error")
            if (exception is MsalClientException && exception.message!!.contains("already signed in", ignoreCase = true)) {
                // Ignore this error
                return
            }
            if (exception is MsalServiceException) {
                Timber.tag(TAG).e("Microsoft Auth: Service Exception - ${exception.localizedMessage}")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Microsoft Auth: Error in error callback")
        }
    }

    private suspend fun msalSuccessHandler(authenticationResult: IAuthenticationResult) {
        try {
            Timber.tag(TAG).d("Microsoft Auth: Success")
            // The source IdP must be stored before setCurrentSourceIdp, because that call reads it
            // back from sourceIdp.
            sourceIdp = SsoProvider.MICROSOFT.value!!
            pendingSourceIdp = sourceIdp
            idToken = authenticationResult.account.idToken
            UtilsNew.setCurrentSourceIdp(sourceIdp)
            OneTapSignInManager.currentAccount = authenticationResult.account
            // The account username is compared with each authenticated e-mail after trimming and
            // ignoring case. A match logs in with the IdP, and anything else posts a profile
            // update with the ID token on Main.
            if (UtilsNew.getAuthenticatedEmails(requireContext(), preferences).any {
                    it.trim().equals(OneTapSignInManager.currentAccount!!.username.trim(), ignoreCase = true)
                }
            ) {
                // Account email is already authenticated: log in with the IdP
                loginWithIdp(sourceIdp, OneTapSignInManager.currentAccount!!.username)
            } else {
                withContext(Dispatchers.Main) {
                    userProfileUpdateWithIdToken()
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Microsoft Auth: Error in success callback")
        }
    }

    /**
     * Both currentAccount and its idToken must be non-null, or the !! operators throw.
     */
    private suspend fun userProfileUpdateWithIdToken() {
        UtilsNew.userProfileUpdatePost(requireContext(), preferences, OneTapSignInManager.currentAccount!!.idToken!!, this@InvitationFragment)
    }

    private fun defaultRegionFetch(context: Context): String? =
        preferences.getSecureString(context, "DEFAULT_REGION")

    private fun defaultRegionLookup(context: Context): String? =
        preferences.getSecureString(context, "DEFAULT_REGION")

    /**
     * Reads DEFAULT_REGION on Dispatchers.IO and returns it to the suspended caller.
     */
    private suspend fun defaultRegionTask(sharedPreferenceData: PreferenceStore, context: Context): String =
        withContext(Dispatchers.IO) {
            sharedPreferenceData.getSecureString(context, "DEFAULT_REGION")
        }

    private suspend fun notificationMetaDataLoader(
        notificationDataInteractor: NotificationRepository?,
        sharedPreferenceData: PreferenceStore?,
        emailId: String?,
        idTokenKey: String?,
        uiSection: String?,
        startDate: String?,
        endDate: String?,
        monthsNum: String?
    ): Unit = try {
        // With a missing interactor or preference store, the call logs an error and returns
        // without a request; a missing context also returns without one.
        if (notificationDataInteractor == null || sharedPreferenceData == null) {
            Timber.tag(TAG).e("notificationDataInteractor or sharedPreferenceData is null")
            return
        }
        // Fall back to the application context when the fragment is detached
        val context: Context = context ?: Id123Application.getInstance()?.applicationContext ?: return
        val defaultRegion = defaultRegionTask(sharedPreferenceData, context)
        notificationDataInteractor.fetchCardInvitations(
            emailId, idTokenKey, uiSection, startDate, endDate, monthsNum, sharedPreferenceData, defaultRegion
        )
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "Error in getNotificationMetaData")
    }

    private fun organisationCheckError(e: Exception) {
        Timber.e(e, "Error in getOrganisationCheck API call")
    }

    private suspend fun userProfileUpdateWithToken(tokenPair: Pair<*, *>) {
        // Throws ClassCastException if first is not a String.
        UtilsNew.userProfileUpdatePost(requireContext(), preferences, tokenPair.first as String, this@InvitationFragment)
    }

    private fun currentRegionLoader(context: Context): String? =
        preferences.getSecureString(context, "CURRENT_REGION")

    /**
     * Three cases: a "new" invitation sends the "view" update, a connected device locks the
     * session and opens the link, and offline shows ENO01 with the no-internet text as its
     * fallback message.
     */
    private fun invitationLinkOpener(invitationObj: LanleRia, position: Int, activity: FragmentActivity) {
        when {
            invitationObj.status.equals("new", ignoreCase = true) -> {
                onInvitationLinkClicked(invitationObj.invitationLink, position)
                updateLanleRia(invitationObj.invitationId, "view")
            }
            UtilsNew.isInternetAvailable(activity) -> {
                Timber.d("Invitation link: ${invitationObj.invitationLink}")
                SessionState.getInstance()?.setLocked(true)
                Utils.callBrowserOrAppByLink(activity, invitationObj.invitationLink)
            }
            else -> {
                Utils.showSnackBar(
                    binding.coordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity, "ENO01", activity.getString(StringIds.noInternetConnection)
                    ),
                    true
                )
            }
        }
    }
}
