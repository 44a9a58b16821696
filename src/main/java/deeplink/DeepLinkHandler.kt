/*
 * Turns an incoming Android deep-link Intent into an Activity launch, a background network
 * request, a dialog or toast, or nothing. handleIntent checks the scheme and sets the global
 * Constants.cardActionEnum, routeByHost picks a handler by host, and each handler returns an
 * Intent or null after writing shared state. That shared state lives in PreferenceStore keys
 * (SUCCESS_DASHBOARD as the logged-in flag, CURRENT_REGION), the SessionState singleton and the
 * dashboard database. Handlers that return null may still start work on Dispatchers.IO or post to
 * the main looper, and results from those calls reach the caller through the LoginCallbacks passed
 * in.
 */
package deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.auth0.android.jwt.JWT
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity
import com.dorbedex.dorbedex.SessionState
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.login.LoginCallbacks
import com.login.LoginRepository
import com.login.SsoProvider
import com.utilities.AddCardEnum
import com.utilities.Constants
import com.utilities.DeviceID
import com.utilities.JWTPayloadEnum
import com.utilities.Utils
import com.utilities.UtilsNew
import intents.IntentFactory
import app.keyexchange.JwtKeyUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import organisation.search.OrganisationInteractor
import app.prefs.PreferenceStore
import app.resources.StringIds
import timber.log.Timber
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

/**
 * The context must be an Activity, because the activity field casts it when the object is
 * constructed and a plain Context throws ClassCastException there.
 */
class DeepLinkHandler(
    private val context: Context,
    private var deviceId: String, private val mIntents: IntentFactory,
    iViews: LoginCallbacks) {

    /**
     * Used where an Activity is required: the mismatch dialog's launches and navigateAfterDelay.
     */
    private val activity = context as Activity
    private val preferencesManager = PreferenceStore()
    private val databaseHelper = DatabaseHelperDashBoardInfo.getInstance(context.applicationContext)
    private val searchFactory = OrganisationInteractor()
    private val mIntentsViewModel = LoginRepository()
    private val views: LoginCallbacks = iViews
    /**
     * Set by the create-card expiry branch before navigation is posted, and read about a second
     * later by showPendingMessage, so the toast shows the text chosen at that time.
     */
    private var expiredMessage = ""
    private var queryList: ArrayList<String?> = ArrayList()

    /**
     * Main entry point for handling deep link intents.
     * Processes the URI scheme and routes to appropriate handlers.
     */
    fun handleIntent(intent: Intent) {
        try {
            val uri = intent.data
            if (uri == null) {
                Timber.d("No URI found in intent")
                return
            }

            val scheme = uri.scheme!!.lowercase(Locale.getDefault())
            // Set to INSTALL_CARD before routing. Every handler except handleSearchIntent resets
            // it to NONE, so it stays INSTALL_CARD only for search123 links or when routeByHost
            // returns early on a null host or path.
            Constants.cardActionEnum = AddCardEnum.INSTALL_CARD
            val targetIntent = when {
                scheme == "id123" -> {
                    // Only sets the watermark flag to true and never clears it here.
                    // handleSsoIntent later reads this flag when it decides whether the region
                    // changed.
                    val isWatermarked = preferencesManager.getString(context, "KEY_IS_LOCKED").equals("IS_LOCKED", true)
                    if(isWatermarked)
                        SessionState.getInstance()!!.setWatermarked(true)
                    routeByHost(uri)
                }

                else -> null
            }
            // A null result means the handler has already shown UI, started background work, or
            // had nothing to do.
            targetIntent?.let { context.startActivity(it) }
        } catch (e: Exception) {
            Constants.cardActionEnum = AddCardEnum.NONE
            Timber.d(e)
        }
    }

    /**
     * Routes the URI to appropriate handler based on host and path.
     */
    private fun routeByHost(uri: Uri?): Intent? {
        uri ?: return null
        val host = uri.host
        val path = uri.path
        if (host == null || path == null) return null
        // Hosts are matched case-insensitively. An unknown host resets the card action and gives
        // null.
        return when (host.lowercase(Locale.getDefault())) {
            "dashboard123", "card123" -> getDashboardIntent(uri)
            "search123" -> handleSearchIntent(uri)
            "otp123" -> handleOtpIntent(uri)
            "profile123" -> handleProfileIntent(uri)
            "sso" -> handleSsoIntent(uri)
            else -> {
                Constants.cardActionEnum = AddCardEnum.NONE
                null
            }
        }
    }

    /**
     * Handles SSO deep links with email verification.
     */
    private fun handleSsoIntent(uri: Uri): Intent? {
        Constants.cardActionEnum = AddCardEnum.NONE
        Timber.tag("SSO").d("DeepLink URI: $uri")
        // The value stored with setSelectedRegion (handleSearchIntent puts a lowercased UID from a
        // token there) is treated as the expected email. When it is null or empty, the email check
        // below is skipped.
        val expectedEmail = SessionState.getInstance()?.getSelectedRegion()
        Timber.tag("SSO").d("Expected Email: $expectedEmail")
        val token = UtilsNew.getDeepLinkingDataFromUri(context, JWTPayloadEnum.TOKEN.payload)
        // Without a token there is nothing to verify or register, so no Activity is started.
        if (token.isEmpty()) return null
        val jwtData = UtilsNew.getJwtData(token, JWTPayloadEnum.INSTITUTE_ID.payload).orEmpty()
        val actualEmail = UtilsNew.getJwtData(token, JWTPayloadEnum.EMAIL.payload).orEmpty()
        val jwtRegion = UtilsNew.getJwtData(token, JWTPayloadEnum.REGION.payload).orEmpty()
        Timber.tag("SSO").d("JWT Data - IID: $jwtData, Email: $actualEmail, Region: $jwtRegion")
        // Everywhere in this class, a non-empty SUCCESS_DASHBOARD preference means a completed
        // login.
        val isFirstLogin = preferencesManager.getString(context, "SUCCESS_DASHBOARD").isEmpty()
        val isAlreadyLoggedIn = !isFirstLogin
        if (!expectedEmail.isNullOrEmpty() && expectedEmail.lowercase() != actualEmail.lowercase()) {
            showEmailMismatch(
                expectedEmail = expectedEmail.lowercase(),
                actualEmail = actualEmail.lowercase(),
                alreadyLoggedIn = isAlreadyLoggedIn
            )
            return null
        }
        Timber.tag("SSO").d("Email match - Expected: $expectedEmail, Actual: $actualEmail")
        // Runs outside the try below, so a token the JWT parser rejects throws out of this method
        // and reaches handleIntent's catch. It also writes CURRENT_REGION, which
        // autoRegisterForSso reads later.
        storeSsoDetails(jwtData, token, actualEmail, jwtRegion)
        val session = SessionState.getInstance()
        // A region counts as changed only for a watermarked session whose stored login region
        // abbreviations do not include the token's region.
        val isRegionChanged = session != null && session.isWatermarked() &&
                !databaseHelper.getAllLoginRegionAbbr().contains(jwtRegion)
        return try {
            // A logged-in user with an unchanged region goes straight to the dashboard. Otherwise
            // registration starts in the background and null is returned, so handleIntent launches
            // nothing and the LoginCallbacks drive what happens next.
            if (isAlreadyLoggedIn && !isRegionChanged) {
                Timber.tag("INTENT_MAPPER").d("SSO: Already logged in")
                mIntents.verifyCodeActivityIntent(
                    context,
                    uri,
                    DashboardNativeActivity::class.java
                )
            } else {
                Timber.tag("INTENT_MAPPER").d("SSO Trigger: ${if (isAlreadyLoggedIn) "Region change" else "Not logged in"}")
                autoRegisterForSso(
                    context = context,
                    model = Build.MODEL,
                    appName = context.getString(StringIds.appName),
                    manufacturer = Build.MANUFACTURER,
                    token = token,
                    source = "sso",
                    channelName = context.getString(StringIds.appName),
                    clientId = "id123",
                    versionName = Utils.getVersionCodeName(context, false),
                    institutionId = jwtData,
                    deviceId = DeviceID().getDeviceId(context)
                )
                // This save runs right after the coroutine is launched, so it can finish before
                // the registration request completes.
                preferencesManager.putString(
                    context,
                    "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL",
                    token
                )
                null
            }
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    /**
     * Shows email mismatch dialog for SSO flow.
     */
    private fun showEmailMismatch(
        expectedEmail: String,
        actualEmail: String,
        alreadyLoggedIn: Boolean
    ) {
        Timber.tag("SSO").d("Email mismatch - Expected: $expectedEmail, Actual: $actualEmail")
        Timber.tag("INTENT_MAPPER").d("SSO: Already logged in")
        
        // The first callback reopens the link stored with setThemeName. The second clears three
        // session values and sends the user to the dashboard when logged in, or to the welcome
        // screen otherwise.
        UtilsNew.showIncorrectEmailDialog(
            context,
            actualEmail,
            expectedEmail,
            "",
            databaseHelper,
            {
                Timber.tag("SSO").d("SSO Retry clicked")
                val url = SessionState.getInstance()?.getThemeName() ?: ""
                Utils.callBrowserOrAppByLink(context, url)
            },
            {
                SessionState.getInstance()?.setThemeName("")
                SessionState.getInstance()?.setLanguageCode("")
                SessionState.getInstance()?.setSelectedRegion("")
                
                if (alreadyLoggedIn) {
                    UtilsNew.launchActivity(
                        activity,
                        DashboardNativeActivity::class.java
                    )
                } else {
                    UtilsNew.launchActivity(
                        activity,
                        WelcomeAddIdCard::class.java
                    )
                }
            }
        )
    }

    /**
     * Maps a numeric type code to a label, ignoring case. For example, "3" gives "business", while
     * "4" or any other value gives null, which is passed on as the filter label.
     */
    private fun getInstitutionType(type: String): String? = when {
        type.equals("1", true) -> "university"
        type.equals("2", true) -> "high school"
        type.equals("3", true) -> "business"
        type.equals("5", true) -> "membership"
        else -> null
    }

    private fun getDashboardIntent(uri: Uri): Intent {
        Constants.cardActionEnum = AddCardEnum.NONE
        // A logged-in user opens the dashboard. Otherwise a toast is shown and the same link is
        // carried to the welcome screen.
        val dashboard = preferencesManager.getString(context, "SUCCESS_DASHBOARD")
        return if (dashboard.isNotEmpty()) {
            mIntents.verifyCodeActivityIntent(context, uri, DashboardNativeActivity::class.java)
        } else {
            val message = context.resources.getString(StringIds.mustHaveLoggedIn)
            showToast(message, true)
            mIntents.verifyCodeActivityIntent(context, uri, WelcomeAddIdCard::class.java)
        }
    }

    private fun handleSearchIntent(uri: Uri): Intent? {
        val token = Utils.getDeepLinkingDataFromUri(context, "token")
        val iid = Utils.getDeepLinkingDataFromUri(context, "iid")
        val ctid = Utils.getDeepLinkingDataFromUri(context, "ctid")
        // The region claim is read from the raw token before the token is checked for null or
        // empty.
        val region = JwtKeyUtils.getJwtClaim(token, "region")
        if(!token.isNullOrEmpty()) {
            val customerRef = UtilsNew.getUIDFromJwt(token).orEmpty()
            val accesscode = UtilsNew.getDeepLinkingDataFromUri(context, JWTPayloadEnum.ACCESS_CODE.payload)
            // The UID and access code stored here are what handleSsoIntent and showEmailMismatch
            // later read as the expected email and clear.
            SessionState.getInstance()?.setSelectedRegion(customerRef.lowercase())
            SessionState.getInstance()?.setLanguageCode(accesscode)
            Timber.tag("URI_INTENT").d("CustomerRef: $customerRef")
        }
        Timber.tag("URI_INTENT").d("IID: $iid")
        Timber.tag("URI_INTENT").d("CTID: $ctid")
        Timber.tag("URI_INTENT").d("Region: $region")
        // CURRENT_REGION is only overwritten with a non-empty claim, so a token without a region
        // keeps the earlier value.
        if(!region.isNullOrEmpty()) {
            preferencesManager.putString(context, "CURRENT_REGION", region)
        }
        when {
            "/institute".equals(uri.path, true) -> {
                postOrganisationResult(
                    context = context, clientId = "id123",
                    versionName = Utils.getVersionCodeName(context, false),
                    appName = context.resources.getString(StringIds.appName),
                    token = token, deviceId = DeviceID().getDeviceId(context),
                    instituteId = iid, ctid = ctid, region = region
                )
            }

            "/institution/create-card".equals(uri.path, true) -> {
                try {
                    // Fills SessionState's mapping from the parameters after iid. A failure here
                    // is logged and does not stop the card flow.
                    parseInstituteQuery(uri)
                } catch (e: Exception) {
                    Timber.d(e)
                }
                // For an expired token, the message is chosen and navigation is posted instead of
                // contacting the server.
                if (!Utils.isNull(token) && JwtKeyUtils.isJwtExpired(token)) {
                    try {
                        // The message depends on whether constructing the JWT throws: if it
                        // parses, the expired-link text is used, and if it throws, the
                        // invalid-link text is used.
                        JWT(token).isExpired(10)
                        expiredMessage = context.getString(StringIds.invitationExpiredLink)
                    } catch (e: Exception) {
                        Timber.d(e)
                        expiredMessage = context.getString(StringIds.invitationInvalidLink)
                    }
                    val nextActivity = if(preferencesManager.getString(context,"SUCCESS_DASHBOARD").isNotEmpty()){
                        DashboardNativeActivity::class.java
                    } else {
                        WelcomeAddIdCard::class.java
                    }
                    // Posted to the main looper, so navigation runs after this dispatch finishes.
                    // The null return keeps handleIntent from starting a second Activity.
                    Handler(Looper.getMainLooper()).post { navigateAfterDelay(nextActivity)}
                    return null
                } else {
                    // Both branches post the same lookup, using the deviceId given to the
                    // constructor rather than the freshly read device ID that the /institute path
                    // uses.
                    if((preferencesManager.getString(context,"SUCCESS_DASHBOARD").isEmpty())) {
                        postOrganisationResult(
                            context = context, clientId = "id123",
                            versionName = Utils.getVersionCodeName(context, false),
                            appName = context.resources.getString(StringIds.appName),
                            token = token, deviceId = deviceId,
                            instituteId = iid, ctid = ctid, region = region
                        )
                    }else{
                        postOrganisationResult(
                            context = context, clientId = "id123",
                            versionName = Utils.getVersionCodeName(context, false),
                            appName = context.resources.getString(StringIds.appName),
                            token = token, deviceId = deviceId,
                            instituteId = iid, ctid = ctid, region = region
                        )
                    }
                }
            }

            "/institutes".equals(uri.path, true) -> {
                val type = Utils.getDeepLinkingDataFromUri(context, "type")
                // A search Intent is built only when a type is given. Without one, the method
                // reaches the final null and nothing is launched.
                if (type.isNotEmpty()) {
                    return mIntents.searchIntent(
                        context, DashboardNativeActivity::class.java, Bundle(),
                        IntentFactory.searchFilter(
                            type,
                            getInstitutionType(type),
                            Utils.getDeepLinkingDataFromUri(context, "search-name"),
                            "", "", "",
                            Utils.getDeepLinkingDataFromUri(context, "zip"),
                            Utils.getDeepLinkingDataFromUri(context, "radius"),
                            Utils.getCountryShortName(context),
                            Utils.getCountryShortName(context),
                            null
                        ), uri
                    )
                }
            }

        }
        return null
    }

    /** ------------------- OTP & Profile ------------------- */

    /**
     * Handles OTP verification deep links for various actions.
     */
    private fun handleOtpIntent(uri: Uri): Intent? {
        Constants.cardActionEnum = AddCardEnum.NONE
        val action = uri.getQueryParameter("action")
        val type = uri.getQueryParameter("identifiertype")
        val dashboard = preferencesManager.getString(context, "SUCCESS_DASHBOARD")
        when {
            "restore".equals(action, true) || "register".equals(action, true) -> {
                if (dashboard.isNotEmpty()) {
                    if (preferencesManager.containsKey("CURRENT_REGION", context) &&
                        preferencesManager.getString(context, "CURRENT_REGION").isNotEmpty()) {
                        if ("email".equals(type, true)) {
                            return mIntents.verifyCodeActivityIntent(context, uri, EmailVerifyCodeActivity::class.java)
                        }
                        val message = context.resources.getString(StringIds.alreadyLoggedIn)
                        showToast(message, false)
                    } else {
                        val message = context.resources.getString(StringIds.alreadyLoggedIn)
                        showToast(message, false)
                    }
                } else {
                    when {
                        "email".equals(type, true) -> {
                            return mIntents.verifyCodeActivityIntent(context, uri, EmailVerifyCodeActivity::class.java)
                        }
                        "phone".equals(type, true) -> {
                            return mIntents.verifyCodeActivityIntent(
                                context, uri,
                                PhoneVerifyCodeActivity::class.java
                            )
                        }
                    }
                }
            }

            "add-credential".equals(action, true) || "unlink-credential".equals(action, true) -> {
                // Credential add and unlink need a login and go to phone verification. Without a
                // login, a toast is shown and the link goes to the welcome screen.
                return if (dashboard.isNotEmpty()) {
                    mIntents.verifyCodeActivityIntent(context, uri, PhoneVerifyCodeActivity::class.java)
                } else {
                    val message = context.resources.getString(StringIds.accessToPerformAction)
                    showToast(message, true)
                    mIntents.verifyCodeActivityIntent(context, uri, WelcomeAddIdCard::class.java)
                }
            }

            "unlink-device".equals(action, true) || "unlink-card".equals(action, true) -> {
                return if (dashboard.isNotEmpty()) {
                    mIntents.verifyCodeActivityIntent(context, uri, EmailVerifyCodeActivity::class.java)
                } else {
                    val message = context.resources.getString(StringIds.accessToPerformAction)
                    showToast(message, true)
                    mIntents.verifyCodeActivityIntent(context, uri, WelcomeAddIdCard::class.java)
                }
            }

            "update-credential".equals(action, true) -> {
                return if (dashboard.isNotEmpty()) {
                    // The OTP is saved before the dashboard Intent is returned, so the dashboard
                    // can find it in preferences when it starts.
                    handleOldNewEmailOtp()
                    mIntents.verifyCodeActivityIntent(context, uri, DashboardNativeActivity::class.java)
                } else {
                    val message = context.resources.getString(StringIds.accessToPerformAction)
                    showToast(message, true)
                    mIntents.verifyCodeActivityIntent(context, uri, WelcomeAddIdCard::class.java)
                }
            }
        }
        return null
    }

    private fun handleProfileIntent(uri: Uri): Intent {
        Constants.cardActionEnum = AddCardEnum.NONE
        // Uses isBlank, so a whitespace-only SUCCESS_DASHBOARD counts as not logged in here, while
        // the other handlers use isEmpty and would treat it as logged in.
        val targetActivity =if(preferencesManager.getString(context, "SUCCESS_DASHBOARD").isBlank()) {
            val message = context.resources.getString(StringIds.accessToPerformAction)
            showToast(message, true)
            WelcomeAddIdCard::class.java
        } else {
            DashboardNativeActivity::class.java
        }
        return  mIntents.verifyCodeActivityIntent(context, uri, targetActivity)

    }


    /** ------------------- Helper Functions ------------------- */

    private fun handleOldNewEmailOtp(){
        // The same otp parameter is stored under the old-email key, the new-email key, or both,
        // depending on which email parameters the link has.
        try {
            if (Utils.getDeepLinkingDataFromUri(context, "old-email") != null) {
                preferencesManager.putString(
                    context,
                    "OLD_EMAIL_ID_OTP",
                    Utils.getDeepLinkingDataFromUri(context, "otp")
                )
            }
            if (Utils.getDeepLinkingDataFromUri(context, "new-email") != null) {
                preferencesManager.putString(
                    context,
                    "NEW_EMAIL_ID_OTP",
                    Utils.getDeepLinkingDataFromUri(context, "otp")
                )
            }
        } catch (exception: Exception) {
            Timber.d(exception)
        }
    }

    /**auto-registration**/
    private fun autoRegisterForSso(
        context: Context, model: String?, appName: String, manufacturer: String?, token: String,
        source: String, channelName: String, clientId: String, versionName: String?,
        institutionId: String?, deviceId: String?
    ) {
        // Fire-and-forget: the scope is not tied to any lifecycle, and the result only reaches the
        // UI through the views callbacks. CURRENT_REGION is read inside the coroutine, after
        // storeSsoDetails has already written the token's region.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val region = preferencesManager.getString(context, "CURRENT_REGION")
                mIntentsViewModel.autoRegisterEmail(
                    context, model, appName, manufacturer, token, source, channelName, clientId, versionName,
                    deviceId, institutionId, views, region
                )
            } catch (e: Exception) {
                Timber.tag("URI_INTENT").e(e, "Error during autoRegistrationForSSO")
            }
        }
    }

    private fun parseInstituteQuery(uri: Uri){
        val query = uri.encodedQuery
        if (query.isNullOrEmpty()) {
            Timber.d("Deep link query is null or empty")
            return
        }

        val deepLinkQuery = Utils.getDeepLinkingDataFromUri(context,"iid")
        // The institute parameters follow the iid parameter in the query
        val queryParts = query.split("&")
        // Only the parameters after the first iid parameter are institute data. For example,
        // "a=1&iid=7&name=X&city=Y" gives "name=X&city=Y", and a query without iid gives "" and
        // returns early.
        val iidIndex = queryParts.indexOfFirst { it.substringBefore("=") == "iid" }
        val instituteParams = if (iidIndex < 0) "" else queryParts.drop(iidIndex + 1).joinToString("&")
        if(instituteParams.isEmpty()){
            Timber.d("Deep link format is invalid. No parameters found after iid.")
            return
        }
        val params2 = instituteParams.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val queryMap = HashMap<String, String>()
        for(param in params2){
            // The limit of 2 keeps any "=" inside a value. For example, "k=a=b" gives key "k" and
            // value "a=b".
            val queryParam = param.split("=".toRegex(), 2).toTypedArray()
            if(queryParam.size==2){
                try{
                    val key=queryParam[0]
                    // Decodes percent escapes and turns "+" into a space. For example,
                    // "New+York%2C" becomes "New York,". A later duplicate key overwrites an
                    // earlier one.
                    val value = URLDecoder.decode(queryParam[1],"utf-8")
                    queryMap[key]=value
                }catch (e: UnsupportedEncodingException){
                    Timber.d(e, "Failed to decode value for key: %s", queryParam[0])
                }
            }
            else if (queryParam.size == 1) {
                // A bare key with no "=" is kept with an empty value.
                queryMap[queryParam[0]] = ""
            } else {
                Timber.d("Skipping malformed query parameter: %s", param)
            }
        }
        // Throws if the SessionState instance is null. The caller catches and logs that exception.
        SessionState.getInstance()!!.setMapping(HashMap<Any?, Any?>(queryMap))
    }

    private fun postOrganisationResult(context: Context, clientId: String,
                                       versionName: String?, appName: String, token:String?, deviceId:String?, instituteId: String?,
                                       ctid: String?, region: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The region claim from the link takes priority. When it is null or empty, the
                // app's stored region from Utils.getRegion is used.
                val regions = if(!region.isNullOrEmpty()) region else Utils.getRegion(context)
                Timber.tag("URI_INTENT").d("Org Region: $regions")
                // Results go to the views callbacks rather than back to this class. Exceptions are
                // only logged.
                searchFactory.searchOrganisationsForDeepLinking(
                    context, clientId, versionName, appName, token, deviceId,
                    instituteId, ctid, views, regions, false
                )
            } catch (e: Exception) {
                Timber.tag("URI_INTENT").e(e, "Error during organisationResultPostForDeepLinking")
            }
        }
    }

    private fun showToast(message: String, isLong: Boolean) {
        // Posting to the main looper lets this be called from any thread, including the IO
        // coroutines.
        Handler(Looper.getMainLooper()).post {
            Utils.showToastMessage(message, context, isLong)
        }
    }

    private fun navigateAfterDelay(nextActivity: Class<*>){
        // The next Activity is started first. The pending message appears 1000 ms later so it
        // shows over the new screen.
        Utils.startActivityFinish(activity,nextActivity,Bundle(),true)
        Handler(Looper.getMainLooper()).postDelayed({
            showPendingMessage()
        }, 1000)
    }

    private fun showPendingMessage(){
        showToast(expiredMessage, true)
    }

    private fun storeSsoDetails(iid: String, token: String, email: String, region: String) {
        Timber.tag("SSO").d("Storing SSO details - IID: $iid, Email: $email, Region: $region")
        // Parse JWT to extract the 'exp' claim
        val jwt = JWT(token)
        // The expiry is only logged. This parse also makes a malformed token throw before anything
        // is stored.
        val expirationDate = jwt.expiresAt
        Timber.tag("SSO").d("Token expiration: $expirationDate")
        databaseHelper.insertIntoSOSDetailTable(
            iid, token, "", email, "Ok", "0", region, SsoProvider.SSO.value
        )
        val storedRegion = preferencesManager.getString(context, "CURRENT_REGION")
        // Any difference, including an empty stored value on first login, marks the session
        // compressed. For example, a stored "us" and a token "eu" set the flag and store "eu". An
        // empty token region also sets the flag but leaves "us" stored.
        if ((storedRegion != region)) {
            SessionState.getInstance()?.setCompressed(true)
        }
        if (region.isNotEmpty()) {
            preferencesManager.putString(context, "CURRENT_REGION", region)
        }
    }

}
