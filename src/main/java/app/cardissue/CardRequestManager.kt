/*
 * Sends card issue, update and create requests to the server and turns each reply into a result
 * object posted through ServiceClientProvider.getClient(), plus an analytics event when the reply
 * is not a success. Each of the three public methods first stores the caller's context, activity
 * and loading callbacks in fields, then builds its own OkHttpClient, Retrofit instance and
 * CardDetailBody on an IO coroutine and enqueues the call. Replies go to one handler per entry
 * point: issueCardWithImages uses handleCardResponseWithErrors, updateCard uses
 * handleUpdateCardResponse and createCard uses handleIssueCardResponse, and all three send
 * failures through handleFailure. The handlers read the shared fields, so a second call on the
 * same instance replaces them before earlier replies arrive.
 */
package app.cardissue

import analytics.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.WindowManager
import com.valvaren.model.CardDetailBody
import com.valvaren.model.IssueCardResponse
import com.dorbedex.dorbedex.SessionState
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.login.model.AuthIdentity
import com.utilities.DialogOneButton
import com.utilities.ErrorCodeJson
import com.utilities.ImageType
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
import java.io.File
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import app.prefs.PreferenceStore
import app.resources.StringIds
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class CardRequestManager : LoginUrls {
    /**
     * Set by every public method and read later by the response and failure handlers for strings,
     * dialogs and error-text lookups; it stays null until the first call.
     */
    private var context: Context? = null
    /**
     * issueCardWithImages fills this with a safe cast, so it can be null there; updateCard and
     * createCard use a plain cast that throws ClassCastException for a non-Activity context.
     * showLoadingSafely and hideLoadingOnMain dereference it with !!.
     */
    private var activity: Activity? = null
    /**
     * Loading callbacks: onLearnMore and onRegisterClicked are called together where loading
     * starts, and onLoginSuccess is called where it ends.
     */
    private var loadingView: LoginCallbacks? = null
    /**
     * Both maps live as long as this manager and are reused across calls, so keys from one call
     * stay until overwritten. The "status-code" key is removed before each API_ERROR_EVENT.
     */
    private val analyticsParams: java.util.HashMap<String, String?> = java.util.HashMap()
    /**
     * Written only by handleUpdateCardResponse, in its error-message and missing-body branches;
     * that method's errorInfo branch writes analyticsParams instead.
     */
    private val updateAnalyticsParams: java.util.HashMap<String, String?> = java.util.HashMap()

    /**
     * Used only by handleCardResponseWithErrors. It drops "status-code" first, because the shared
     * map may still hold one from an earlier API_STATUS_EVENT, and then sets the API label and the
     * cause text that ErrorCodeJson returns for the code and message.
     */
    private fun trackApiError(api: String, errorCode: String?, errorMessage: String?) {
        analyticsParams.remove("status-code")
        analyticsParams["API"] = api
        analyticsParams["cause"] =
            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, errorCode, errorMessage)
        AnalyticsTracker.track(AnalyticsTracker.API_ERROR_EVENT, analyticsParams)
    }

    /**
     * Stores state and shows loading on the caller's thread, then builds and enqueues the request
     * on an IO coroutine. Image parts are sent only when all three ImageType entries resolve to
     * existing files; otherwise the plain postCard call is used. Replies are routed to
     * handleCardResponseWithErrors, and failures to handleFailure.
     */
    fun issueCardWithImages(
        context: Context, t: String?, appVersion: String?, appType: String?,
        installationType: String?, apiToken: String?, cardTemplateId: String?, userToken: String?,
        deviceToken: String?, fields: ArrayList<String>?, images: Map<String, String?>?,
        isCardCreationFlow: Boolean, cardId: String?, stepAction: String, iid: String,
        loadingView: LoginCallbacks?, step: String?, instituteId: String?
    ) {
        // The safe cast gives null instead of throwing for a non-Activity context; the catch block
        // below still hides loading when activity is null.
        val activity = context as? Activity
        this.context = context
        this.activity = activity
        this.loadingView = loadingView
        // These run synchronously on the calling thread, before any network work starts.
        if (loadingView != null) {
            loadingView.onLearnMore()
            loadingView.onRegisterClicked()
        }

        // Image uploads get a longer timeout
        val timeout = if (!images.isNullOrEmpty()) 180L else 20L

        // A new scope is created for each call and is not bound to any lifecycle, so the request
        // continues after the activity finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val logging =
                    HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
                // This is the only spec passed to connectionSpecs, so OkHttp limits connections to
                // TLS 1.2 or 1.3 and does not allow cleartext http URLs.
                val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                    .allEnabledCipherSuites().build()

                val client = OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(logging)
                    .connectionSpecs(listOf(spec))
                    .build()

                // Retrofit tries converter factories in the order they are added, so
                // NullOnEmptyConverterFactory is consulted before Gson for every response body.
                val retrofit = Retrofit.Builder()
                    .baseUrl(Utils.getBaseUrl(context)).client(client)
                    .addConverterFactory(NullOnEmptyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

                val preferenceStore = PreferenceStore()
                // A null or blank cardId reaches the builder as null, and the region is set from
                // step.
                val body = CardDetailBody.CardDetailBodyBuilder()
                    .setContext(context)
                    .setSharedPreferenceData(preferenceStore)
                    .setLanguage(LocaleManager.getLanguage(context))
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setInstallationType(installationType)
                    .setApiToken(apiToken)
                    .setCardTemplateId(cardTemplateId)
                    .setUserToken(userToken)
                    .setDeviceToken(deviceToken)
                    .setFields(fields)
                    .setDeviceTimezone()
                    .setRequestTimestamp()
                    .setCardId(if (cardId.isNullOrBlank()) null else cardId)
                    .setStepAction(stepAction)
                    .setRegion(step)
                    .build()

                // The SSO identity is attached after build only when installationType equals "sso"
                // ignoring case (null never matches) and Utils.isNull does not reject instituteId.
                if (installationType.equals("sso", ignoreCase = true) && !Utils.isNull(instituteId)) {
                    val identity = AuthIdentity()
                    identity.source = "sso"
                    identity.token = instituteId ?: ""
                    body.setAuthIdentity(identity)
                }

                // Entries with a null path or a missing file are dropped, and each key is also the
                // multipart field name. For example, {A: existing file, B: null} yields a map with
                // only A, which then fails the three-part check below.
                val imageParts: Map<String, MultipartBody.Part> = if (!images.isNullOrEmpty()) {
                    images.entries.mapNotNull { (key, path) ->
                        val fileOrNull = path?.takeIf { File(it).exists() }?.let { File(it) }
                        fileOrNull?.let { key to buildImagePart(key, it) }
                    }.toMap()
                } else emptyMap()

                // All three keys must be present for the image call; a single missing part sends
                // the body alone.
                val imgCrop = imageParts[ImageType.IMG_CROPPED_3_4.type]
                val imgFull = imageParts[ImageType.IMG_CROPPED_1_1.type]
                val imgOriginal = imageParts[ImageType.IMG_ORIGINAL.type]

                val api = retrofit.create(CardApiService::class.java)
                val call = if (imgCrop != null && imgFull != null && imgOriginal != null) {
                    api.postCardWithImages(body, imgCrop, imgFull, imgOriginal)
                } else {
                    api.postCard(body)
                }

                // enqueue returns at once. Both callbacks hide loading before routing, and the
                // response handler decides success or error from the body, not from the HTTP
                // status.
                withContext(Dispatchers.Main) {
                    call.enqueue(object : retrofit2.Callback<IssueCardResponse> {
                        override fun onFailure(call: retrofit2.Call<IssueCardResponse>, t: Throwable) {
                            loadingView?.onLoginSuccess()
                            handleFailure(t)
                        }

                        override fun onResponse(
                            call: retrofit2.Call<IssueCardResponse>,
                            response: retrofit2.Response<IssueCardResponse>
                        ) {
                            loadingView?.onLoginSuccess()
                            handleCardResponseWithErrors(response, stepAction, iid)
                        }
                    })
                }
            } catch (e: Exception) {
                // This catches only exceptions from building the client, body or parts and from
                // enqueueing. Errors inside the callbacks happen later and are not caught here.
                Timber.e(e, "Error during cardDetailGeneratePost")
                withContext(Dispatchers.Main) {
                    // Loading is hidden unless the activity is finishing, and a null activity
                    // counts as not finishing. The nested catch keeps a failure while hiding from
                    // skipping handleFailure.
                    if (activity == null || !activity.isFinishing) {
                        try {
                            loadingView?.onLoginSuccess()
                        } catch (nested: Throwable) {
                            Timber.d(nested, "Error hiding loading")
                        }
                    }
                    handleFailure(e)
                }
            }
        }
    }

    /**
     * Posting to the main looper lets callers on the IO thread use this as well; a call made on
     * main still runs showFailure on a later loop turn.
     */
    private fun handleFailure(error: Throwable) {
        Handler(Looper.getMainLooper()).post { showFailure(error) }
    }

    /**
     * Hides loading again, so on failure paths the hide callback can run twice. A
     * SocketTimeoutException gives the timed-out text (for example "Request timed out" when
     * context is null); every other error gives the no-internet string whether or not the network
     * check passes. The text is posted as both status and message with code "ENO01".
     */
    private fun showFailure(error: Throwable) {
        loadingView?.onLoginSuccess()
        val msg = when {
            error is SocketTimeoutException -> context?.getString(StringIds.request_timed_out) ?: "Request timed out"
            context != null && !Utils.isNetworkAvailable(context) -> context?.getString(StringIds.no_internet)
            else -> context?.getString(StringIds.no_internet) ?: "No internet available"
        } ?: "Something went wrong"
        ServiceClientProvider.getClient().post(buildResult(msg, msg, "ENO01"))
    }

    /**
     * Handles createCard replies. A null body or null status goes to the HTTP branch even when the
     * status code is 200. A "success" status posts CardSuccessResult and returns. Otherwise a
     * non-empty errorMessage posts CardDetailErrorEvent and may show a dialog, while an empty one
     * posts CardErrorResult with the errorInfo list; both send API_ERROR_EVENT.
     */
    private fun handleIssueCardResponse(response: retrofit2.Response<IssueCardResponse>, stepAction: String) {
        val responseInfo = response.body()
        if (responseInfo?.status != null) {
            if ("success".equals(responseInfo.status, ignoreCase = true)) {
                if ("initialize".equals(stepAction, ignoreCase = true)) {
                    // getInstance() is asserted non-null, so a missing session throws here on the
                    // main thread. The flag is cleared only for the "initialize" step.
                    SessionState.getInstance()!!.setKeepOriginal(false)
                }
                ServiceClientProvider.getClient().post(buildSuccessResult(responseInfo, stepAction))
                return
            }

            // A null message becomes "" so that the TextUtils.isEmpty check picks the errorInfo
            // branch.
            val errorMessage = responseInfo.errorMessage ?: ""
            val errorCode = responseInfo.errorCode
            if (!TextUtils.isEmpty(errorMessage)) {
                ServiceClientProvider.getClient()
                    .post(buildResult(responseInfo.status, errorMessage, errorCode))
                // The label carries the step, for example stepAction "initialize" gives "Issue
                // card:initialize".
                analyticsParams["API"] = "Issue card:$stepAction"
                analyticsParams["cause"] =
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, errorCode, errorMessage)

                // The result is already posted before this point, so an exception from the
                // Activity cast or from showing the dialog is only logged. Code E1119, in any
                // case, skips the dialog but is still posted and tracked.
                try {
                    if (!"E1119".equals(errorCode, ignoreCase = true)) {
                        DialogOneButton(
                            context as Activity,
                            context!!.getString(StringIds.error_title),
                            errorMessage,
                            context!!.getString(StringIds.ok)
                        ) { onDialogOk() }.show()
                    }
                } catch (e: Exception) {
                    Timber.d(e)
                }
            } else {
                ServiceClientProvider.getClient()
                    .post(buildErrorInfoResult(responseInfo.status, responseInfo.errorInfo, stepAction))
                // Only the first errorInfo entry feeds analytics; a null or empty list gives empty
                // code and message strings.
                val errorData = responseInfo.errorInfo?.firstOrNull()
                val code = errorData?.errorCode ?: ""
                val msg = errorData?.errorMessage ?: ""
                analyticsParams["API"] = "Issue card:$stepAction"
                analyticsParams["cause"] =
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, code, msg)
            }

            // The map is shared, and the HTTP branch may have left "status-code" in it, so it is
            // removed before every API_ERROR_EVENT.
            analyticsParams.remove("status-code")
            AnalyticsTracker.track(AnalyticsTracker.API_ERROR_EVENT, analyticsParams)

        } else {
            // With no usable body, the HTTP reason phrase is used as both status and message, and
            // the status code becomes the error code string; a 500 reply posts "500".
            ServiceClientProvider.getClient().post(buildResult(response.message(), response.message(), response.code().toString()))
            analyticsParams["API"] = "Create Card API"
            analyticsParams["cause"] =
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, response.code().toString(), response.message())
            // Only this branch sets "status-code", and it sends API_STATUS_EVENT rather than
            // API_ERROR_EVENT.
            analyticsParams["status-code"] = response.code().toString()
            AnalyticsTracker.track(AnalyticsTracker.API_STATUS_EVENT, analyticsParams)
        }
    }

    /**
     * Handles issueCardWithImages replies. It checks only for a body, so a null status is not
     * "success" and goes to the error branches. No dialog is shown. Analytics go through
     * trackApiError, with "0" and "Unknown error" standing in for a null code or message.
     */
    private fun handleCardResponseWithErrors(response: Response<IssueCardResponse>, stepAction: String, id: String) {
        val responseInfo = response.body()
        if (responseInfo != null) {
            if ("success".equals(responseInfo.status, ignoreCase = true)) {
                if ("initialize".equals(stepAction, ignoreCase = true)) {
                    SessionState.getInstance()!!.setKeepOriginal(false)
                }
                ServiceClientProvider.getClient().post(buildSuccessResult(responseInfo, stepAction))
                return
            }

            // Utils.isNull decides the branch here, unlike the TextUtils.isEmpty check in
            // handleIssueCardResponse.
            if (!Utils.isNull(responseInfo.errorMessage)) {
                ServiceClientProvider.getClient().post(
                    buildResult(responseInfo.status, responseInfo.errorMessage, responseInfo.errorCode)
                )
                trackApiError("Create Card API", responseInfo.errorCode ?: "0", responseInfo.errorMessage ?: "Unknown error")
            } else {
                ServiceClientProvider.getClient()
                    .post(buildErrorInfoResult(responseInfo.status, responseInfo.errorInfo, stepAction))
                // The errorInfo branch still passes the top-level errorCode and errorMessage, not
                // the first errorInfo entry, with the label "Issue card: <stepAction>".
                trackApiError("Issue card: $stepAction", responseInfo.errorCode ?: "0", responseInfo.errorMessage ?: "Unknown error")
            }

        } else {
            // A missing body posts the HTTP reason phrase and status code, as in the other
            // handlers, but tracks it as API_ERROR_EVENT through trackApiError.
            ServiceClientProvider.getClient().post(buildResult(response.message(), response.message(), response.code().toString()))
            trackApiError("Create Card API", response.code().toString(), response.message() ?: "Unknown error")
        }
    }

    /**
     * Every image is declared image/jpeg whatever its real format. The field name is the map key
     * and the upload filename is the file's own name.
     */
    private fun buildImagePart(fieldName: String, file: File): MultipartBody.Part {
        val requestFile = file.asRequestBody("image/jpeg".toMediaType())
        return MultipartBody.Part.createFormData(fieldName, file.name, requestFile)
    }

    /**
     * Both dialog OK handlers are empty, so pressing OK triggers nothing further in this class.
     */
    private fun onDialogOk() {}
    private fun onUpdateDialogOk() {}

    /**
     * These builders wrap the three result types posted to the client: CardDetailErrorEvent for a
     * status, message and code, CardErrorResult for the errorInfo list, and CardSuccessResult for
     * a success body, each along with its step.
     */
    private fun buildResult(status: String?, errorMessage: String?, errorCode: String?) =
        CardDetailErrorEvent(status, errorMessage, errorCode)

    private fun buildErrorInfoResult(errorStatus: String?, errorInfo: MutableList<IssueCardResponse.ErrorInfo>?, stepAction: String) =
        CardErrorResult(errorStatus, errorInfo, stepAction)

    private fun buildSuccessResult(responseInfo: IssueCardResponse, stepAction: String) =
        CardSuccessResult(responseInfo, stepAction)



    /**
     * loadingView must be non-null, because it is dereferenced with !! before the coroutine
     * starts, and context must be an Activity. It always uses a 20 s timeout, sends no
     * installation type or SSO identity, and routes replies to handleUpdateCardResponse.
     */
    fun updateCard(
        context: Context, t: String?, appVersion: String?, appType: String?,
        apiToken: String?, cardId: String?, cardTemplateId: String?, userToken: String?,
        deviceToken: String?, fields: ArrayList<String>?, thumbnailPath: String?, hasThumbnail: Boolean,
        stepAction: String, loadingView: LoginCallbacks?, step: String?
    ) {
        this.loadingView = loadingView
        this.context = context
        this.activity = context as Activity?

        loadingView!!.onLearnMore()
        this.loadingView!!.onRegisterClicked()

        // The client, converters and body are built the same way as in issueCardWithImages, apart
        // from the fixed timeout and the fields set on the body.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val logging =
                    HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
                val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                    .allEnabledCipherSuites().build()

                val client = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(logging)
                    .connectionSpecs(listOf(spec))
                    .build()

                val retrofit = Retrofit.Builder()
                    .baseUrl(Utils.getBaseUrl(context)).client(client)
                    .addConverterFactory(NullOnEmptyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

                val body = CardDetailBody.CardDetailBodyBuilder()
                    .setContext(context)
                    .setSharedPreferenceData(PreferenceStore())
                    .setLanguage(LocaleManager.getLanguage(context))
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setApiToken(apiToken)
                    .setCardId(cardId)
                    .setCardTemplateId(cardTemplateId)
                    .setUserToken(userToken)
                    .setDeviceToken(deviceToken)
                    .setFields(fields)
                    .setDeviceTimezone()
                    .setRequestTimestamp()
                    .setStepAction(stepAction)
                    .setRegion(step)
                    .build()

                // The thumbnail is attached only when hasThumbnail is true and the path names an
                // existing file; it goes out under the field "thumb" with media type
                // multipart/form-data.
                val thumbnail = if (hasThumbnail && thumbnailPath != null && File(thumbnailPath).exists()) {
                    val file = File(thumbnailPath)
                    MultipartBody.Part.createFormData(
                        "thumb",
                        file.name,
                        file.asRequestBody("multipart/form-data".toMediaType())
                    )
                } else {
                    null
                }

                // Both callbacks re-post to the main looper before touching UI. onResponse hides
                // loading through the field directly, while onFailure goes through
                // hideLoadingOnMain, which also checks that the activity is not finishing.
                val callback = object : retrofit2.Callback<IssueCardResponse> {
                    override fun onResponse(
                        call: retrofit2.Call<IssueCardResponse>,
                        response: retrofit2.Response<IssueCardResponse>
                    ) {
                        Handler(Looper.getMainLooper()).post {
                            this@CardRequestManager.loadingView!!.onLoginSuccess()
                            handleUpdateCardResponse(response, stepAction)
                        }
                    }

                    override fun onFailure(call: retrofit2.Call<IssueCardResponse>, t: Throwable) {
                        Handler(Looper.getMainLooper()).post {
                            hideLoadingOnMain()
                            // handleFailure posts once more, so showFailure runs one main-loop
                            // turn after this hide and then hides loading again.
                            handleFailure(t)
                        }
                    }
                }

                val api = retrofit.create(CardApiService::class.java)
                // The call with a thumbnail is used only when a part was built; otherwise the same
                // postCard call as in the other methods is sent.
                if (thumbnail == null) api.postCard(body).enqueue(callback)
                else api.postCardWithThumbnail(body, thumbnail).enqueue(callback)

            } catch (e: Exception) {
                Timber.e(e)
                // An exception while building the request hides the loading view and posts a
                // failure event.
                Handler(Looper.getMainLooper()).post { this@CardRequestManager.loadingView!!.onLoginSuccess() }
                // This runs on the IO thread; handleFailure posts to the main looper, after the
                // hide posted above.
                handleFailure(e)
            }
        }
    }



    /**
     * Handles updateCard replies. A null body or null status goes to the HTTP branch. The message
     * branch tracks analytics before showing the dialog, and the dialog is not wrapped in try
     * here. The errorInfo branch writes the shared analyticsParams map with an "Issue card:" label
     * rather than updateAnalyticsParams.
     */
    private fun handleUpdateCardResponse(response: retrofit2.Response<IssueCardResponse>, stepAction: String) {
        val responseInfo = response.body()
        if (responseInfo?.status != null) {
            if ("success".equals(responseInfo.status, ignoreCase = true)) {
                if ("initialize".equals(stepAction, ignoreCase = true)) {
                    SessionState.getInstance()!!.setKeepOriginal(false)
                }
                ServiceClientProvider.getClient().post(buildSuccessResult(responseInfo, stepAction))
                return
            }

            val errorMessage = responseInfo.errorMessage
            val errorCode = responseInfo.errorCode

            // A message that Utils.isNull does not reject is later passed with !!; a null message
            // always falls to the errorInfo branch.
            if (!Utils.isNull(errorMessage)) {
                ServiceClientProvider.getClient()
                    .post(buildResult(responseInfo.status, errorMessage, errorCode))
                updateAnalyticsParams["API"] = "Update Card API"
                updateAnalyticsParams["cause"] =
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, errorCode, errorMessage)
                // "status-code" is left in this map by the missing-body branch, so it is removed
                // before each error event.
                updateAnalyticsParams.remove("status-code")
                AnalyticsTracker.track(AnalyticsTracker.API_ERROR_EVENT, updateAnalyticsParams)

                // E1119 is posted and tracked but shows no dialog.
                if (!"E1119".equals(errorCode, ignoreCase = true)) {
                    DialogOneButton(
                        context as Activity,
                        context!!.getString(StringIds.error_title),
                        errorMessage!!,
                        context!!.getString(StringIds.ok)
                    ) { onUpdateDialogOk() }.show()
                }
            } else {
                ServiceClientProvider.getClient()
                    .post(buildErrorInfoResult(responseInfo.status, responseInfo.errorInfo, stepAction))
                analyticsParams["API"] = "Issue card:$stepAction"
                // An empty or null errorInfo list gives empty code and message strings.
                val errorData = responseInfo.errorInfo?.firstOrNull()
                analyticsParams["cause"] =
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, errorData?.errorCode ?: "", errorData?.errorMessage ?: "")
                analyticsParams.remove("status-code")
                AnalyticsTracker.track(AnalyticsTracker.API_ERROR_EVENT, analyticsParams)
            }
        } else {
            // For example, a 404 with no body posts status and message set to the reason phrase
            // and code "404", then sends API_STATUS_EVENT carrying "status-code" = "404".
            ServiceClientProvider.getClient().post(buildResult(response.message(), response.message(), response.code().toString()))
            updateAnalyticsParams["API"] = "Update Card API"
            updateAnalyticsParams["cause"] =
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, response.code().toString(), response.message())
            updateAnalyticsParams["status-code"] = response.code().toString()
            AnalyticsTracker.track(AnalyticsTracker.API_STATUS_EVENT, updateAnalyticsParams)
        }
    }



    /**
     * Loading is shown by posting to the main looper, so callers need not be on main; context must
     * be an Activity because hideLoadingOnMain and showLoadingSafely need activity. totalSteps and
     * instituteId go into the body as plain fields with no SSO identity, and the region comes from
     * templateId. Replies go to handleIssueCardResponse.
     */
    fun createCard(
        context: Context, t: String?, appVersion: String?, appType: String?, installationType: String?,
        apiToken: String?, cardId: String?, cardTemplateId: String?, userToken: String?,
        deviceToken: String?, fields: ArrayList<String>?, loadingView: LoginCallbacks?,
        stepAction: String, totalSteps: Int, instituteId: String?, step: String?,
        templateId: String?
    ) {
        this.loadingView = loadingView
        this.context = context
        this.activity = context as Activity?

        Handler(Looper.getMainLooper()).post { showLoadingSafely() }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val logging =
                    HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
                val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                    .allEnabledCipherSuites().build()

                val client = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(true)
                    .addInterceptor(logging)
                    .connectionSpecs(listOf(spec))
                    .build()

                val retrofit = Retrofit.Builder()
                    .baseUrl(Utils.getBaseUrl(context)).client(client)
                    .addConverterFactory(NullOnEmptyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create()).build()

                // The body is built from the same preferences, locale, tokens and fields as in the
                // other methods, plus the step count and institute id that only this method sets.
                val body = CardDetailBody.CardDetailBodyBuilder().setContext(context)
                    .setSharedPreferenceData(PreferenceStore())
                    .setLanguage(LocaleManager.getLanguage(context))
                    .setAppVersion(appVersion).setAppType(appType)
                    .setInstallationType(installationType).setApiToken(apiToken)
                    .setCardTemplateId(cardTemplateId).setUserToken(userToken)
                    .setDeviceToken(deviceToken).setFields(fields)
                    .setDeviceTimezone()
                    .setTotalSteps(totalSteps).setStepAction(stepAction).setInstituteId(instituteId)
                    .setRequestTimestamp()
                    .setRegion(templateId)
                    .build()

                // TextUtils.isEmpty treats null as empty, so a null or "" cardId leaves the body's
                // card id untouched; it is set after build rather than through the builder.
                if (!TextUtils.isEmpty(cardId)) body.setCardId(cardId)


                val api = retrofit.create(CardApiService::class.java)
                // This method always sends the plain postCard call, with no image or thumbnail
                // parts.
                api.postCard(body).enqueue(object : retrofit2.Callback<IssueCardResponse> {
                    override fun onResponse(
                        call: retrofit2.Call<IssueCardResponse>,
                        response: retrofit2.Response<IssueCardResponse>
                    ) {
                        // Runnables posted to the same looper run in order, so loading is hidden
                        // before the handler posts any result or shows a dialog.
                        Handler(Looper.getMainLooper()).post {
                            hideLoadingOnMain()
                            handleIssueCardResponse(response, stepAction)
                        }
                    }

                    override fun onFailure(
                        call: retrofit2.Call<IssueCardResponse>,
                        error: Throwable
                    ) {
                        Handler(Looper.getMainLooper()).post {
                            hideLoadingOnMain()
                            handleFailure(error)
                        }
                    }
                })

            } catch (e: Exception) {
                Timber.e(e)
                // The hide is posted before handleFailure posts showFailure, so the failure text
                // appears after loading is hidden; showFailure then calls onLoginSuccess once
                // more.
                Handler(Looper.getMainLooper()).post { hideLoadingOnMain() }
                handleFailure(e)
            }
        }
    }

    /**
     * activity must be non-null or this throws. Nothing is shown for a finishing activity, and
     * only WindowManager.BadTokenException is caught and logged; other exceptions propagate.
     */
    private fun showLoadingSafely() {
        if (!activity!!.isFinishing) {
            try {
                loadingView!!.onLearnMore()
                loadingView!!.onRegisterClicked()
            } catch (e: WindowManager.BadTokenException) {
                Timber.d(e)
            }
        }
    }

    /**
     * Uses the same guards as showLoadingSafely: a null activity throws, a finishing one is
     * skipped, and only BadTokenException is swallowed.
     */
    private fun hideLoadingOnMain() {
        if (!activity!!.isFinishing) {
            try {
                loadingView!!.onLoginSuccess()
            } catch (e: WindowManager.BadTokenException) {
                Timber.d(e)
            }
        }
    }

    companion object
}
