/*
 * Connects the dashboard screen to its repositories. Request methods store the given context,
 * view, snackbar layout and preference store in fields, then forward their arguments to an
 * interactor, usually with the region read from the DEFAULT_REGION preference. The result handlers
 * later read those same fields, so the matching request method must run first or their !!
 * dereferences throw. Most error handlers share one rule: a listed ErrorCodeJson code plus a
 * non-empty SUCCESS_DASHBOARD preference unlinks the device, and anything else shows a mapped
 * snackbar message. Helpers also dedupe or order card lists and filter stored SSO tokens by
 * timestamp before a refresh.
 */
package com.telsanor

import analytics.AnalyticsTracker
import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import app.cardissue.CardRequestManager
import app.cardissue.CardSuccessResult
import app.cardissue.DashboardView
import app.cardissue.WorkflowStepStore
import app.notification.NotificationRepository
import app.prefs.PreferenceStore
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.AddCardFieldsFragment
import com.quarevex.CardIssuanceFragment
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.LoginCallbacks
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.utilities.ActionEnum
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.ErrorCodeJson
import com.utilities.SignInType
import com.utilities.Utils
import com.utilities.UtilsNew
import cardinfo.CardInfoErrorEvent
import cardinfo.CardInfoResponseEvent
import com.login.LoginEmailDataErrorEvent
import org.greenrobot.eventbus.Subscribe
import region.RegionsMetaDataInteractor
import timber.log.Timber
import java.util.TreeSet

class DashboardPresenter {
    /**
     * Set only by fetchCardDetail and requestLoginEmail. Several handlers dereference it with !!
     * and throw if it is still null.
     */
    private var dashboardView: DashboardView? = null
    private var dashboardActionListener: DashboardStateListener? = null
    /**
     * Snackbar target for the handlers. Each request method overwrites it, so a later handler
     * shows its message in the layout from the most recent request.
     */
    private var coordinatorLayout: CoordinatorLayout? = null
    /**
     * Written by unlinkCard from fullName and handed to EmailVerifyCodeActivity when an unlink
     * succeeds.
     */
    private var nickName: String? = null
    /**
     * Kept across calls and mutated in place, so keys written by one unlink event are still
     * present for the next one unless removed.
     */
    private val analyticsParams = HashMap<String, String>()
    /**
     * Starts as a fresh PreferenceStore. fetchCardDetail and requestLoginEmail swap in the
     * caller's store, and most DEFAULT_REGION lookups read whichever instance is current.
     */
    private var sharedPreferenceData: PreferenceStore = PreferenceStore()
    private var appContext: Context? = null
    /**
     * Holds the same object as appContext, cast when stored. Handlers use it to open fragments and
     * activities and to map error messages.
     */
    private var activity: FragmentActivity? = null
    private var card: Card? = null
    /**
     * Set by requestLoginEmail and passed to the view by onLoginEmailDataResponse.
     */
    private var email: String? = null
    private var isRefresh: Boolean = false

    /**
     * The activation inputs, together with the stored DEFAULT_REGION, go to the interactor's
     * refreshSsoToken. Nothing is returned here, and only the snackbar layout is recorded on this
     * presenter.
     */
    fun activateCard(
        context: Context?, cl: CoordinatorLayout?,
        activateCardInteractor: SsoTokenRefresher,
        lastChosenLanguage: String?, apiToken: String?, cardId: String?, cardTemplateId: String?,
        deviceCategory: String?, deviceLanguage: String?, deviceOSVersion: String?,
        deviceTimeZone: String?,
        iViews: LoginCallbacks?
    ) {
        coordinatorLayout = cl
        activateCardInteractor.refreshSsoToken(
            context, lastChosenLanguage, apiToken, cardId, cardTemplateId,
            deviceCategory, deviceLanguage, deviceOSVersion, deviceTimeZone,
            iViews, sharedPreferenceData.getString(
                context,
                "DEFAULT_REGION"
            )
        )
    }

    /**
     * Records all its inputs as presenter state, then asks the interactor to create the card in
     * its "initialize" step using the card's apiToken, cardId, cardTemplateId and instituteId. The
     * card argument must be non-null because each of those fields is read through !!. No request
     * is sent when context is null.
     */
    fun fetchCardDetail(
        context: Context?, mSharedPreferenceData: PreferenceStore,
        cardDetailInteractor: CardRequestManager,
        _fullName: String?,
        _surName: String?, deviceUniqueId: String?, card: Card?,
        deviceUUID: String?, nickName: String?, isRefresh: Boolean,
        iDashboardView: DashboardView?, cl: CoordinatorLayout?, iViews: LoginCallbacks?
    ) {
        sharedPreferenceData = mSharedPreferenceData
        this.isRefresh = isRefresh
        this.card = card
        appContext = context
        // A non-null context that is not a FragmentActivity makes this cast throw
        // ClassCastException before any request is sent.
        activity = context as FragmentActivity?
        coordinatorLayout = cl
        dashboardView = iDashboardView
        // The deskewed flag is one-shot: it is cleared here, and only this branch passes
        // "upload-photo" where the other branch passes null. Apart from that, both branches send
        // identical arguments. SessionState.getInstance() must be non-null.
        if (SessionState.getInstance()!!.isDeskewed()) {
            SessionState.getInstance()!!.setDeskewed(false)
            val currentContext = appContext
            if (currentContext != null) {
                cardDetailInteractor.createCard(
                    currentContext, _fullName,
                    _surName, deviceUniqueId, null, this.card!!.apiToken,
                    this.card!!.cardId, this.card!!.cardTemplateId, deviceUUID,
                    nickName, null, iViews, "initialize",
                    0, this.card!!.instituteId,
                    "upload-photo",
                    sharedPreferenceData.getString(context, "DEFAULT_REGION")
                )
            }
        } else {
            val currentContext = appContext
            if (currentContext != null) {
                cardDetailInteractor.createCard(
                    currentContext, _fullName,
                    _surName, deviceUniqueId, null, this.card!!.apiToken,
                    this.card!!.cardId, this.card!!.cardTemplateId, deviceUUID,
                    nickName, null, iViews, "initialize",
                    0, this.card!!.instituteId,
                    null,
                    sharedPreferenceData.getString(context, "DEFAULT_REGION")
                )
            }
        }
    }

    /**
     * Stores the email for onLoginEmailDataResponse, then asks the repository to check the user
     * with the "email" type. The fields are updated even when context is null, and in that case no
     * request is made.
     */
    fun requestLoginEmail(
        context: Context?, mSharedPreferenceData: PreferenceStore,
        loginEmailDataInteractor: LoginRepository,
        _fullName: String?,
        _surName: String?, features: String?, deviceUUID: String?, emailId: String?, _email: String?,
        cl: CoordinatorLayout?, iDashboardView: DashboardView?, iViews: LoginCallbacks?
    ) {
        sharedPreferenceData = mSharedPreferenceData
        email = _email
        appContext = context
        // As in fetchCardDetail, a non-null context that is not a FragmentActivity throws here.
        activity = context as FragmentActivity?
        coordinatorLayout = cl
        dashboardView = iDashboardView
        if (context != null) {
            loginEmailDataInteractor.checkUser(
                context, _fullName,
                _surName, features, deviceUUID, "email", emailId, iViews,
                mSharedPreferenceData.getString(context, "DEFAULT_REGION")
            )
        }
    }

    /**
     * Reads the region from whichever PreferenceStore is currently held. Before fetchCardDetail or
     * requestLoginEmail has run, that is the presenter's own default instance.
     */
    fun fetchDashboard(
        context: Context, cl: CoordinatorLayout?,
        dashboardInteractor: DashboardInteractor,
        fullName: String?, surName: String?,
        deviceUUID: String?, lastChosenLanguage: String?, authToken: String?,
        iViews: LoginCallbacks?
    ) {
        coordinatorLayout = cl
        dashboardInteractor.fetchDashboard(
            context, fullName, surName,
            deviceUUID, lastChosenLanguage, authToken, iViews,
            sharedPreferenceData.getString(context, "DEFAULT_REGION")
        )
    }

    /**
     * Unlike fetchDashboard, the region comes from the caller rather than from preferences, and
     * the request goes to the interactor's migration variant.
     */
    fun fetchDashboardWithViews(
        context: Context?, cl: CoordinatorLayout?,
        dashboardInteractor: DashboardInteractor,
        fullName: String?, surName: String?,
        deviceUUID: String?, lastChosenLanguage: String?, authToken: String?,
        iViews: LoginCallbacks, mRegion: String
    ) {
        coordinatorLayout = cl
        dashboardInteractor.fetchDashboardForMigration(
            context, fullName, surName,
            deviceUUID, lastChosenLanguage, authToken, iViews, mRegion
        )
    }

    /**
     * fullName is not sent with the request; it is kept as nickName for the verification screen
     * that onUnlinkResponse opens. The repository is asked to authenticate the user for the
     * UNLINK_CARD action.
     */
    fun unlinkCard(
        context: Context?, myDeviceInteractor: AuthRepository,
        fullName: String?, surName: String?,
        deviceUUID: String?, lastChosenLanguage: String?, authToken: String?, deviceCategory: String?,
        deviceOSVersion: String?, deviceTimeZone: String?, deviceCountry: String?,
        iViews: LoginCallbacks?, integrityToken: String
    ) {
        nickName = fullName
        myDeviceInteractor.authenticateUser(
            context, surName, deviceUUID, lastChosenLanguage, authToken,
            ActionEnum.UNLINK_CARD.actionName, deviceCategory, deviceOSVersion, deviceTimeZone, deviceCountry,
            iViews, integrityToken, sharedPreferenceData.getString(context, "DEFAULT_REGION")
        )
    }


    /**
     * Deduplicates through a TreeSet ordered by CardIdComparator. Cards whose cardId differs only
     * in letter case count as one, and the first one added is kept. The result is sorted by cardId
     * ignoring case, not in input order. Example: ids b, A, a give A then b, because a compares
     * equal to A and is rejected.
     */
    fun sortCardsUnique(mCardArrayList: ArrayList<Card>): ArrayList<Card> {
        val set: Set<Card> = TreeSet(Comparator<Card> { o1, o2 -> CardIdComparator(o1, o2) })
        (set as TreeSet<Card>).addAll(mCardArrayList)
        return ArrayList(set)
    }

    /**
     * Orders the cards by their dashboard position.
     */
    fun sortCardsByPosition(mCardArrayList: ArrayList<Card>): ArrayList<Card> {
        // sortedBy is stable, so cards with equal positions keep their input order. The input list
        // is left unchanged and a new list is returned.
        return ArrayList(mCardArrayList.sortedBy { it.position })
    }

    /**
     * One-shot setup: while FIRST_TIME_FUNCTION reads false, the current timestamp is written to
     * TIME_STAMP_UPDATED and the flag is set, so later calls write nothing. The parameter store is
     * used here, not the presenter's field.
     */
    fun saveFirstTimeFlag(context: Context?, sharedPreferenceData: PreferenceStore) {
        val isFirstTime = sharedPreferenceData.getBoolean(context, "FIRST_TIME_FUNCTION")
        if (!isFirstTime) {
            val mDateFormat = DateFormats()
            sharedPreferenceData.putString(
                context,
                "TIME_STAMP_UPDATED",
                mDateFormat.currentTimestamp()
            )
            sharedPreferenceData.putBoolean(context, "FIRST_TIME_FUNCTION", true)
        }
    }



    /**
     * The region is read with the application context from Id123Application rather than a passed
     * context, so this call needs no Activity.
     */
    fun registerNotification(
        cl: CoordinatorLayout?, notificationDataInteractor: NotificationRepository,
        deviceToken: String?, deviceId: String?, deviceOsName: String?, appVersion: String?,
        authToken: String?, language: String?, iViews: LoginCallbacks?
    ) {
        coordinatorLayout = cl
        notificationDataInteractor.fetchNotificationMeta(
            deviceToken, deviceId, deviceOsName, appVersion, authToken, language, iViews,
            sharedPreferenceData.getString(
                Id123Application.getInstance().applicationContext,
                "DEFAULT_REGION"
            )
        )
    }

    /**
     * Both error and response handlers for card info toggle loading on and then off. dashboardView
     * must already be set by fetchCardDetail or requestLoginEmail.
     */
    fun onCardInfoError(cardInfoErrorEvent: CardInfoErrorEvent) {
        dashboardView!!.setLoading(true)
        dashboardView!!.setLoading(false)
        ErrorCodeJson.getErrorsCodeList()
    }

    /**
     * Needs dashboardActionListener to be non-null; the !! throws otherwise.
     */
    fun onCardInfoErrorWithListener(cardInfoErrorEvent: CardInfoErrorEvent) {
        dashboardActionListener!!.setRefreshing(true)
        dashboardActionListener!!.setRefreshing(false)
        ErrorCodeJson.getErrorsCodeList()
    }

    fun onCardInfoResponse(cardInfoResponseEvent: CardInfoResponseEvent) {
        dashboardView!!.setLoading(true)
        dashboardView!!.setLoading(false)
    }

    fun onCardInfoResponseWithListener(cardInfoResponseEvent: CardInfoResponseEvent) {
        dashboardActionListener!!.setRefreshing(true)
        dashboardActionListener!!.setRefreshing(false)
    }


    /**
     * EventBus delivers CardSuccessResult events here. Action follows only when the status equals
     * "success" ignoring case and workflowSteps is non-null and non-empty; other events are
     * ignored.
     */
    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardSuccessResult) {
        if (issueCardResponseEvent.issueCardResponse.status.equals("success", ignoreCase = true))
        {
            if (issueCardResponseEvent.issueCardResponse.workflowSteps != null && !issueCardResponseEvent.issueCardResponse.workflowSteps!!.isEmpty())
            {
                // The store is cleared before saving, so steps from an earlier issuance never mix
                // with this response's steps.
                val workflowSteps = WorkflowStepStore
                workflowSteps.clearSteps()
                workflowSteps.saveSteps(issueCardResponseEvent.issueCardResponse.workflowSteps!!)
                // Picks the next screen: any step equal to "check-card-exists" ignoring case
                // selects CardIssuanceFragment, otherwise AddCardFieldsFragment is used. Example:
                // steps upload-photo and Check-Card-Exists select CardIssuanceFragment.
                var isCheckCardExists = false
                for (step in issueCardResponseEvent.issueCardResponse.workflowSteps!!) {
                    if (step.equals("check-card-exists", ignoreCase = true)) {
                        isCheckCardExists = true
                        break
                    }
                }
                val fragment=  if (isCheckCardExists) CardIssuanceFragment() else AddCardFieldsFragment()
                if (isCheckCardExists) {
                    CardIssuanceFragment.fragmentTag()
                } else {
                    AddCardFieldsFragment
                }
                // Uses the activity stored by an earlier fetchCardDetail or requestLoginEmail call
                // and passes the issued card with its apiToken and cardName.
                Utils.setIssueCardResponseFragment(
                    fragment,
                    activity,
                    DashboardNativeActivity::class.java.getName(),
                    Bundle(),
                    0,
                    null,
                    null,
                    issueCardResponseEvent.issueCardResponse.card,
                    issueCardResponseEvent.issueCardResponse.card.apiToken,
                    false,
                    issueCardResponseEvent.issueCardResponse.card.cardName,
                    false,
                    true,
                    "",
                    ""
                )
            }
        }
    }

    /**
     * Implements Function2 so the comparator lambda in sortCardsUnique can call it directly. It
     * returns the case-insensitive comparison of the two cardIds, and zero makes the TreeSet treat
     * the cards as duplicates.
     */
    private object CardIdComparator :
        Function2<Card, Card, Int> {
        fun compareCardIds(card: Card, card2: Card): Int {
            return card.cardId.compareTo(card2.cardId, ignoreCase = true)
        }

        override operator fun invoke(card: Card, card2: Card): Int {
            return compareCardIds(card, card2)
        }
    }

    /**
     * Saves the returned authToken under AUTH_TOKEN. Then, when a view is attached, it hides
     * loading and hands the view the email stored by requestLoginEmail. Any exception is logged
     * and swallowed; a null email fails at the !! and skips onCardIdReceived.
     */
    fun onLoginEmailDataResponse(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        try {
            sharedPreferenceData.putString(
                appContext,
                "AUTH_TOKEN",
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken
            )
            if (dashboardView != null) {
                dashboardView!!.setLoading(true)
            }
            if (dashboardView != null) {
                dashboardView!!.setLoading(false)
            }
            if (dashboardView != null) {
                dashboardView!!.onCardIdReceived(email!!)
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * When the error code is a known one and SUCCESS_DASHBOARD holds any text, the device is
     * unlinked with no snackbar. Otherwise the mapped message is shown. Exceptions are logged and
     * swallowed.
     */
    fun onLoginEmailDataError(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        try {
            // A null dashboardView throws here and the catch ends the method, so neither unlink
            // nor snackbar happens.
            dashboardView!!.setLoading(true)
            dashboardView!!.setLoading(false)
            if (ErrorCodeJson.getErrorsCodeList()
                    .contains(loginEmailDataErrorEvent.errorCode)
            ) {
                val isCardData: Int = sharedPreferenceData.getString(
                    appContext, "SUCCESS_DASHBOARD"
                ).length
                if (isCardData > 0) {
                    Utils.unLinkDeviceFromOtherDevice(
                        activity,
                        sharedPreferenceData,
                        loginEmailDataErrorEvent.errorCode,
                        loginEmailDataErrorEvent.errorMessage, coordinatorLayout
                    )
                    return
                }
                val errorMessage: String = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    loginEmailDataErrorEvent.errorCode,
                    loginEmailDataErrorEvent.errorMessage
                )
                Utils.showSnackBar(coordinatorLayout, errorMessage, true)
                return
            }
            // Codes not in the known list reach this point and always get a snackbar.
            val errorMessage: String = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                activity,
                loginEmailDataErrorEvent.errorCode,
                loginEmailDataErrorEvent.errorMessage
            )
            Utils.showSnackBar(coordinatorLayout, errorMessage, true)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Runs the unlink success path only when status equals "success" ignoring case; any other
     * status just hides loading. A null status throws, since this method catches nothing.
     */
    fun onUnlinkResponse(unLinkResponseEvent: UnlinkResult) {
        dashboardView!!.setLoading(true)
        dashboardView!!.setLoading(false)
        if (unLinkResponseEvent.unlinkData
                .status!!.equals(
                "success", ignoreCase = true
            )
        ) {
            // analyticsParams is shared across calls, so a "cause" left over from an earlier
            // onUnlinkError is removed before this event is sent.
            analyticsParams.remove("cause")
            analyticsParams["status"] = "attempt"
            // The bundle carries the OTP time stamp formatted by formatToUtcPlus4Iso8601 and the
            // NOTA sign-in type for the verification screen.
            val mDateFormat = DateFormats()
            val bundle = Bundle()
            bundle.putString("OTP_TIME_STAMP", mDateFormat.formatToUtcPlus4Iso8601())
            bundle.putString("SIGN_IN_TYPE", SignInType.NOTA.type)
            // Track event
            AnalyticsTracker.trackEvent(AnalyticsTracker.UNLINK_EVENT, analyticsParams)
            // Opens EmailVerifyCodeActivity with the nickName stored by unlinkCard. If unlinkCard
            // never ran, that value is null.
            Utils.startActivityResult(
                activity,
                EmailVerifyCodeActivity::class.java, bundle, "CLASS_TAG",
                nickName, 37, true
            )
        }
    }

    /**
     * Applies the same known-code rule as onLoginEmailDataError but never returns early. The
     * failure analytics event is therefore sent on every path, after the unlink or snackbar.
     */
    fun onUnlinkError(unlinkErrorEvent: UnlinkErrorEvent) {
        dashboardView!!.setLoading(true)
        dashboardView!!.setLoading(false)
        if (ErrorCodeJson.getErrorsCodeList().contains(
                unlinkErrorEvent.errorCode
            )
        ) {
            val isCardData: Int = sharedPreferenceData.getString(
                appContext, "SUCCESS_DASHBOARD"
            ).length
            if (isCardData > 0) {
                Utils.unLinkDeviceFromOtherDevice(
                    activity,
                    sharedPreferenceData,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage, coordinatorLayout
                )
            } else {
                val errorMessage: String = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    activity,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                )
                Utils.showSnackBar(coordinatorLayout, errorMessage, true)
            }
        } else {
            val errorMessage: String = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                activity,
                unlinkErrorEvent.errorCode,
                unlinkErrorEvent.errorMessage
            )
            Utils.showSnackBar(coordinatorLayout, errorMessage, true)
        }

        // Create and prepare event parameters
        analyticsParams["status"] = "failure"
        // The cause is the same mapped message shown to the user. It stays in the shared map until
        // onUnlinkResponse removes it.
        analyticsParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
            activity,
            unlinkErrorEvent.errorCode,
            unlinkErrorEvent.errorMessage
        )
        // Track event
        AnalyticsTracker.trackEvent(
            AnalyticsTracker.UNLINK_EVENT,
            analyticsParams
        )
    }

    /**
     * Proceeds only when the list is non-null and non-empty and at least one token passes
     * filterValidTokens; otherwise only a log line is written. The list handed on comes from a
     * second filterValidTokens call, so it holds the tokens that pass at that moment.
     */
    fun refreshSSOTokens(
        context: Context?, cl: CoordinatorLayout?,
        refreshSSOTokenInteractor: RefreshSSOTokenInteractor,
        fullName: String?, surName: String?,
        deviceUUID: String?, lastChosenLanguage: String?, authToken: ArrayList<String>?, deviceCategory: String?,
        deviceOSVersion: String?, deviceTimeZone: String?, deviceCountry: String?, deviceBrand: String?,
        deviceLanguage: String?,
        databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo
    ) {
        if (authToken != null && !authToken.isEmpty() &&
            !filterValidTokens(authToken, databaseHelperDashBoardInfo).isEmpty()
        ) {
            // Logs the size of the raw list, with duplicates and rejected tokens included.
            Timber.tag("RefreshSSOToken").d("Token Size: %s", authToken.size)

            coordinatorLayout = cl
            refreshSSOTokenInteractor.refreshSsoToken(
                context, fullName, surName,
                deviceUUID, lastChosenLanguage, filterValidTokens(authToken, databaseHelperDashBoardInfo),
                deviceOSVersion, deviceCategory,
                deviceTimeZone, deviceCountry, deviceBrand, deviceLanguage, databaseHelperDashBoardInfo,
                sharedPreferenceData.getString(context, "DEFAULT_REGION")
            )
            return
        }
        Timber.tag("RefreshSSOToken")
            .d("RefreshSSOTokenResponse: %s", "No token available for refresh")
    }

    /**
     * Deduplicates through a HashSet, so the output order need not match the input. A token is
     * kept only when the current time in seconds is judged newer than its stored token_time_stamp;
     * the token and status columns are read only for logging. A lookup or comparison that throws
     * drops just that token. Example: t1, t1, t2 become the set t1 and t2; if the lookup for t2
     * throws, at most t1 is returned.
     */
    private fun filterValidTokens(
        authToken: ArrayList<String>,
        iViews: DatabaseHelperDashBoardInfo
    ): ArrayList<String> {
        // Remove duplicates
        val uniqueTokens: MutableSet<String> = HashSet<String>(authToken)
        val finalToken = ArrayList<String>()

        Timber.tag("RefreshSSOToken")
            .d("Starting token validation. Unique token count: %s", uniqueTokens.size)

        for (token in uniqueTokens) {
            try {
                val ssoToken = iViews.getTokenDataFromTOKEN(token, "token")
                val tokenTimeStamp =
                    iViews.getTokenDataFromTOKEN(token, "token_time_stamp")
                val tokenStatus =
                    iViews.getTokenDataFromTOKEN(token, "token_status")

                // Logs only whether a token is present, not its value.
                Timber.tag("RefreshSSOToken").d("Token present: %s", !ssoToken.isNullOrEmpty())
                Timber.tag("RefreshSSOToken")
                    .d("Token Status: %s", tokenStatus)
                Timber.tag("RefreshSSOToken")
                    .d("Token Timestamp: %s", tokenTimeStamp)

                val finalCurrentTimestamp: String = UtilsNew.currentTimeSeconds.toString()
                val isNewerTimestamp =
                    DateFormats().isCurrentTimestampNewerThanTokenTimestamp(finalCurrentTimestamp, tokenTimeStamp)

                if (isNewerTimestamp) {
                    Timber.tag("RefreshSSOToken")
                        .d("Token is valid")
                    finalToken.add(token)
                } else {
                    Timber.tag("RefreshSSOToken")
                        .d("Token expired")
                }

            } catch (e: Exception) {
                Timber.tag("RefreshSSOToken")
                    .e(e, "Error processing token")
            }
        }

        return finalToken
    }

    /**
     * Starts from the database email list, or a new empty list when that is null. It then appends
     * EMAIL_ID when non-empty and every ALTERNATE_EMAILS entry. Duplicates are kept: database e1,
     * EMAIL_ID e1 and alternate e2 give e1, e1, e2. The list, the stored region and the device id
     * are then sent to the interactor.
     */
    fun fetchRegionsMetaData(
        context: Context,
        firstName: String?,
        lastName: String?,
        deviceTimeZone: String?,
        deviceOSVersion: String?,
        deviceCountry: String?,
        iViews: LoginCallbacks?,
        regionsMetaDataInteractor: RegionsMetaDataInteractor,
        databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo,
    ) {
        val allEmailList = databaseHelperDashBoardInfo.allEmailList
        val emailList = allEmailList ?: ArrayList()
        val emailId = sharedPreferenceData.getString(context, "EMAIL_ID")
        if (emailId.isNotEmpty()) {
            emailList.add(emailId)
        }
        val alternateEmails = sharedPreferenceData.getStringList(
            context,
            "ALTERNATE_EMAILS"
        )
        if (!alternateEmails.isEmpty()) {
            emailList.addAll(alternateEmails)
        }
        val region = sharedPreferenceData.getString(context, "DEFAULT_REGION")

        regionsMetaDataInteractor.fetchRegionsMetaData(
            context, "id123", firstName, lastName, deviceTimeZone, deviceOSVersion, DeviceID().getDeviceId(context),
            region, emailList, iViews
        )
    }

    /**
     * A null item is skipped. GONE removes the header from layout so it takes no space. Exceptions
     * are logged and ignored.
     */
    fun hideHeader(
        mToolbar: Toolbar?, item: MenuItem?, b: Boolean,
        mClTopHeader: ConstraintLayout
    ) {
        try {
            item?.isVisible = false
            mClTopHeader.visibility = View.GONE
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * The listener is disabled first on every call, and a null event does nothing more. The
     * sharedPreferenceData parameter shadows the field throughout this method.
     */
    fun handleErrorResponse(
        mContext: Context, mClDashboardParent: ConstraintLayout?, mScrollview: ScrollView?,
        flag: Boolean, dashBoardErrorEvent: DashboardErrorEvent?, databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo,
        sharedPreferenceData: PreferenceStore,
        iDashboardActionListener: DashboardStateListener, mClDashboadMain: CoordinatorLayout?
    ) {
        iDashboardActionListener.setEnabled(false)
        if (dashBoardErrorEvent != null) {
            if (ErrorCodeJson.getErrorsCodeList()
                    .contains(dashBoardErrorEvent.errorCode)
            ) {
                val isCardData: Int = sharedPreferenceData.getString(
                    mContext,
                    "SUCCESS_DASHBOARD"
                ).length
                if (isCardData > 0) {
                    try {
                        // Uses mContext rather than activity and replaces a null code or message
                        // with an empty string. A failure is logged and the method still returns.
                        Utils.unLinkDeviceFromOtherDevice(
                            mContext,
                            sharedPreferenceData,
                            dashBoardErrorEvent.errorCode ?: "",
                            dashBoardErrorEvent.errorMessage ?: "", coordinatorLayout
                        )
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                    return
                }
                // Without stored dashboard data, a known code shows its message on the
                // coordinatorLayout field, not on mClDashboadMain. It then calls
                // UtilsNew.callDashboard with true.
                val errorMessage: String = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    mContext,
                    dashBoardErrorEvent.errorCode,
                    dashBoardErrorEvent.errorMessage
                )
                Utils.showSnackBar(coordinatorLayout, errorMessage, true)
                UtilsNew.callDashboard(sharedPreferenceData, mContext, true)
                return
            }
            if (Utils.isNetworkAvailable(mContext) &&
                databaseHelperDashBoardInfo.getCardJsonInfoData(
                    sharedPreferenceData.getString(
                        mContext,
                        "DEFAULT_REGION"
                    )
                ) != null
            ) {
                databaseHelperDashBoardInfo.getCardJsonInfoData(
                    sharedPreferenceData.getString(
                        mContext,
                        "DEFAULT_REGION"
                    )
                ).length()
            }
            try {

                // Codes outside the known list end here. The message goes to mClDashboadMain, and
                // any exception in this block is ignored without logging.
                val errorMessage: String = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                    mContext,
                    dashBoardErrorEvent.errorCode,
                    dashBoardErrorEvent.errorMessage
                )
                Utils.showSnackBar(mClDashboadMain, errorMessage, true)
                if (errorMessage.equals("No Internet Connection!", ignoreCase = true) &&
                    databaseHelperDashBoardInfo.getCardInfoData(
                        sharedPreferenceData.getString(
                            mContext,
                            "DEFAULT_REGION"
                        )
                    ) != null
                ) {
                    databaseHelperDashBoardInfo.getCardInfoData(
                        sharedPreferenceData.getString(
                            mContext,
                            "DEFAULT_REGION"
                        )
                    ).isEmpty()
                }
            } catch (ignored: Exception) {
            }
        }

    }


}
