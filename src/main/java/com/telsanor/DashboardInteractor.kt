/*
 * Sends the user's dashboard sync request to a backend and turns the outcome into events posted on
 * the ServiceClientProvider client. fetchDashboard and fetchDashboardForMigration first check the
 * SessionState ready flag. Each then builds the request body and Retrofit client on a one-off
 * background thread, posts the loading UI to the main looper and enqueues the call. The Retrofit
 * callbacks return to the main thread through the same Handler. The sync path ends in
 * handleSyncResponse, which reads the context and views fields set by fetchDashboard; the
 * migration path carries its own views and context. Both paths clear the ready flag when a
 * response or failure arrives, and both log failed responses to AnalyticsTracker through the
 * shared eventParams map.
 */
package com.telsanor

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import analytics.AnalyticsTracker
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.resources.StringIds
import com.telsanor.model.DashboardBodyData
import com.telsanor.model.DashboardDataResponse
import com.dorbedex.dorbedex.SessionState
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.utilities.ErrorCodeJson
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * One instance keeps the context and views of the most recent fetchDashboard call, so a later sync
 * on the same instance replaces the targets used when an earlier response is handled.
 */
class DashboardInteractor : LoginUrls {

    /**
     * Builds the event for the sync path and passes the nullable arguments through unchanged,
     * unlike createSyncErrorEvent, which turns nulls into empty strings.
     */
    private fun createErrorEvent(
        type: String?,
        detail: String?,
        statusCode: String?
    ): DashboardErrorEvent {
        return DashboardErrorEvent(type, detail, statusCode)
    }

    /**
     * Pairs the successful body with the region that was requested, so subscribers know which
     * region answered.
     */
    private fun createSyncSuccessEvent(
        response: DashboardDataResponse,
        region: String
    ): DashboardDataResult {
        return DashboardDataResult(response, region)
    }

    /**
     * Runs on the main thread, posted by DashboardCallback.onResponse. It first releases the busy
     * flag and the pending-request counter, then posts either a DashboardDataResult or a
     * DashboardErrorEvent whose detail is the text ErrorCodeJson finds for the error code.
     */
    private fun handleSyncResponse(
        executeDataUploadResponse: Response<DashboardDataResponse>,
        region: String
    ) {
        val sessionState = SessionState.getInstance()
        sessionState?.apply {
            setReady(false)
            decrementCounter()
            // Hide the loading view once no request is pending
            if (getCounter() == 0) {
                views?.onLoginSuccess()
            }
        }
        val response: DashboardDataResponse? = executeDataUploadResponse.body()
        // Success needs both a parsed body and a status equal to "success" in any letter case, so
        // "SUCCESS" passes. An HTTP 200 whose body says "failed" goes to the error branch.
        if (response != null && response.getStatus().equals("success", ignoreCase = true)) {
            ServiceClientProvider.getClient().post(createSyncSuccessEvent(response, region))
        } else {
            // The error branch calls onLoginSuccess here without the counter check above.
            views?.onLoginSuccess()
            // The error code comes from the body when there is one. With no body it falls back to
            // the HTTP status: a 500 with an empty body gives "500".
            val errorCode: String? = response?.getErrorCode() ?: run {
                val statusCode: String = executeDataUploadResponse.code().toString()
                statusCode
            }
            // The message falls back the same way, to the HTTP reason text from the response.
            val errorMessage = response?.getErrorMessage() ?: executeDataUploadResponse.message()
            // This lookup uses the context field stored by fetchDashboard. Its result may be null
            // and becomes the detail of the error event.
            val jsonErrorMsg: String? = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context,
             errorCode, errorMessage
            )
            val errorEvent: DashboardErrorEvent = createErrorEvent(
                null, jsonErrorMsg, errorCode
            )
            ServiceClientProvider.getClient().post(errorEvent)
            // eventParams is shared by the whole interactor and is never cleared, so keys from an
            // earlier error stay in the map unless they are overwritten or removed here.
            eventParams["API"] = "Sync API"
            eventParams["cause"] = errorMessage
            // With no body, the HTTP code is the only clue, so it is recorded. When a body exists
            // the key is removed, so a code left by an earlier empty response is not reported with
            // a body-level error.
            if (response == null) {
                eventParams["status-code"] = "${executeDataUploadResponse.code()}"
            } else {
                eventParams.remove("status-code")
            }
            // The event name separates a missing body from a body that reported an error; both
            // carry the same parameter map.
            AnalyticsTracker.logEvent(
                if (null == response) AnalyticsTracker.EMPTY_RESPONSE else AnalyticsTracker.ERROR_RESPONSE,
                eventParams
            )
        }
    }

    /**
     * Used only by the migration path, whose error event type differs from the sync path's
     * DashboardErrorEvent.
     */
    private fun createSyncErrorEvent(
        type: String?,
        detail: String?,
        statusCode: String?
    ): SyncErrorEvent {
        // SyncErrorEvent holds non-null strings, so a missing value becomes "".
        return SyncErrorEvent(type ?: "", detail ?: "", statusCode ?: "")
    }

    /**
     * Migration success posts a SyncResponseEvent rather than a DashboardDataResult, so
     * subscribers can tell the two paths apart by event type.
     */
    private fun createMigrationSuccessEvent(
        response: DashboardDataResponse,
        region: String
    ): SyncResponseEvent {
        return SyncResponseEvent(response, region)
    }

    /**
     * Starts a sync request unless one is already marked in flight. If SessionState.getInstance
     * returns null, the request still goes ahead without the busy guard.
     */
    fun fetchDashboard(
        context: Context,
        type: String?,
        versionCode: String?,
        platform: String?,
        token: String?,
        deviceToken: String?,
        views: LoginCallbacks?, region: String
    ) {
        // A new single-thread executor is created on every call and is shut down once its task is
        // queued. It only moves request building off the calling thread.
        val executor = Executors.newSingleThreadExecutor()
        // The Handler is bound to the main looper, so the loading UI and all response handling run
        // on the main thread even though the request is built on the executor.
        val handler = Handler(Looper.getMainLooper())
        val sessionState = SessionState.getInstance()
        // Skip while a previous request is still in flight
        if (sessionState != null && sessionState.isReady()) {
            return
        }
        // The flag is set before the task is queued, so a second call that arrives before the
        // background work starts is already turned away.
        sessionState?.setReady(true)
        // These are stored because handleSyncResponse receives only the response and the region.
        this.context = context
        this.views = views
        executor.execute {
            try {
                runSyncRequest(
                    context,
                    versionCode, platform, token, deviceToken, region, sessionState,
                    handler, views
                )
            } catch (e: Exception) {
                // A request that cannot be built clears the busy flag, so a later sync still runs.
                Timber.tag("DashboardInteractor").e(e, "Exception in fetchDashboard")
                sessionState?.setReady(false)
            }
        }
        // The queued task still runs after shutdown; shutdown only stops the executor from taking
        // new tasks.
        executor.shutdown()
    }
    /**
     * The same guard is written with takeIf. When SessionState.getInstance returns null, nothing
     * is sent, unlike fetchDashboard, which proceeds without a session. This path does not set the
     * context and views fields, because its callback carries them.
     */
    fun fetchDashboardForMigration(
        context: Context?,
        type: String?,
        versionCode: String?,
        platform: String?,
        token: String?,
        deviceToken: String?,
        views: LoginCallbacks, region: String
    ) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sessionState = SessionState.getInstance()
        sessionState?.takeIf { !it.isReady() }?.let {
            it.setReady(true)
            executor.execute {
                runMigrationRequest(
                    context,
                    versionCode, platform, token, deviceToken, region,
                    it,
                    handler,
                    views
                )
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the executor thread. It builds the client and request body, posts the loading UI,
     * then enqueues the call with a DashboardCallback that holds everything needed to report back.
     */
    private fun runSyncRequest(
        context: Context, versionCode: String?, platform: String?,
        token: String?, deviceToken: String?, region: String,
        sessionState: SessionState?,
        handler: Handler, views: LoginCallbacks?
    ) {
        val retrofit = buildRetrofit(context, region)
        val requestBody =
            DashboardBodyData.DashboardBodyDataBuilder()
                .setContext(context)
                .setLanguage(LocaleManager.getLanguage(context))
                .setAppVersion(versionCode)
                .setAppType(platform)
                .setUserToken(token)
                .setDeviceToken(deviceToken)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .setRegion(region)
                .build()

        val apis = retrofit.create(DashboardApi::class.java)
        val call = apis.syncUserData(requestBody)
        // The busy flag is set again just before the call is queued. It stays set until a
        // DashboardCallback runnable clears it.
        sessionState?.setReady(true)
        // The loading runnable is posted before the call is enqueued, and the callback later posts
        // to the same main-looper queue. Because that queue runs in order, the loading UI is shown
        // before the response is handled.
        handler.post {
            showSyncLoading(views, sessionState)
        }
        call?.enqueue(DashboardCallback(handler, sessionState, this, region, views, context))
    }

    /**
     * Exceptions are caught so that a failing view callback does not escape the posted runnable
     * onto the main looper.
     */
    private fun showSyncLoading(
        views: LoginCallbacks?,
        sessionState: SessionState?
    ) {
        try {
            views?.onLearnMore()
            views?.onRegisterClicked()
            sessionState?.showLoading()
        } catch (e: Exception) {
            Timber.tag("DashboardInteractor").e(e, "Loading UI setup failed")
        }
    }

    /**
     * Applies 20-second connect, read and write timeouts and turns off retry on connection
     * failure, so a dropped connection reaches onFailure instead of being attempted again. The
     * base URL comes from Utils.getBaseUrl(context), while the migration request also passes the
     * region.
     */
    private fun buildRetrofit(context: Context, region: String): Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        // The connection spec allows only TLS 1.2 and 1.3. The second spec in the list, CLEARTEXT, is
        // also offered as an alternative.
        val connectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(loggingInterceptor)
            .connectionSpecs(listOf(connectionSpec, ConnectionSpec.CLEARTEXT))
            .build()
        // Retrofit asks converter factories in the order they are added, so
        // NullOnEmptyConverterFactory gets each body before Gson does.
        return Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(context))
            .client(okHttpClient)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Builds the same kind of client inline, using a region-aware base URL. Any exception while
     * building the request clears the busy flag and posts the generic migration error on the main
     * thread.
     */
    private fun runMigrationRequest(
        context: Context?, versionCode: String?,
        platform: String?, token: String?, deviceToken: String?,
        region: String,
        sessionState: SessionState,
        handler: Handler, views: LoginCallbacks
    ) {
        try {
            val requestBody = DashboardBodyData.DashboardBodyDataBuilder()
                .setContext(context)
                .setLanguage(LocaleManager.getLanguage(context))
                .setAppVersion(versionCode)
                .setAppType(platform)
                .setUserToken(token)
                .setDeviceToken(deviceToken)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .setRegion(region)
                .build()

            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
            val connectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(loggingInterceptor)
                .connectionSpecs(listOf(connectionSpec, ConnectionSpec.CLEARTEXT))
                .build()

            val dashboardApi = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(context, region))
                .client(okHttpClient)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(DashboardApi::class.java)
            val subscribe = dashboardApi.syncUserData(requestBody)
            sessionState.setReady(true)
            handler.post {
                showLoadingView(views)
            }
            // The callback receives views and context directly, so migration results do not depend
            // on the interactor's fields.
            subscribe?.enqueue(MigrationCallback(handler, views, sessionState, this, region , context))
        } catch (e: Exception) {
            Timber.tag("DashboardInteractor").e(e, "Exception in dashboardDataPostCardMigration")
            sessionState.setReady(false)
            handler.post {
                showMigrationError(views)
            }
        }

    }

    /**
     * The migration loading view calls the same two view callbacks as showSyncLoading but does not
     * call sessionState.showLoading.
     */
    private fun showLoadingView(
        views: LoginCallbacks
    ) {
        try {
            views.onLearnMore()
            views.onRegisterClicked()
        } catch (e: Exception) {
            Timber.tag("DashboardInteractor").e(e, "Error showing loading view")
        }
    }

    /**
     * Hides the loading view and posts a SyncErrorEvent with an empty type, a fixed detail and the
     * fixed code "ENO01". It runs only from a runnable posted to the main looper.
     */
    private fun showMigrationError(views: LoginCallbacks) {
        views.onLoginSuccess()
        val errorEvent = createSyncErrorEvent(
            "",
            "Unexpected error",
            "ENO01"
        )
        ServiceClientProvider.getClient().post(errorEvent)
    }

    /**
     * Bridges Retrofit's callback to the main thread. Both methods re-post to the handler, so
     * results are queued after the loading runnable posted in runSyncRequest.
     */
    private class DashboardCallback(
        private val handler: Handler,
        private val sessionState: SessionState?,
        private val interactor: DashboardInteractor,
        private val region: String,
        private val views: LoginCallbacks?,
        private val context: Context
    ) : retrofit2.Callback<DashboardDataResponse> {

        override fun onFailure(call: Call<DashboardDataResponse>, t: Throwable) {
            handler.post {
                showApiFailure(
                    sessionState,
                    t,
                    context,
                    interactor,
                    views
                )
            }
        }

        override fun onResponse(
            call: Call<DashboardDataResponse>,
            response: Response<DashboardDataResponse>
        ) {
            handler.post {
                showApiResponse(sessionState, interactor, response, region, views)
            }
        }


        companion object {
            /**
             * Does the same flag and counter bookkeeping as handleSyncResponse. A socket timeout
             * is shown as the localized timeout string; any other failure uses its localized
             * message or "Unknown error". Every transport failure is reported with the fixed code
             * "ENO01".
             */
            private fun showApiFailure(
                sessionState: SessionState?,
                t: Throwable,
                context: Context,
                interactor: DashboardInteractor,
                views: LoginCallbacks?
            ) {
                sessionState?.apply {
                    setReady(false)
                    decrementCounter()
                    if (getCounter() == 0) {
                        views?.onLoginSuccess()
                    }
                }
                val detailMessage = when (t) {
                    is SocketTimeoutException -> context.getString(StringIds.timeoutError)
                    else -> t.localizedMessage ?: "Unknown error"
                }
                val errorEvent = interactor.createErrorEvent(null, detailMessage, "ENO01")
                ServiceClientProvider.getClient().post(errorEvent)
                Timber.tag("DashboardInteractor").e(t, "Dashboard API failure")
            }

            /**
             * Delegates to the interactor, which uses its own views and context fields rather than
             * the ones held by this callback.
             */
            private fun showApiResponse(
                sessionState: SessionState?,
                interactor: DashboardInteractor,
                response: Response<DashboardDataResponse>,
                region: String,
                views: LoginCallbacks?
            ) {
                // The busy flag and counter are updated inside handleSyncResponse.
                interactor.handleSyncResponse(response, region)
            }
        }

    }

    /**
     * Reports migration results on the main thread, using the views and context given at
     * construction.
     */
    private class MigrationCallback(
        private val handler: Handler,
        private val views: LoginCallbacks,
        private val sessionState: SessionState,
        private val interactor: DashboardInteractor,
        private val region : String,
        private val context: Context?
    ) : retrofit2.Callback<DashboardDataResponse> {

        companion object {
            private fun showMigrationFailure(
                views: LoginCallbacks,
                sessionState: SessionState,
                t: Throwable,
                context: Context?,
                interactor: DashboardInteractor
            ) {
                // Unlike the sync failure path, this one does not touch the pending-request
                // counter. It hides the loading view first, then clears the busy flag.
                views.onLoginSuccess()
                sessionState.setReady(false)
                val detail = when (t) {
                    is SocketTimeoutException ->
                        context?.getString(StringIds.timeoutError)
                    else -> t.message ?: "Unknown error"
                }
                val errorEvent = detail?.let {
                    interactor.createSyncErrorEvent("", it, "ENO01")
                }

                ServiceClientProvider.getClient().post(errorEvent)
                Timber.tag("DashboardInteractor").e(t, "Dashboard sync failed")
            }

            private fun showMigrationResponse(
                views: LoginCallbacks,
                sessionState: SessionState,
                response: Response<DashboardDataResponse>,
                interactor: DashboardInteractor,
                region: String, context: Context?
            ) {
                // The loading view is hidden and the flag is cleared before branching, so both
                // success and error free the guard for the next request.
                views.onLoginSuccess()
                sessionState.setReady(false)
                val body = response.body()
                if (body != null && body.getStatus().equals("success", true)) {
                    ServiceClientProvider.getClient().post(interactor.createMigrationSuccessEvent(body, region))
                } else {
                    // The same fallback as in handleSyncResponse applies: an empty-bodied 404
                    // gives the code "404" and the HTTP reason text as its message.
                    val errorCode = body?.getErrorCode() ?: response.code().toString()
                    val errorMessage = body?.getErrorMessage() ?: response.message()
                    val errorType = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        context,
                        errorCode,
                        errorMessage
                    )
                    ServiceClientProvider.getClient().post(interactor.createSyncErrorEvent("", errorType,
                        errorCode
                    ))
                    interactor.eventParams["API"] = "Sync API"
                    interactor.eventParams["cause"] = errorMessage
                    // Unlike the sync path, the HTTP code is always written here, even when a body
                    // exists. A 200 whose body reports an error therefore logs "200".
                    interactor.eventParams["status-code"] = response.code().toString()
                    AnalyticsTracker.logEvent(
                        if (null == body) AnalyticsTracker.EMPTY_RESPONSE else AnalyticsTracker.ERROR_RESPONSE,
                        interactor.eventParams
                    )
                }
            }
        }


        /**
         * Failures are re-posted to the main looper because showMigrationFailure calls view
         * callbacks.
         */
        override fun onFailure(call: Call<DashboardDataResponse>, t: Throwable) {
            handler.post {
                showMigrationFailure(
                    views,
                    sessionState,
                    t,
                    context,
                    interactor
                )
            }
        }

        /**
         * Responses are re-posted the same way, so the view work in showMigrationResponse runs on
         * the main thread.
         */
        override fun onResponse(
            call: Call<DashboardDataResponse>,
            response: Response<DashboardDataResponse>
        ) {
            handler.post {
                showMigrationResponse(views, sessionState, response, interactor, region, context);
            }

        }
    }

    /**
     * context and views are assigned by fetchDashboard and are used by handleSyncResponse for the
     * view callbacks and the asset lookup.
     */
    private var context: Context? = null
    /**
     * Set only by fetchDashboard. It stays null if the sync path was never started on this
     * instance.
     */
    private var views: LoginCallbacks? = null
    /**
     * Written only from runnables posted to the main-looper Handler, so no two writers run at the
     * same time.
     */
    private val eventParams = HashMap<String, String>()

    companion object
}
