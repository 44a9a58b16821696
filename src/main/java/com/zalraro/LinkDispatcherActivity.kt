/*
 * Takes an incoming link, makes sure region data exists, then routes the user to a dashboard or
 * welcome screen as server replies arrive on the event bus. onCreate shows a progress dialog and
 * registers for bus events. It then either handles the link at once, when the region table has
 * rows, or first requests regions. The @Subscribe methods store tokens, regions and users in
 * PreferenceStore and DatabaseHelperDashBoardInfo, then either start the link flow again or launch
 * the next screen through IntentFactory or Utils. The companion object holds the link URI,
 * selected organization and card template id, which the coroutine and the handlers share. Bus
 * registration follows onCreate, onResume and onPause, so this instance gets no events between
 * onPause and onResume.
 */
package com.zalraro

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.telsanor.model.submodel.User
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.CardIssueFragment
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.SessionState
import com.dorbedex.dorbedex.SharedPreferenceConstants
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.login.AutoRegisterDataErrorEvent
import com.login.AutoRegisterResponseWrapper
import com.login.LoginCallbacks
import com.login.ServiceClientProvider
import com.login.SsoProvider
import com.zenmedex.model.Organization
import com.zalvenor.model.Registration
import com.utilities.AddCardEnum
import com.utilities.Constants
import com.utilities.CountryInfoJson
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.ErrorCodeJson
import com.utilities.LocaleManager
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import com.utilities.UtilsNew
import com.utilities.singleton.DataHolder
import deeplink.DeepLinkHandler
import intents.IntentFactory
import app.keyexchange.JwtKeyUtils
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import organisation.search.DeepLinkingSearchResponseEvent
import organisation.search.OrganisationErrorEvent
import region.RegionRepository
import region.GetRegionsDataResponseEvent
import region.GetRegionsErrorEvent
import region.RegionErrorInfo
import region.RegionRegistrationHolder
import java.net.URLDecoder
import java.util.Date
import java.util.Locale
import java.util.Objects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * LoginCallbacks is implemented with empty bodies, so the calls to onRegisterClicked and
 * onLoginSuccess inside startDeepLinkFlow have no effect here.
 */
class LinkDispatcherActivity : AppCompatActivity(), LoginCallbacks {
    /**
     * Assigned only in showProgressDialog; hideProgressDialog finds the dialog by its fragment tag
     * instead of through this field.
     */
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * Created in startDeepLinkFlow; the bus handlers dereference it with !!, so they depend on
     * that flow having run at least once in this instance.
     */
    private var intentNavigator: IntentFactory? = null
    /**
     * Both are filled by onGetRegionsRegistrationSuccessServerEvent while scanning registrations;
     * the date holds the latest registeredAt seen so far and selectedRegion the region it came
     * from.
     */
    private var selectedRegion: String? = null
    private var earliestRegistrationDate: Date? = null
    /**
     * cardName and cardIndex are written by findCardIndex for the first matching template and
     * passed to startWithCard.
     */
    private var cardName: String? = null
    private var cardIndex: String? = null
    private var cardFormat: String? = null
    private var appVersion: String? = null
    /**
     * Built in onCreate; for every route in startDeepLinkFlow, handleIntent is what acts on the
     * link.
     */
    private var intentHandler: DeepLinkHandler? = null
    /**
     * Assigned in onCreate before the bus registration, which matters because every handler reads
     * or writes preferences through it.
     */
    private lateinit var sharedPreferenceData: PreferenceStore
    /**
     * Query parameters from a create-card link, each key mapped to all its values in order;
     * parseQueryParams returns null on any error, so this can become null.
     */
    private var urlData: Map<String, List<String>>? = HashMap()
    /**
     * Reset to 0 by each startDeepLinkFlow; the organisation handler increments it and acts only
     * while it is below 2, so only the first organisation reply after a flow start launches a
     * screen.
     */
    private var responseCount = 0
    /**
     * onCreate and onResume both register with the bus; this flag keeps the activity from
     * registering twice, and onPause clears it.
     */
    private var isEventRegistered = false

    /**
     * Created in onCreate; requestAutoRegistration dereferences it with !!, so region requests
     * must follow onCreate.
     */
    private var regionApiClient: RegionRepository? = null
    /**
     * Obtained once in onCreate from the shared instance, with the application context.
     */
    private lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo

    /**
     * The base context is wrapped with the saved language before the activity loads any resource,
     * so later getString calls and toasts use that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = LocaleManager.getLanguage(newBase)
        super.attachBaseContext(LocaleManager.updateResources(newBase, lang))
    }

    /**
     * Empty LoginCallbacks members; nothing in this class reacts to login or register clicks.
     */
    override fun onLoginSuccess() {}

    override fun onRegisterClicked() {}

    override fun onLearnMore() {}

    /**
     * Handles an auto-registration reply. It first resolves the region, and only a status of
     * success, in any case, goes further. That path stores the e-mail from the link token, the
     * user and device tokens, and the registered flags, then picks the next screen. A user counts
     * as new when SUCCESS_DASHBOARD was empty before this call; since the flag is written right
     * after reading it, a second reply treats the same user as returning. Exceptions are logged
     * and swallowed.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: AutoRegisterResponseWrapper) {
        try {
            Timber.tag(CardIssueFragment.TAG).d("AutoRegisterDataEvent")
            // Clears any organization left over from an earlier search before a new screen is
            // chosen.
            DataHolder.organization = null
            val mRegionName: String

            // A CURRENT_REGION left by onGetRegionsSuccessServerEvent is promoted to
            // DEFAULT_REGION and then blanked, so it is used once; e.g. CURRENT_REGION "eu" gives
            // DEFAULT_REGION "eu" and CURRENT_REGION "". With no current region, the stored
            // default is used as is.
            val currentRegion:String = sharedPreferenceData.getString(this,"CURRENT_REGION")

            if (currentRegion.isNotEmpty()) {
                sharedPreferenceData.putString(this,"DEFAULT_REGION", currentRegion)
                mRegionName = sharedPreferenceData.getString(this,"DEFAULT_REGION")
                sharedPreferenceData.putString(this,"CURRENT_REGION", "")
            } else {
                mRegionName = sharedPreferenceData.getString(this,"DEFAULT_REGION")
            }
            if (autoRegisterDataResponseEvent.response.status
                .equals("success", ignoreCase = true)
            ) {
                try {
                    // The e-mail is the email claim of the JWT in the link's token parameter; a
                    // missing or unreadable token is caught by the inner try, so the tokens below
                    // are saved regardless.
                    val mEmail = JwtKeyUtils.getJwtClaim(
                        Utils.getDeepLinkingDataFromUri(
                            this, "token"
                        ), "email"
                    )
                    Timber.tag("LinkDispatcherActivity")
                        .d(mEmail)
                    if (mEmail != null) {
                        sharedPreferenceData.putString(this,"EMAIL_ID", mEmail)
                        val user = User()
                        user.email = mEmail
                        // The user row is filed under the region resolved above, keeping e-mail
                        // and region together in the local database.
                        databaseHelperDashBoardInfo.insertUserInfo(user, null, mRegionName)
                    }
                } catch (e: Exception) {
                    Timber.d(e)
                }

                sharedPreferenceData.putBoolean(this, "IS_FROM_LOGIN_EMAIL", true)

                sharedPreferenceData.putString(this,"USER_TOKEN", autoRegisterDataResponseEvent.response.userToken)
                sharedPreferenceData.putString(this,"DEVICE_TOKEN",autoRegisterDataResponseEvent.response.deviceToken)
                // Must be read before the next line overwrites SUCCESS_DASHBOARD, otherwise every
                // user would look returning.
                val isNewUser = sharedPreferenceData.getString(this,"SUCCESS_DASHBOARD").isEmpty()
                sharedPreferenceData.putString(this,"SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                sharedPreferenceData.putBoolean(this, SharedPreferenceConstants.KEY_IS_REGISTERED, true)


                if (isNewUser) {
                    // A queued session state sends a new user to the dashboard with a fixed
                    // default institute filter built from the device's country short name;
                    // otherwise the dashboard opens with the companion's selected organization.
                    if (SessionState.getInstance()!!.isQueued()) {
                        Timber.tag("LinkDispatcherActivity").d("From Create Card-->0")
                        intentNavigator!!.startWithInstitute(
                            this,
                            DashboardNativeActivity::class.java,
                            Bundle(),
                            IntentFactory.searchFilter(
                                "1",
                                "University",
                                "",
                                "",
                                "",
                                "",
                                "8",
                                "",
                                Utils.getCountryShortName(this),
                                Utils.getCountryShortName(this),
                                null
                            ),
                            deepLinkUri
                        )
                    } else {
                        Timber.tag("LinkDispatcherActivity")
                            .d("From Create Card-->1")
                        intentNavigator!!.startWithCard(
                            this,
                            DashboardNativeActivity::class.java,
                            Bundle(),
                            null,
                            null,
                            selectedOrganization,
                            null,
                            null,
                            deepLinkUri
                        )
                    }
                } else {
                    // A returning user with a queued session is not sent to a new screen here: the
                    // session is marked not ready and Utils.setResultActivity handles the result.
                    if (SessionState.getInstance()!!.isQueued()) {
                        Timber.tag("LinkDispatcherActivity").d("From Organization")
                        SessionState.getInstance()!!.setReady(false)
                        Utils.setResultActivity(this)
                    } else {
                        Timber.tag("LinkDispatcherActivity")
                            .d("From Create Card-->2")
                        intentNavigator!!.startWithCard(
                            this,
                            DashboardNativeActivity::class.java,
                            Bundle(),
                            null,
                            null,
                            selectedOrganization,
                            null,
                            null,
                            deepLinkUri
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Resets the pending card action and blanks CURRENT_REGION so a later success reply cannot
     * promote a region from this failed attempt. Error codes listed by ErrorCodeJson go to
     * Utils.unLinkDeviceFromOtherDevice; any other code shows a toast whose text is looked up from
     * the assets by code, with the server message passed along.
     */
    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {
        Constants.cardActionEnum = AddCardEnum.NONE

        sharedPreferenceData.putString(this,"CURRENT_REGION", "")

        if (ErrorCodeJson.getErrorsCodeList().contains(
                autoRegisterDataErrorEvent.errorCode
            )
        ) {
            Utils.unLinkDeviceFromOtherDevice(
                this,
                sharedPreferenceData,
                autoRegisterDataErrorEvent.errorCode,
                autoRegisterDataErrorEvent.errorMessage
            )
        } else {
            Utils.showToastMessage(
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    this,
                    autoRegisterDataErrorEvent.errorCode,
                    autoRegisterDataErrorEvent.errorMessage
                ), this, true
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shown before any work starts; the dialog itself is posted to the decor view, so it
        // appears after the window is laid out.
        showProgressDialog()
        Constants.SHOW_PASS_LOCK = false

        regionApiClient = RegionRepository()
        // Needed before the region row count check below, which decides the first step.
        databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(applicationContext)

        // The handler gets the device's ANDROID_ID from Settings.Secure, a fresh IntentFactory,
        // and this activity in two roles.
        intentHandler =
            DeepLinkHandler(
                this,
                Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID),
                IntentFactory(),
                this,
            )
        sharedPreferenceData = PreferenceStore()

        // Registration happens here rather than only in onResume so replies to requests started
        // from onCreate are not missed.
        if (!isEventRegistered) {
            ServiceClientProvider.getClient().register(this)
            isEventRegistered = true
        }

        // Rows in the iDeeRegion table mean regions were stored before, so the link is handled
        // right away; with none, regions are requested first and the flow continues from the bus
        // handlers.
        if (databaseHelperDashBoardInfo.getRowCount("iDeeRegion") > 0) {
            startDeepLinkFlow()
        } else {
            fetchRegionFromApi()
        }
    }

    /**
     * Unwraps the launching link, saves it in the companion and routes it: create-card paths are
     * parsed and given to the DeepLinkHandler, links carrying &state= are checked against the
     * saved state, and all others go to the handler as SSO. Failures end the activity with
     * finish().
     */
    private fun startDeepLinkFlow() {
        // Lets the organisation handler act again for this new link.
        responseCount = 0

        intentNavigator = IntentFactory()

        onRegisterClicked()


        // The coroutine runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // before it finishes.
        lifecycleScope.launch {
            try {
                // A launch without data throws here, and the outer catch turns that into finish().
                var linkUrl: String = withContext(Dispatchers.IO) {
                    return@withContext intent?.data?.let { uri ->
                        uri.toString()
                    } ?: throw IllegalArgumentException("No intent data")
                }

                deepLinkUri = Uri.parse(linkUrl)
                if (deepLinkUri?.scheme.equals("https", ignoreCase = true)) {
                    val splitingURL =
                        linkUrl.split("dl=").dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    val splitedURL: List<String> = if ((splitingURL.isNotEmpty())) listOf(
                        *splitingURL
                    ) else emptyList()
                    if (splitedURL.size > 1) {
                        deepLinkUri = Uri.parse(URLDecoder.decode(splitedURL[1], "UTF-8"))
                    }
                }

                // The unwrapped URI is written back into the activity's intent, so handleIntent,
                // which receives that intent, sees the real link instead of the https wrapper.
                intent?.setData(deepLinkUri)

                // Branches are tried in order: the exact create-card path (any case) first, then
                // any link containing &state=, then everything else.
                when {
                    // create card
                    deepLinkUri?.path.equals("/institution/create-card", ignoreCase = true) -> {
                        // Parsing also sets the companion's cardTemplateId, which the organisation
                        // handler later needs for card creation.
                        urlData = parseQueryParams(deepLinkUri.toString(), this@LinkDispatcherActivity)
                        try {
                            intentHandler?.handleIntent(intent)
                            // The session is given the link as it arrived, before dl= unwrapping.
                            SessionState.getInstance()?.setImageUri(Uri.parse(linkUrl))
                        } catch (e: Exception) {
                            Timber.e(e)
                            finish()
                        }
                    }

                    // sso
                    deepLinkUri.toString().contains("&state=") -> {
                        // Text after the first &state= is taken as the state; trailing empty
                        // pieces are dropped, so a link ending in &state= has no second piece and
                        // falls to the else branch below.
                        val splitUrl = deepLinkUri.toString().split("&state=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val stateBundleValue: String? = splitUrl.getOrNull(1)
                        val stateSharedPreferencesValue:String = sharedPreferenceData
                            .getString(this@LinkDispatcherActivity, "STATE_VALUE")
                        // A non-empty state differing (ignoring case) from the saved STATE_VALUE
                        // is forwarded in a bundle to a new screen; a matching or missing state is
                        // handed to the DeepLinkHandler as SSO.
                        if (stateBundleValue?.isNotEmpty() == true &&
                            !stateBundleValue.equals(stateSharedPreferencesValue, ignoreCase = true)
                        ) {
                            val bundle = Bundle()
                            bundle.putString("STATE_BUNDLE_VALUE", stateBundleValue)
                            val successDashboardPref = sharedPreferenceData.getString(this@LinkDispatcherActivity,
                                "SUCCESS_DASHBOARD",
                            )
                            try {
                                // A non-empty SUCCESS_DASHBOARD means the user reached the
                                // dashboard before, so the dashboard opens; otherwise the welcome
                                // screen does.
                                if (successDashboardPref.length > 0) {
                                    Utils.startActivityFinish(
                                        this@LinkDispatcherActivity,
                                        DashboardNativeActivity::class.java,
                                        bundle,
                                        true,
                                    )
                                } else {
                                    Utils.startActivityFinish(
                                        this@LinkDispatcherActivity,
                                        WelcomeAddIdCard::class.java,
                                        bundle,
                                        true,
                                    )
                                }
                            } catch (e: java.lang.Exception) {
                                Timber.e(e)
                                finish()
                            }
                        } else {
                            try {
                                // The source identity provider is recorded as SSO before
                                // handleIntent so it is in place when the handler runs.
                                UtilsNew.setCurrentSourceIdp(SsoProvider.SSO.value)
                                intentHandler?.handleIntent(intent)
                            } catch (e: java.lang.Exception) {
                                Timber.e(e)
                                finish()
                            }
                        }
                    }

                    else -> {
                        try {
                            UtilsNew.setCurrentSourceIdp(SsoProvider.SSO.value)
                            intentHandler?.handleIntent(intent)
                        } catch (e: java.lang.Exception) {
                            Timber.e(e)
                            finish()
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
                finish()
            } finally {
                // Runs on every outcome, but the callback is empty here.
                onLoginSuccess()
            }
        }
    }

    /**
     * Sends the saved user and device tokens, default region, device id and known e-mails to
     * registerRegions, with this activity as the last argument. Called only from
     * onGetRegionsSuccessServerEvent, for a user who has reached the dashboard but has no
     * DEFAULT_REGION saved.
     */
    private fun callRegionRegisterApi() {
        val context = applicationContext
        lifecycleScope.launch {
            try {
                val emails = loadEmailList()
                val appName = "id123"
                val appVersion = Utils.getVersionCodeName(context, false)
                val appType = getString(R.string.app_type)
                val securityToken = sharedPreferenceData.getString(context, "USER_TOKEN")
                val deviceToken = sharedPreferenceData.getString(context, "DEVICE_TOKEN")
                val defaultRegion = sharedPreferenceData.getString(context, "DEFAULT_REGION")
                // The device id is read off the main thread.
                val deviceId = withContext(Dispatchers.IO) { DeviceID().getDeviceId(context) }

                // Background thread
                withContext(Dispatchers.IO) {
                    regionApiClient?.registerRegions(
                        context, appName, appVersion, appType, securityToken,
                        deviceToken, deviceId, defaultRegion, emails, this@LinkDispatcherActivity
                    )
                }
            } catch (e: Exception) {
                Timber.tag("URI_INTENT").e(e, "RegionAPI Error in callRegionRegisterAPI")
            }
        }
    }

    /**
     * Path taken when no regions are stored: collects app name, version, type and device id and
     * asks for regions with an empty identifier. Any exception is logged under URI_INTENT, and the
     * flow continues only from the bus handlers.
     */
    private fun fetchRegionFromApi() {
        lifecycleScope.launch {
            try {
                val context = applicationContext

                val appName = "id123"
                val appVersion = Utils.getVersionCodeName(context, false)
                val appType = context.getString(R.string.app_type)
                val deviceId = withContext(Dispatchers.IO) {
                    DeviceID().getDeviceId(context)
                }

                withContext(Dispatchers.IO) {
                    requestAutoRegistration(
                        context, appName, appVersion, appType, "", deviceId
                    )
                }

            } catch (e: Exception) {
                Timber.tag("URI_INTENT")
                    .e(e, "RegionAPI Error in fetchRegionFromApi")
            }
        }
    }


    /**
     * Scans the cards in order and keeps the name and position of the first whose template id
     * matches ignoring case; e.g. templates [A, b, B] with id "B" give index "1" and the name of
     * card b. With null cards or no match, earlier values stay unchanged.
     */
    private fun findCardIndex(selectOrganization: Organization, cardTemplateId: String) {
        if (selectOrganization.cards != null) {
            for (i in selectOrganization.cards.indices) {
                if (cardTemplateId.equals(selectOrganization.cards[i].cardTemplateId, ignoreCase = true)) {
                    cardName = selectOrganization.cards[i].cardName
                    cardIndex = i.toString()
                    return
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher. Stored e-mails are used without duplicates when the database has
     * any; otherwise the list is built from ALTERNATE_EMAILS plus the saved EMAIL_ID.
     */
    private suspend fun loadEmailList(): ArrayList<String> = withContext(Dispatchers.IO) {
        val emailList = ArrayList<String>()
        val emailListDB = databaseHelperDashBoardInfo.allEmailList
        if (emailListDB.isNotEmpty()) {
            emailList.addAll(emailListDB.distinct())
        } else {
            emailList.addAll(sharedPreferenceData.getStringList(this@LinkDispatcherActivity, "ALTERNATE_EMAILS") as List<String>)
            emailList.add(sharedPreferenceData.getString(this@LinkDispatcherActivity, "EMAIL_ID"))
        }
        emailList
    }

    /**
     * Maps the organisation type code to the label used in the search filter; e.g. "3" gives
     * "Business", and any code other than 1, 2, 3 or 5 gives null.
     */
    private fun mapInstituteType(mInstituteValue: String): String? {
        if (mInstituteValue.equals("1", ignoreCase = true)) return "University/College"
        else if (mInstituteValue.equals("2", ignoreCase = true)) return "School (Pre K-12)"
        else if (mInstituteValue.equals("3", ignoreCase = true)) return "Business"
        else if (mInstituteValue.equals("5", ignoreCase = true)) return "Membership"
        else return null
    }

    /**
     * Skipped while finishing or after state is saved. The dialog is found by tag rather than by
     * the field, and dismissAllowingStateLoss avoids a state-loss exception if saving begins
     * during the call.
     */
    private fun hideProgressDialog() {
        if (!isFinishing && !supportFragmentManager.isStateSaved) {
            try {
                val dialog = supportFragmentManager.findFragmentByTag("ProgressDialogFragment")


                if (dialog is ProgressDialogFragment) {
                    dialog.dismissAllowingStateLoss()
                }
            } catch (e: Exception) {
                Timber.e(e, "Error hiding progress dialog")
            }
        }
    }

    /**
     * Any error while hiding the dialog is logged so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            hideProgressDialog()
        } catch (e: Exception) {
            Timber.d(e)
        }

        super.onDestroy()
    }

    /**
     * Both region error handlers clear the pending card action and show the same fixed toast,
     * whatever the error content.
     */
    @Subscribe
    fun onGetRegionsErrorServerEvent(errorResponseEvent: GetRegionsErrorEvent?) {
        Constants.cardActionEnum = AddCardEnum.NONE
        Utils.showToastMessage("No Internet Connection!", this, true)
    }

    @Subscribe
    fun onGetRegionsRegistrationErrorServerEvent(errorResponseEvent: RegionErrorInfo?) {
        Constants.cardActionEnum = AddCardEnum.NONE
        Utils.showToastMessage("No Internet Connection!", this, true)
    }

    /**
     * Registration reply: on success, it starts from the first user of the first registration and
     * scans every user of every registration. Each e-mail is stored under its region, and the
     * region of the user with the latest registeredAt is chosen; e.g. R1 at T1 and R2 at T2, with
     * T2 later, gives R2. The region list and choice are then migrated. The link flow starts
     * afterwards whatever the status, even when parsing throws.
     */
    @Subscribe
    fun onGetRegionsRegistrationSuccessServerEvent(regionRegistrationsResponseEvent: RegionRegistrationHolder) {
        try {
            if (regionRegistrationsResponseEvent.registrationBody.status == "success") {
                val regionList = ArrayList<String>()
                val mListOfRegistrations: List<Registration>? =
                    regionRegistrationsResponseEvent.registrationBody.registrations
                if (!mListOfRegistrations.isNullOrEmpty()) {
                    val firstRegistration = mListOfRegistrations[0]
                    val firstUsers = firstRegistration.users
                    if (!firstUsers.isNullOrEmpty()) {
                        // If the first registration has no users, the date stays as it was (null
                        // on a first call), the comparisons below are skipped, and the first
                        // registration's region is kept.
                        earliestRegistrationDate =
                            DateFormats().convertStringDateInToIsoFormat(firstUsers[0].registeredAt)
                    }
                    selectedRegion = firstRegistration.region
                    for (registeredUsers in mListOfRegistrations) {
                        // A registration with no region is listed as an empty string, keeping the
                        // list the same length as the registrations.
                        regionList.add(registeredUsers.region ?: "")
                        val users = registeredUsers.users
                        if (users != null) {
                            for (user in users) {
                                val userFromDast = User()
                                userFromDast.email = user.email
                                databaseHelperDashBoardInfo.insertUserInfo(
                                    userFromDast,
                                    null,
                                    registeredUsers.region
                                )
                                val lastDate = earliestRegistrationDate
                                if (lastDate != null) {
                                    val registeredDate =
                                        DateFormats().convertStringDateInToIsoFormat(user.registeredAt)
                                    // before() is strict, so a user with the same time as the
                                    // current best does not change the region.
                                    if (registeredDate != null && lastDate.before(registeredDate)) {
                                        earliestRegistrationDate = registeredDate
                                        selectedRegion = registeredUsers.region
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs only on a success status; selectedRegion may still be null when no
                // registrations came back.
                sharedPreferenceData.migrateRegions(this, regionList, selectedRegion)
            }
            startDeepLinkFlow()
        } catch (e: Exception) {
            Timber.d(e.toString())
            startDeepLinkFlow()
        }
    }

    /**
     * Regions reply: stores the region table, then sets CURRENT_REGION from the region claim of
     * the link token. When the claim is empty or reading it fails, the device locale's country,
     * mapped through CountryInfoJson and the stored regions, gives the abbreviation instead.
     * Exceptions in the outer block are only logged.
     */
    @Subscribe
    fun onGetRegionsSuccessServerEvent(getRegionsDataResponseEvent: GetRegionsDataResponseEvent) {
        try {
            databaseHelperDashBoardInfo.insertRegionTable(getRegionsDataResponseEvent.response.regions)
            val token = Utils.getDeepLinkingDataFromUri(this, "token")
            try {
                // If the claim comes back null, toString gives the text "null", which is not empty
                // and is stored as is; onOrganisationResponseEventForDeepLinking tests
                // CURRENT_REGION for that text.
                val currentRegion = JwtKeyUtils.getJwtClaim(token, "region").toString()
                if (currentRegion.isEmpty()) {
                    val countryName = CountryInfoJson().getDefaultRegionShortCode(
                        this,
                        resources.configuration.locale.country)

                    sharedPreferenceData.putString(this, "CURRENT_REGION", databaseHelperDashBoardInfo.getRegion(countryName).abbr)
                } else {
                    sharedPreferenceData.putString(this, "CURRENT_REGION", currentRegion)
                }
            } catch (e: Exception) {
                val countryName =
                    CountryInfoJson().getDefaultRegionShortCode(
                        this,
                        resources.configuration.locale.country,
                    )

                sharedPreferenceData.putString(this, "CURRENT_REGION", databaseHelperDashBoardInfo.getRegion(countryName).abbr)
            }

            // A user who reached the dashboard but has no DEFAULT_REGION key is registered for
            // regions first; everyone else goes straight to the link flow.
            if (sharedPreferenceData.getString(this,"SUCCESS_DASHBOARD").isNotEmpty() &&
                !sharedPreferenceData.containsKey("DEFAULT_REGION", applicationContext)) {

                callRegionRegisterApi()
            } else {
                startDeepLinkFlow()
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Only clears the pending card action; no screen is opened and the progress dialog stays.
     */
    @Subscribe
    fun onOrganisationErrorEventForDeepLinking(organisationErrorEventForDeepLinking: OrganisationErrorEvent?) {
        Constants.cardActionEnum = AddCardEnum.NONE
    }

    /**
     * Organisation search reply for the current link. With an organization, it saves the
     * organization's region. It then either opens the dashboard with an institute filter (path
     * /institute) or builds a card from the link's parameters (any other path). Without one, it
     * falls back by path. Either way only the first reply after a flow start, while responseCount
     * is below 2, leads anywhere.
     */
    @Subscribe
    fun onOrganisationResponseEventForDeepLinking(organisationResponseEventForDeepLinking: DeepLinkingSearchResponseEvent) {
        try {
            if (organisationResponseEventForDeepLinking.response.organization != null) {
                DataHolder.organization = null
                Timber.tag("Organization_Response").d("Organisation is not null")

                sharedPreferenceData.putString(this, "SEARCH_ORGANIZATION_REGION",
                        organisationResponseEventForDeepLinking.response.organization.region)

                // The counter also advances for a reply whose status is not success, which then
                // uses up the single allowed response.
                responseCount++
                if (responseCount < 2) {
                    if (organisationResponseEventForDeepLinking.response.status?.equals("success", ignoreCase = true) == true) {
                        // requireNonNull throws for a link with no path, and the outer catch logs
                        // it.
                        if ("/institute".equals(Objects.requireNonNull(deepLinkUri!!.path), ignoreCase = true)) {
                            val region = sharedPreferenceData.getString(
                                this,
                                "CURRENT_REGION")
                            val defaultRegion = sharedPreferenceData.getString(
                                this,
                                "DEFAULT_REGION",
                            )
                            // These two check whether the keys exist at all, separately from the
                            // string values read above.
                            val searchOrgRegion = sharedPreferenceData.containsKey(
                                "CURRENT_REGION",
                                applicationContext,
                            )
                            val defaultRegionPref = sharedPreferenceData.containsKey(
                                "DEFAULT_REGION",
                                applicationContext,
                            )

                            val organizationCountry = organisationResponseEventForDeepLinking.response.organization.country
                            val countryNameFromOrgAPI = CountryInfoJson().getDefaultRegionShortCode(
                                this, organizationCountry)
                            // The organisation's country is mapped to a region abbreviation in the
                            // same way the device locale is in onGetRegionsSuccessServerEvent.
                            val searchOrgCurrentRegion = databaseHelperDashBoardInfo.getRegion(countryNameFromOrgAPI).abbr

                            // Only a CURRENT_REGION key holding the text "null" is changed. It is
                            // removed when DEFAULT_REGION exists and equals the organisation's
                            // region ignoring case; otherwise it is set to that region. E.g.
                            // default "us", org "us" removes it; default "us", org "eu" stores
                            // "eu".
                            if (searchOrgRegion) {
                                try {
                                    if ("null" == region) {
                                        if (defaultRegionPref &&
                                            defaultRegion.equals(searchOrgCurrentRegion, ignoreCase = true)) {
                                            Timber.tag("LinkDispatcherActivity")
                                                .d("Region is null")

                                            sharedPreferenceData.remove(this, "CURRENT_REGION")
                                        } else {
                                            Timber.tag("LinkDispatcherActivity")
                                                .d("Region is not null")

                                            sharedPreferenceData.putString(
                                                this,
                                                "CURRENT_REGION",
                                                searchOrgCurrentRegion,
                                            )
                                        }
                                    }
                                } catch (e: java.lang.Exception) {
                                    Timber.d(e)
                                }
                            }
                            try {
                                Timber.tag("LinkDispatcherActivity")
                                    .d("Launching DashboardNativeActivity with organization data")
                                // The organization is placed in DataHolder before launch so the
                                // dashboard can read it.
                                DataHolder.organization = organisationResponseEventForDeepLinking.response.organization
                                intentNavigator!!.startWithInstitute(
                                    this, DashboardNativeActivity::class.java, Bundle(),
                                    IntentFactory.searchFilter(
                                        organisationResponseEventForDeepLinking.response.organization.type,
                                        mapInstituteType(
                                            organisationResponseEventForDeepLinking.response.organization.type,
                                        ),
                                        organisationResponseEventForDeepLinking.response.organization.name,
                                        organisationResponseEventForDeepLinking.response.organization.state,
                                        "",
                                        "",
                                        organisationResponseEventForDeepLinking.response.organization.zip,
                                        "", organizationCountry, Utils.getCountryShortName(this), null
                                    ),
                                    deepLinkUri, )
                            } catch (e: java.lang.Exception) {
                                Timber.d(e)
                            }
                        } else {
                            try {
                                Timber.tag("LinkDispatcherActivity")
                                    .d("Region is not null - Processing card creation")
                                val selectedOrganization = organisationResponseEventForDeepLinking.response.organization
                                // cardTemplateId comes from parseQueryParams; if it is null, !!
                                // throws and the catch only logs, so no screen opens.
                                findCardIndex(selectedOrganization, cardTemplateId!!)
                                // Writes link parameter values into the matching card's fields
                                // before the organization is handed to startWithCard.
                                putCreateCardDataIntoFields(selectedOrganization, cardTemplateId!!)
                                intentNavigator!!.startWithCard(
                                    this,
                                    DashboardNativeActivity::class.java,
                                    Bundle(),
                                    cardIndex,
                                    cardName,
                                    selectedOrganization,
                                    cardFormat,
                                    appVersion,
                                    deepLinkUri, )
                            } catch (e: java.lang.Exception) {
                                Timber.d(e)
                            }
                        }
                    }
                }
            } else {
                Timber.tag("LinkDispatcherActivity").d("Organization is null")
                try {
                    responseCount++
                    if (responseCount < 2) {
                        // With no organization, paths are compared in lower case: /institute opens
                        // the dashboard with the default filter, create-card opens the dashboard
                        // with a not-found toast, and any other path goes to the welcome screen
                        // with a card-not-found toast.
                        if (deepLinkUri?.path?.lowercase(Locale.getDefault()) == "/institute") {
                            try {
                                Timber.tag("LinkDispatcherActivity")
                                    .d("Launching Dashboard with default institute data")
                                intentNavigator!!.startWithInstitute(
                                    this, DashboardNativeActivity::class.java, Bundle(),
                                    IntentFactory.searchFilter(
                                        "1",
                                        "University",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "8",
                                        "",
                                        Utils.getCountryShortName(this),
                                        Utils.getCountryShortName(this),
                                        null, ),
                                    deepLinkUri, )
                            } catch (e: java.lang.Exception) {
                                Timber.d(e)
                            }
                        } else if (deepLinkUri?.path?.lowercase(Locale.getDefault()) == "/institution/create-card") {
                            try {
                                Timber.tag("LinkDispatcherActivity")
                                    .d("Redirecting to Dashboard - Card Creation Failed")
                                Utils.startActivityFinish(
                                    this, DashboardNativeActivity::class.java, null, true, )
                                Utils.showToastMessage(
                                    resources.getString(R.string.toast_msg_institute_search_not_found), this, true, )
                            } catch (e: java.lang.Exception) {
                                Timber.d(e)
                            }
                        } else {
                            try {
                                Timber.tag("Organization_Response")
                                    .d("Redirecting to WelcomeAddIdCard - Card Not Found")
                                Utils.showToastMessage(
                                    resources.getString(R.string.toast_msg_card_not_found), this, true, )
                                Utils.startActivityFinish(
                                    this, WelcomeAddIdCard::class.java, null, true, )
                            } catch (e: java.lang.Exception) {
                                Timber.d(e)
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Timber.d(e)
                }
            }
        } catch (e: java.lang.Exception) {
            Timber.d(e)
        }
    }

    /**
     * The work is posted to the decor view so it runs once the window can host the dialog. The
     * saved-state check is repeated inside the post because state may be saved in between, and the
     * tag lookup stops a second dialog being added.
     */
    private fun showProgressDialog() {

        if (!isFinishing && !supportFragmentManager.isStateSaved && window != null) {
            window.decorView.post {
                try {
                    val existingDialog: Fragment? = supportFragmentManager
                        .findFragmentByTag("ProgressDialogFragment")

                    if (existingDialog == null && !supportFragmentManager.isStateSaved) {
                        progressDialog = ProgressDialogFragment()
                        progressDialog!!.show(supportFragmentManager, "ProgressDialogFragment")
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Error showing progress dialog")
                }
            }
        }
    }

    /**
     * Finds the first card whose template id matches ignoring case. Each field whose key matches a
     * link parameter name, ignoring case, gets that parameter's first value; e.g. a parameter
     * first_name with values [a, b] and field key FIRST_NAME set the field to "a". Fields without
     * a match, or with no values, keep their value. The organization's card object is changed in
     * place.
     */
    private fun putCreateCardDataIntoFields(selectOrganization: Organization, cardTemplateId: String) {
        val urlData = this.urlData

        if (urlData != null && !urlData.isEmpty()) {
            val card = selectOrganization.cards
                ?.firstOrNull { cardTemplateId.equals(it.cardTemplateId, ignoreCase = true) }

            if (card == null) {
                Timber.e("No matching card found for templateId: $cardTemplateId")
                return
            }

            for (cardField in card.fields) {
                val matchedUrlKey = urlData.entries
                    .firstOrNull { it.key.equals(cardField.fieldKey, ignoreCase = true) }
                    ?.value
                if (matchedUrlKey == null || matchedUrlKey.isEmpty()) {
                    continue
                }
                cardField.fieldValue = matchedUrlKey.first()
            }


        } else {
            Timber.e("hashMapUrlData is null or empty. Skipping putCreateCardDateIntoHashMap.")
        }
    }

    /**
     * The "phone" value is fixed for every request; regionApiClient must have been created in
     * onCreate or !! throws.
     */
    private fun requestAutoRegistration(context: Context, appName: String,
                                        mAppVersion: String, mAppType: String,
                                        identifier: String, deviceId: String) {

        regionApiClient!!.fetchRegions(context, appName, mAppVersion,
            mAppType, identifier, "phone", deviceId,
            this@LinkDispatcherActivity)
    }

    /**
     * Unregistering on pause means replies arriving while the activity is in the background are
     * not handled by it.
     */
    public override fun onPause() {
        super.onPause()
        if (isEventRegistered) {
            ServiceClientProvider.getClient().unregister(this)
            isEventRegistered = false
        }
    }

    /**
     * After onCreate has registered, the flag makes the first onResume skip registering again.
     */
    override fun onResume() {
        super.onResume()
        if (!isEventRegistered) {
            ServiceClientProvider.getClient().register(this)
            isEventRegistered = true
        }
    }

    fun getSelectedOrganization(): Organization? {
        return selectedOrganization
    }

    /**
     * Companion values persist across instances of this activity in the same process, so a new
     * launch sees the previous link's values until it overwrites them.
     */
    companion object {
        private var selectedOrganization: Organization? = null

        /**
         * Written only by parseQueryParams.
         */
        private var cardTemplateId: String? = null

        /**
         * Written by startDeepLinkFlow and read by the handlers when launching screens.
         */
        private var deepLinkUri: Uri? = null

        // Collects the query parameters that follow the card template id in the deep link URL
        private fun parseQueryParams(deepLinkURL: String, context: Context): Map<String, List<String>>? {
            // The context must be an Activity because of the cast below; a failed cast, like any
            // other exception, makes the function return null.
            return try {
                val queryParams: MutableMap<String, MutableList<String>> = HashMap()
                // The ctid query parameter is used when present; otherwise the ctid claim of the
                // token parameter's JWT. checkNotNull throws when neither gives a value, which
                // ends in the null return.
                cardTemplateId =
                    if (!Utils.isNull(
                            Utils.getDeepLinkingDataFromUri(
                                context as Activity,
                                "ctid",
                            ),
                        )
                    ) {
                        Utils.getDeepLinkingDataFromUri(context, "ctid")
                    } else {
                        JwtKeyUtils.getJwtClaim(Utils.getDeepLinkingDataFromUri(context, "token"), "ctid")
                    }
                checkNotNull(cardTemplateId)
                // The URL is split using the template id as a regular expression, and only the
                // text after its first occurrence is parsed, by splitting on & and then on =, with
                // URL decoding of each key and value.
                val split: Array<String?> = deepLinkURL.split(cardTemplateId!!.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (split.size > 1) {
                    val keyValuePart: Array<String?> =
                        split[1]!!.split("&").dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    for (keyValue in keyValuePart) {
                        val entry: Array<String?> = keyValue!!.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                        val key = entry[0]?.let { URLDecoder.decode(it, "UTF-8") }
                        var value = ""
                        // A piece with no value, such as "k" or "k=", records an empty string for
                        // that key.
                        if (entry.size > 1) {
                            value = entry[1]?.let { URLDecoder.decode(it, "UTF-8") }.toString()
                        }
                        // Repeated keys collect every value in the order they appear.
                        queryParams.getOrPut(key!!) { ArrayList() }.add(value)
                    }
                }
                queryParams
            } catch (e: Exception) {
                null
            }
        }
    }
}
