/*
 * Runs the card dashboard. onCreate builds the view pager and tabs, then one coroutine runs the
 * load (DataLoader), the dialog and toolbar step (ActivityRefresher) and a sync
 * (StateSynchronizer) strictly one after another, optionally ending with the push notification
 * screen. Sync and card-detail results arrive through the EventBus @Subscribe methods and are
 * stored, then shown from cards2. cards2 is the list shared by every card action, each of which
 * looks up a card by its pager position. A single progress dialog is shared too: onLearnMore
 * builds it, onRegisterClicked shows it and onLoginSuccess dismisses it.
 */
package com.dorbedex.dorbedex

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.about.MyDevicesFragment
import app.cardissue.CardDetailErrorEvent
import app.cardissue.CardSuccessResult
import app.cardissue.DashboardView
import app.dashboard.ui.CardDashboardAdapter
import app.media.PushNotificationFragment
import app.prefs.PreferenceStore
import app.resources.ResourceIds
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.android.material.tabs.TabLayoutMediator
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import com.quarevex.CreateCardAddSignatureFragment
import com.telsanor.ActivateCardResponseEvent
import com.telsanor.DashboardDataResult
import com.telsanor.DashboardErrorEvent
import com.telsanor.DashboardInteractor
import com.telsanor.DashboardListener
import com.telsanor.DashboardPresenter
import com.telsanor.PushDeviceNotificationTokenInteractor
import com.telsanor.SsoTokenRefresher
import com.telsanor.SyncResponseEvent
import com.telsanor.model.submodel.Card
import com.telsanor.util.DashboardViewModel
import com.utilities.CountryInfoJson
import com.utilities.DeviceID
import com.utilities.ErrorCodeJson
import com.utilities.Utils
import com.utilities.UtilsNew
import dashboard.cards.MyCardsDetailFragment
import databinding.ActivityDashboardNativeBinding
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.CountryItem
import org.greenrobot.eventbus.Subscribe
import profile.ui.ProfileFragment
import timber.log.Timber

/**
 * The main dashboard: the user's cards in a swipeable pager with pull-to-refresh sync, the card
 * actions (activation, SSO sign-in, signature, update, access-control app link), widgets,
 * device registration and the push notification screen.
 */
class DashboardNativeActivity : BaseDashboardActivity(), DashboardListener, DashboardView {
    companion object {
        const val TAG = "DashboardNativeActivity"
        const val DASHBOARD_TAG = "DashboardNative"

        // Set while a dialog box has already sent the user back to the dashboard, so a second
        // dialog does not do it again.
        private var dashboardFlag = false

        @JvmStatic
        fun setDashboardFlag(flag: Boolean) {
            dashboardFlag = flag
        }

        @JvmStatic
        fun isDashboardFlagSet(): Boolean = dashboardFlag
    }

    /**
     * Assigned as the first step of onCreate; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityDashboardNativeBinding
    val preferenceStore = PreferenceStore()
    /**
     * The database singleton is built from the application context, so it does not hold this
     * activity. It is created on first access, which may happen on an IO thread in
     * onDashboardDataReady.
     */
    val databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo by lazy {
        DatabaseHelperDashBoardInfo.getInstance(applicationContext)
    }
    /**
     * Filled in by DatabaseInitializer only while still null. The rest of this class reads
     * databaseHelperDashBoardInfo instead.
     */
    var databaseHelper: DatabaseHelperDashBoardInfo? = null
    /**
     * Scoped to this activity by the viewModels delegate, so the same instance survives
     * configuration changes.
     */
    val viewModel: DashboardViewModel by viewModels()
    val userInfoStore = DashboardPresenter()
    /**
     * Set by DatabaseInitializer. loadDashboard awaits DashboardDataLoader before DeviceInfoSender
     * reads it, so it is set by then.
     */
    lateinit var pushTokenInteractor: PushDeviceNotificationTokenInteractor

    // The cards shown on the dashboard, in their dashboard order.
    var cards2: ArrayList<Card> = ArrayList()
    /**
     * onCreate sets this through setAdapterDashboard before the loading coroutine starts, so
     * loadCardsData normally finds it non-null.
     */
    var dashboardAdapter: CardDashboardAdapter? = null

    // The progress dialog built by onLearnMore, shown by onRegisterClicked and closed by
    // onLoginSuccess.
    var dialog: Dialog? = null
    /**
     * Stays as it was, empty at first, when the country asset fails to load.
     */
    var countryList: ArrayList<CountryItem> = ArrayList()
    var invitationCount: String = "0"
    /**
     * True when the launch intent carries a push payload. FragmentReplacer clears it once the push
     * screen is shown.
     */
    var showPushNotification = false
    var isWidgetRefreshPending = false

    // Set while a card's details are being fetched for one of the card actions.
    var isCardLoading = false
    var isCardVisible = false
    var isRefreshHappening = false
    var cardRequestFlag = false

    // The SSO sign-in in progress: the signed-in email, the card it is for and whether the
    // card is to be picked again once the profile update has finished.
    var currentEmail: String = ""
    /**
     * -1 means no card is chosen. cards2.getOrNull(-1) is null, so startGoogleSignIn stops and
     * getRegionCode returns "".
     */
    var selectedPosition: Int = -1
    /**
     * Set before ProfileUpdateCoroutine runs for a newly authenticated email, and cleared by
     * resetActivationState.
     */
    var hasPendingCardSelection = false

    /**
     * Worked out again on every read; true only while the one-tap manager holds an account.
     */
    val authStatus: Boolean
        get() = OneTapSignInManager.currentAccount != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated and set as the content view before any other line here
        // touches binding.
        binding = ActivityDashboardNativeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The toolbar has to be the support action bar before setToolbarIcons uses
        // supportActionBar; otherwise those calls do nothing.
        setSupportActionBar(binding.toolbar)
        setupScreen()
        // Only the key's presence is checked, not its value. A missing extras bundle gives false.
        showPushNotification = intent.extras?.containsKey("PUSH_NOTIFICATION_PAYLOAD") == true

        // The adapter must be in place before TabLayoutMediator.attach, which throws when the
        // ViewPager2 has no adapter.
        setAdapterDashboard()
        // The empty configure lambda gives the tabs no text or icon, so they only mark the page
        // position.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { _, _ -> }.attach()
        binding.tabLayout.addOnTabSelectedListener(TabDescriptionListener(this))
        binding.swipeRefreshLayout.setOnRefreshListener {
            // Each pull starts a new coroutine in lifecycleScope, and it is cancelled if the
            // activity is destroyed.
            lifecycleScope.launch { onSwipeRefreshCoroutine(this@DashboardNativeActivity) }
        }
        // The signature step's Save posts this result; the card is shown again with its signature.
        supportFragmentManager.setFragmentResultListener("signatureRequestKey", this) { _, _ -> reloadDashboard() }
        // Only a true value opens settings; null and false are ignored.
        viewModel.securitySettingsEvent.observe(this) { open ->
            if (open == true) {
                Utils.callFragmentWithoutBundle(
                    app.about.SettingsFragment(), this, app.about.SettingsFragment::class.java.simpleName
                )
            }
        }

        // Each step suspends until it finishes. The sync therefore starts only after loadDashboard
        // has returned and the dialog has been dismissed.
        lifecycleScope.launch {
            DataLoader(this@DashboardNativeActivity).run()
            ActivityRefresher(this@DashboardNativeActivity).run()
            StateSynchronizer(this@DashboardNativeActivity).run()
            if (showPushNotification) {
                // The push screen gets the launch intent's extras as its arguments.
                // FragmentReplacer then clears the intent's extras.
                val pushFragment = PushNotificationFragment().apply { arguments = intent.extras }
                FragmentReplacer(this@DashboardNativeActivity, pushFragment).run()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one straight after onCreate.
        lifecycleScope.launch { FinishActivityCoroutine(this@DashboardNativeActivity).execute() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is built in code with one settings item that always shows as an action.
        // Returning true from the click consumes it.
        menu.add(R.string.settings).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setOnMenuItemClickListener {
            Utils.callFragmentWithoutBundle(app.about.SettingsFragment(), this, app.about.SettingsFragment.TAG)
            true
        }
        return true
    }

    // ---- loading ----

    /**
     * Prepares the database, country list and invitation count, shows the stored cards and
     * registers the device's notification token.
     */
    suspend fun loadDashboard() {
        // Returns only after the database, country list and invitation count are all ready. This
        // is what makes pushTokenInteractor usable further down.
        DashboardDataLoader(this, lifecycleScope).run()
        val (cards, notificationToken) = CardAndTokenLoader(this).invoke()
        loadCardsData(preferenceStore, cards)
        // Each card's deactivation sync runs one after another, in list order; an empty list runs
        // none.
        for (position in cards.indices) {
            SyncDeactivatedCardsCoroutine(this, position).execute()
        }
        // Registration is skipped when the notification token is null or "".
        if (!notificationToken.isNullOrEmpty()) {
            val userToken = UserTokenReader(this).run()
            val deviceToken = DeviceTokenReader(this).run()
            withContext(Dispatchers.IO) {
                // These arguments are forwarded in the same positions to
                // registerDeviceNotificationToken. Their order must match that call, whatever
                // DeviceInfoSender's parameter names say.
                DeviceInfoSender(
                    this@DashboardNativeActivity,
                    applicationContext,
                    Utils.getVersionCodeName(this@DashboardNativeActivity, false),
                    getString(R.string.app_type),
                    "id123",
                    userToken,
                    Build.VERSION.RELEASE,
                    deviceToken,
                    notificationToken
                ).run()
            }
        }
    }

    override fun loadCardsData(prefs: PreferenceStore, cards: ArrayList<Card>) {
        // cards2 now points at the caller's list itself, not a copy.
        cards2 = cards
        // Captured now, before the coroutine runs: true only when no adapter exists yet. This
        // tells DashboardAdapterSetter to create one.
        val satDashBoard = Ref.BooleanRef().apply { element = dashboardAdapter == null }
        lifecycleScope.launch {
            DashboardAdapterSetter(this@DashboardNativeActivity, satDashBoard).run()
            ViewRefresher(this@DashboardNativeActivity).run()
        }
    }

    /** Shows the cards stored for the region again. */
    fun reloadDashboard() {
        lifecycleScope.launch {
            // The stored cards are read again and the token half of the pair is ignored. The
            // adapter is refreshed before tab visibility, so both reflect the new list.
            val (cards, _) = CardAndTokenLoader(this@DashboardNativeActivity).invoke()
            cards2 = cards
            AdapterRefresher(this@DashboardNativeActivity).run()
            ViewRefresher(this@DashboardNativeActivity).run()
        }
    }

    fun refreshDashboardOnResume() {
        // A flagged sync runs once; the flag is cleared first so a second call only redisplays
        // stored cards without going to the network.
        if (isSyncPending) {
            isSyncPending = false
            callSyncApiOnDashboard()
        } else {
            reloadDashboard()
        }
    }

    fun setAdapterDashboard() {
        // Each call replaces the pager's adapter with a new one. DashboardAdapterSetter relies on
        // this when it calls it again.
        val adapter = CardDashboardAdapter(this, this)
        dashboardAdapter = adapter
        binding.viewPager.adapter = adapter
    }

    suspend fun refreshAdapterState() {
        DashboardAdapterRefresher(this).invoke()
    }

    fun refreshViewState() {
        // Tabs appear only for two or more cards; with 0 or 1 card they are GONE.
        binding.tabLayout.visibility = if (cards2.size > 1) View.VISIBLE else View.GONE
    }

    fun onDataLoaded() {
        // Dismisses the progress dialog once loading is done.
        onLoginSuccess()
    }

    fun refreshActivityState() {
        setToolbarIcons()
    }

    /** A sync is started when the user is signed in and the device is online. */
    fun syncState() {
        // Any non-empty stored SUCCESS_DASHBOARD value counts.
        if (preferenceStore.getSecureString(this, "SUCCESS_DASHBOARD").isNotEmpty() &&
            Utils.isNetworkAvailable(this)
        ) {
            callSyncApiOnDashboard()
        }
    }

    // ---- sync ----

    override fun callSyncApi() {
        // Both tokens are read from secure preferences on every call, so a token stored since the
        // last call is used.
        userInfoStore.fetchDashboard(
            this,
            binding.coordinatorLayout,
            DashboardInteractor(),
            "id123",
            Utils.getVersionCodeName(this, false),
            getString(R.string.app_type),
            preferenceStore.getSecureString(this, "USER_TOKEN"),
            preferenceStore.getSecureString(this, "DEVICE_TOKEN"),
            this
        )
    }

    override fun callSyncApiOnDashboard() {
        Timber.tag(DASHBOARD_TAG).d("callSyncApiOnDashboard")
        // Clears the pending flag so refreshDashboardOnResume does not sync a second time.
        isSyncPending = false
        callSyncApi()
    }

    /**
     * With no threadMode given, EventBus calls this on the posting thread. The work moves into
     * lifecycleScope, which runs on the main thread.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(result: DashboardDataResult) {
        lifecycleScope.launch { DashboardDataApplier(this@DashboardNativeActivity, result, "sync").invoke() }
    }

    @Subscribe
    fun onDashboardDataErrorEvent(errorEvent: DashboardErrorEvent) {
        setRefreshing(false)
        // A null code or message becomes "". The known-code flag is true only when the code is
        // listed by ErrorCodeJson.
        val errorCode = errorEvent.errorCode ?: ""
        lifecycleScope.showErrorCoroutine(
            this,
            errorCode,
            errorEvent.errorMessage ?: "",
            ErrorCodeJson.getErrorsCodeList().contains(errorCode),
            preferenceStore.getSecureString(this, "SUCCESS_DASHBOARD")
        )
    }

    @Subscribe
    fun onSyncResponseEvent(response: SyncResponseEvent) {
        // Passes null cards when the response has no dashboardDataResponse.
        updateCardsCoroutine(this, response.dashboardDataResponse?.cards, response)
    }

    @Subscribe
    fun onActivateCardResponseEvent(response: ActivateCardResponseEvent) {
        // Any activation response, whatever its content, triggers a full sync.
        callSyncApiOnDashboard()
    }

    @Subscribe
    fun onIssueCardServerEvent(result: CardSuccessResult) {
        // Only the card detail fetched for a dashboard card action is handled here.
        if (!isCardLoading) return
        // Cleared before the hand-off, so a second event for the same request is ignored.
        isCardLoading = false
        userInfoStore.onIssueCardServerEvent(result)
    }

    @Subscribe
    fun onCardDetailErrorEvent(errorEvent: CardDetailErrorEvent) {
        // Same gate as onIssueCardServerEvent: errors for fetches not started by a dashboard card
        // action are ignored.
        if (!isCardLoading) return
        isCardLoading = false
        Utils.showSnackBar(
            binding.coordinatorLayout,
            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this, errorEvent.errorCode, errorEvent.errorMessage),
            true
        )
    }

    /**
     * Stores what a sync returned (user, devices, cards, widget card) and shows the new cards.
     */
    fun onDashboardDataReady(result: DashboardDataResult, source: String) {
        Timber.tag(DASHBOARD_TAG).d("Dashboard data received from $source")
        // requestId serves as the region key for every table written below.
        val region = result.requestId
        // Duplicate cards are removed before the list is shown or stored.
        val cards = Utils.getCardArrayListRemoveDuplicateCard(result.dashboardData.cards)
        cards2 = cards
        // Steps run in order: the user, devices and sync time on IO, then the cards through the
        // view model, then the widgets on IO, then access-control cleanup.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                insertUserCoroutine(result.dashboardData, this@DashboardNativeActivity, region)
                // The region's device rows are deleted before the insert, so devices missing from
                // this sync do not linger next to the new ones.
                databaseHelperDashBoardInfo.deleteRecordFromTable("iDeeDashboardDeviceInfo", region)
                databaseHelperDashBoardInfo.insertDeviceInfo(result.dashboardData.devices, region)
                preferenceStore.putLong(this@DashboardNativeActivity, "CARD_LAST_SYNCED", System.currentTimeMillis())
            }
            viewModel.storeCardData(applicationContext, cards, databaseHelperDashBoardInfo, region)
            withContext(Dispatchers.IO) {
                CardWidgetsLoader(this@DashboardNativeActivity, result).run()
            }
            DeleteAccessControlCoroutine(result, this@DashboardNativeActivity).run()
        }
    }

    /** Shows the cards of a successful sync. */
    fun onDashboardItemChanged(result: DashboardDataResult) {
        // The spinner stops first. Then the adapter, tabs and widgets are refreshed in that order.
        setRefreshing(false)
        lifecycleScope.launch {
            AdapterRefresher(this@DashboardNativeActivity).run()
            ViewRefresher(this@DashboardNativeActivity).run()
            CardWidgetRefresher(this@DashboardNativeActivity).invoke()
        }
    }

    fun showCardWidgets(result: DashboardDataResult?, isCardMissing: Boolean, noCardFirst: Boolean) {
        // A null result shows nothing.
        if (result != null) {
            showCardsCoroutine(this, result, isCardMissing, noCardFirst)
        }
    }

    fun notifyCardsChanged(position: Int, cards: ArrayList<Card>) {
        // Marks itemCount items from position as changed; for example, position 2 with 3 cards
        // covers items 2, 3 and 4.
        dashboardAdapter?.notifyItemRangeChanged(position, cards.size)
    }

    fun syncDeactivatedCards(position: Int, cards: ArrayList<Card>) {
        // Runs on the IO dispatcher, not on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            SyncCardCoroutine(cards, position, this@DashboardNativeActivity).run()
        }
    }

    fun markCardDeactivated(position: Int, card: Card) {
        lifecycleScope.launch { CardUpdateNotifier(this@DashboardNativeActivity, position, card).invoke() }
    }

    // ---- card actions (DashboardListener) ----

    override fun onItemSelected(tileId: Int) {
        // tileId is used directly as the pager index.
        binding.viewPager.currentItem = tileId
    }

    override fun onItemEdited(sortType: Int) {
        // The index is ignored; any edit triggers a full sync.
        callSyncApiOnDashboard()
    }

    override fun onItemShown(sortType: Int) {
        // An index outside cards2 does nothing. A card without SSO settings gets an empty source,
        // and the position is kept for startGoogleSignIn and getRegionCode.
        val card = cards2.getOrNull(sortType) ?: return
        selectedPosition = sortType
        SignInSourceHandler(card.ssoSettings?.sourceIdp ?: "", this).invoke()
    }

    override fun onItemGranted(sortType: Int) {
        // The index is ignored; the devices screen is the same for every card.
        Utils.callFragmentWithoutBundle(MyDevicesFragment(), this, MyDevicesFragment::class.java.simpleName)
    }

    override fun onItemHidden(sortType: Int) {
        val card = cards2.getOrNull(sortType) ?: return
        Utils.setIssueCardResponseFragment(
            CreateCardAddSignatureFragment(), this, TAG, Bundle(), sortType, null, card, card.apiToken, false, false
        )
    }

    override fun onItemDeleted(sortType: Int) {
        val card = cards2.getOrNull(sortType) ?: return
        // The SSO card is loaded on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) { LoadSsoCardCoroutine(card, this@DashboardNativeActivity).execute() }
    }

    override fun onItemRefreshed(sortType: Int) {
        startSso(sortType)
    }

    override fun onItemResult(sortType: Int, dataType: String) {
        // dataType is opened as the link; the index is ignored.
        Utils.callBrowserOrAppByLink(this, dataType)
    }

    override fun onItemViewsChanged(sortType: Int, firstView: View, secondView: View) {
        val card = cards2.getOrNull(sortType) ?: return
        val bundle = Bundle()
        // The card goes to the detail screen as a Parcelable under ARGS_CARD. firstView is made
        // visible after the fragment call.
        bundle.putParcelable("ARGS_CARD", card)
        UtilsNew.callFragmentWithBundle(MyCardsDetailFragment(), this, MyCardsDetailFragment.getTag(), bundle)
        firstView.visibility = View.VISIBLE
    }

    override fun onItemRemoved(sortType: Int) {
        val card = cards2.getOrNull(sortType) ?: return
        lifecycleScope.launch {
            // The credentials are looked up on IO, and the result comes back to the main thread.
            // With none stored, the card gets only a log line.
            val cardInfo = withContext(Dispatchers.IO) {
                databaseHelperDashBoardInfo.getAccessControlCardInfo(card.cardId)
            }
            if (cardInfo != null) {
                OpenAppLinkCoroutine(this@DashboardNativeActivity, cardInfo).execute()
            } else {
                Timber.tag(TAG).d("No access control credentials for card ${card.cardId}")
            }
        }
    }

    /** Opens the access-control app with the card's access token. */
    fun openAppLink(appLink: String, accessToken: String) {
        try {
            val uri = Uri.parse(appLink).buildUpon().appendQueryParameter("token", accessToken).build()
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // This also catches ActivityNotFoundException when no app handles the link, so the
            // dashboard stays open.
            Timber.tag(TAG).e(e, "Could not open the access control app")
        }
    }

    // ---- SSO ----

    /** Opens the card's SSO page; it returns through the sso/card/activate deep link. */
    fun startSso(position: Int) {
        // Returns silently when the position is out of range, the card has no SSO URL, or no
        // activation link can be built.
        val card = cards2.getOrNull(position) ?: return
        val ssoUrl = card.ssoSettings?.ssoUrl ?: return
        val activateUrl = Utils.activateCardSSOByDeeplink(this, ssoUrl, preferenceStore) ?: return
        Utils.callBrowserOrAppByLink(this, activateUrl)
    }

    fun startGoogleSignIn() {
        lifecycleScope.launch {
            // The result pairs the signed-in email (first) with its ID token (second); null means
            // no account, and nothing more happens.
            val account = AuthCheckCoroutine(this@DashboardNativeActivity).run() ?: return@launch
            UtilsNew.currentSourceIdp = SsoProvider.GOOGLE.value
            currentEmail = account.first.trim().lowercase()
            val idToken = account.second
            val card = cards2.getOrNull(selectedPosition) ?: return@launch
            val ssoEnabledEmail = card.ssoSettings?.ssoEnabledEmail?.trim()?.lowercase()
            // A card with no SSO email gives null. Comparing with null is always false, so such a
            // card always gets the mismatch dialog.
            if (!currentEmail.equals(ssoEnabledEmail, ignoreCase = true)) {
                handleEmailMismatchDialog(currentEmail, ssoEnabledEmail, SsoProvider.GOOGLE.value)
                return@launch
            }
            // The token's exp claim is stored as text next to the token.
            val tokenExpiry = UtilsNew.getJwtData(idToken, "exp").toString()
            withContext(Dispatchers.IO) {
                InsertGoogleSosCoroutine(this@DashboardNativeActivity, idToken, tokenExpiry).run()
            }
            preferenceStore.putString(this@DashboardNativeActivity, "CARD_ID_FOR_ACTIVATE_CARD", card.cardId)
            // Cleared before branching; from here getRegionCode returns "".
            selectedPosition = -1
            // A new email first updates the profile and marks the card selection as pending. A
            // known email goes straight to card activation.
            if (UtilsNew.isNewAuthenticatedEmail(currentEmail, this@DashboardNativeActivity, preferenceStore)) {
                hasPendingCardSelection = true
                ProfileUpdateCoroutine(this@DashboardNativeActivity, idToken).run()
            } else {
                sendEmailFromActivity(SsoProvider.GOOGLE.value, currentEmail, idToken)
            }
        }
    }

    fun getAuthenticationCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            /**
             * The MSAL result is handled on the IO dispatcher. An error is only logged, and a
             * cancel also resets the chosen source provider.
             */
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                lifecycleScope.launch(Dispatchers.IO) {
                    SsoLoginCoroutine(authenticationResult, this@DashboardNativeActivity).run()
                }
            }

            override fun onError(exception: MsalException) {
                Timber.tag(TAG).e(exception, "Microsoft sign-in failed")
            }

            override fun onCancel() {
                Timber.tag(TAG).d("Microsoft sign-in cancelled")
                ResetSourceIdpAction.invoke()
            }
        }
    }

    /** Activates the user's cards with the token of an SSO sign-in made with a known email. */
    fun sendEmailFromActivity(sourceIdp: String, email: String, idToken: String) {
        // The email is only logged. Activation uses the stored source provider and the ID token,
        // with the enhanced flag set and no dialog.
        Timber.tag(TAG).d("Activating cards for $email with $sourceIdp")
        UtilsNew.currentSourceIdp = sourceIdp
        checkCardExist(true, idToken, false)
    }

    fun handleEmailMismatchDialog(actualEmail: String?, expectedEmail: String?, sourceIdp: String) {
        // The first callback restarts sign-in with the same provider; the second resets the chosen
        // provider.
        UtilsNew.showIncorrectEmailDialog(
            this, actualEmail, expectedEmail, "", databaseHelperDashBoardInfo,
            { SignInSourceHandler(sourceIdp, this).invoke() },
            { ResetSourceIdpAction.invoke() }
        )
    }

    /** The institute of the card the SSO sign-in is for. */
    fun getRegionCode(): String = cards2.getOrNull(selectedPosition)?.instituteId ?: ""

    override fun checkCardExist(isEnhanced: Boolean, authToken: String, isShowDialog: Boolean) {
        // isEnhanced and isShowDialog do not change this call. Here the device token comes before
        // the user token, the reverse of callSyncApi, so positions matter.
        userInfoStore.activateCard(
            this,
            binding.coordinatorLayout,
            SsoTokenRefresher(),
            "id123",
            Utils.getVersionCodeName(this, false),
            getString(R.string.app_type),
            packageName,
            authToken,
            preferenceStore.getSecureString(this, "DEVICE_TOKEN"),
            preferenceStore.getSecureString(this, "USER_TOKEN"),
            null,
            this
        )
    }

    fun onOrganisationAccepted() {
        // Accepting an organisation triggers a full sync.
        callSyncApiOnDashboard()
    }

    // ---- navigation and screen ----

    override fun showSelfScreen() {
        // The refresh spinner is stopped before the profile screen covers the dashboard.
        prepareFragmentTransition()
        Utils.callFragmentWithoutBundle(ProfileFragment(), this, ProfileFragment::class.java.simpleName)
    }

    override fun showOtpScreen() {
        // The launch intent's deep-link data is passed on to the verification screen.
        startActivity(Intent(this, EmailVerifyCodeActivity::class.java).setData(intent.data))
    }

    override fun clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. The pop is
        // asynchronous.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun removeAllFragmentsIfNeeded() {
        // Skipped when no fragment is attached.
        if (supportFragmentManager.fragments.isNotEmpty()) {
            Utils.removeAllFragments(supportFragmentManager)
        }
    }

    override fun prepareFragmentTransition() {
        setRefreshing(false)
    }

    fun setToolbarIcons() {
        supportActionBar?.show()
        // The dashboard is the top screen, so no up arrow is shown.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.title = getString(R.string.appTitle)
    }

    fun hideToolbar() {
        supportActionBar?.hide()
    }

    /** Clears the card-action state once a card step (signature, photo) has been sent. */
    fun resetActivationState() {
        isCardLoading = false
        isCardVisible = false
        isRefreshHappening = false
        hasPendingCardSelection = false
    }

    fun showLoader() {
        // onLearnMore builds the dialog only once, so repeated calls reuse and re-show the same
        // dialog.
        onLearnMore()
        onRegisterClicked()
    }

    // ---- DashboardStateListener ----

    override fun setRefreshing(isRefreshing: Boolean) {
        binding.swipeRefreshLayout.isRefreshing = isRefreshing
    }

    override fun setEnabled(isEnabled: Boolean) {
        binding.swipeRefreshLayout.isEnabled = isEnabled
    }

    // ---- DashboardView ----

    override fun setLoading(loading: Boolean) {
        // true shows the progress dialog; false dismisses it.
        if (loading) showLoader() else onLoginSuccess()
    }

    // ---- LoginCallbacks ----

    override fun onLearnMore() {
        // Built only once. Back and outside taps cannot cancel it, so only onLoginSuccess closes
        // it. The transparent background leaves only the spinner visible.
        if (dialog == null) {
            dialog = Dialog(this).apply {
                setContentView(ProgressBar(this@DashboardNativeActivity).apply { isIndeterminate = true })
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setCancelable(false)
                setCanceledOnTouchOutside(false)
            }
        }
    }

    override fun onRegisterClicked() {
        // Safe to call from any thread through runOnUiThread. Showing is skipped while finishing
        // or destroyed. With no dialog built, null == false is false, so onLearnMore must run
        // first.
        runOnUiThread {
            if (!isFinishing && !isDestroyed && dialog?.isShowing == false) dialog?.show()
        }
    }

    override fun onLoginSuccess() {
        runOnUiThread {
            // Null-safe; it dismisses only a dialog that is showing.
            dialog?.takeIf { it.isShowing }?.dismiss()
        }
    }

    // ---- the activity's steps, run as coroutines ----

    class StateSynchronizer(private val activity: DashboardNativeActivity) {
        /**
         * Each step class wraps one activity call in a suspend run. It works on whatever
         * dispatcher its caller uses, so the onCreate steps run on the main thread.
         */
        suspend fun run() {
            activity.syncState()
        }
    }

    class DataLoader(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            activity.loadDashboard()
        }
    }

    class ViewRefresher(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            activity.refreshViewState()
        }
    }

    class UserTokenReader(private val activity: DashboardNativeActivity) {
        /**
         * Read on the caller's thread, which is the main thread inside loadDashboard.
         */
        suspend fun run(): String = activity.preferenceStore.getSecureString(activity, "USER_TOKEN")
    }

    class DeviceTokenReader(private val activity: DashboardNativeActivity) {
        suspend fun run(): String = activity.preferenceStore.getSecureString(activity, "DEVICE_TOKEN")
    }

    class DashboardAdapterSetter(
        private val activity: DashboardNativeActivity,
        private val satDashBoard: Ref.BooleanRef
    ) {
        suspend fun run() {
            // The existing adapter is refreshed first. With none at call time, a new one is
            // created and refreshed again so it gets the cards too.
            activity.refreshAdapterState()
            if (satDashBoard.element) {
                Timber.tag(DashboardNativeActivity.TAG)
                    .d("setAdapterDashboard called from setDashBoardActivityData")
                activity.setAdapterDashboard()
                activity.refreshAdapterState()
            }
        }
    }

    class ActivityRefresher(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            // Dismisses the progress dialog, then sets the toolbar.
            activity.onDataLoaded()
            activity.refreshActivityState()
        }
    }

    class AdapterRefresher(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            activity.refreshAdapterState()
        }
    }

    class FragmentReplacer(
        private val activity: DashboardNativeActivity,
        private val pushnotificationFragment: PushNotificationFragment
    ) {
        suspend fun run(): Intent {
            // commitAllowingStateLoss does not throw after state is saved, but then the
            // transaction may be lost.
            activity.supportFragmentManager.beginTransaction()
                .replace(ResourceIds.fragmentContainer, pushnotificationFragment, PushNotificationFragment::class.java.simpleName)
                .commitAllowingStateLoss()
            activity.showPushNotification = false
            // The push payload key is removed from the intent, so a later check of its extras no
            // longer finds it. The fragment's arguments were taken beforehand.
            return activity.intent.replaceExtras(Bundle())
        }
    }

    class DashboardDataLoader(
        private val activity: DashboardNativeActivity,
        private val scope: CoroutineScope
    ) {
        // Database setup, country list and invitation count load in parallel on the IO dispatcher
        suspend fun run(): List<Unit> {
            // awaitAll returns only when all three finish and rethrows the first failure.
            // CountryListLoader catches its own errors.
            return awaitAll(
                scope.async(Dispatchers.IO) { DatabaseInitializer(activity).run() },
                scope.async(Dispatchers.IO) { CountryListLoader(activity).run() },
                scope.async(Dispatchers.IO) { InvitationCountUpdater(activity).run() }
            )
        }
    }

    class InvitationCountUpdater(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            // The stored number is kept as text; for example, 3 becomes "3".
            activity.invitationCount =
                activity.preferenceStore.getInt(activity, "NEW_CARD_INVITATION_COUNT").toString()
        }
    }

    class CountryListLoader(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            try {
                activity.countryList = CountryInfoJson().loadJSONFromAssetsFolder(activity)
            } catch (e: Exception) {
                Timber.e(e, "Failed to load country list")
            }
        }
    }

    class DatabaseInitializer(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            // Reuses the helper when already set. A new interactor is created on every run.
            if (activity.databaseHelper == null) {
                activity.databaseHelper = DatabaseHelperDashBoardInfo.getInstance(activity.applicationContext)
            }
            activity.pushTokenInteractor = PushDeviceNotificationTokenInteractor()
        }
    }

    class DeviceInfoSender(
        private val activity: DashboardNativeActivity,
        private val context: Context,
        private val token: String,
        private val id: String,
        private val appName: String,
        private val appVersion: String,
        private val osVersion: String,
        private val platform: String,
        private val locale: String
    ) {
        suspend fun run() {
            // Build.MODEL and Build.MANUFACTURER go between appName and appVersion. The device id
            // and the stored DEFAULT_REGION go last.
            activity.pushTokenInteractor.registerDeviceNotificationToken(
                context,
                token,
                id,
                appName,
                Build.MODEL,
                Build.MANUFACTURER,
                appVersion,
                osVersion,
                platform,
                locale,
                DeviceID().getDeviceId(activity),
                activity.preferenceStore.getString(context, "DEFAULT_REGION")
            )
        }
    }

    class CardWidgetsLoader(
        private val activity: DashboardNativeActivity,
        private val dashboardDataResult: DashboardDataResult?
    ) {
        suspend fun run() {
            // Missing means a widget card id is stored and no card has exactly that id; with none
            // stored, the widget stays empty until the user chooses a card.
            val widgetCardId = activity.preferenceStore.getString(activity, "ID_CARD_WIDGETS_CARD_ID")
            // For example, stored "A" with card ids B and C gives true; stored "" gives false
            // whatever the cards are.
            val isCardMissing =
                widgetCardId.isNotEmpty() && activity.cards2.none { it.cardId == widgetCardId }
            val noCardFirst = activity.preferenceStore.getBoolean(activity, "ID_CARD_WIDGETS_NO_CARD_FIRST")
            // Switches back to the main thread before passing the result to showCardWidgets.
            withContext(Dispatchers.Main) {
                activity.showCardWidgets(dashboardDataResult, isCardMissing, noCardFirst)
            }
        }
    }
}
