/*
 * Talks to a remote region service through three asynchronous Retrofit calls: listing regions,
 * registering a sign-in region for a set of identifiers, and fetching the region already
 * registered. Each request method first stores its callback and context in shared fields and fires
 * two LoginCallbacks methods. It then builds its own OkHttp client, Retrofit instance and request
 * body, and enqueues the call. Every response or failure calls onLoginSuccess on the stored
 * callback, then posts a model or error object through ServiceClientProvider.getClient(). Because
 * the fields are overwritten by each new request, overlapping calls all report to the callback set
 * most recently.
 */
package region

import analytics.AnalyticsTracker
import app.prefs.PreferenceStore
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.zalvenor.model.AppUpdate
import com.zalvenor.model.AuthenticationData
import com.zalvenor.model.GetRegionsBodyData
import com.zalvenor.model.GetRegionsDataResponse
import com.zalvenor.model.GetRegisteredRegionRequest
import com.zalvenor.model.GetRegisteredRegionResponse
import com.zalvenor.model.RegionRegistrationResponseBody
import com.zalvenor.model.RegionRegistrationsBodyData
import com.zalvenor.model.RegionUpdate
import com.utilities.ErrorCodeJson
import com.utilities.ForceUpdate
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import timber.log.Timber
import android.app.Activity
import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The enqueued callbacks and updateAvailableDialog read the mutable fields below at the time they
 * run, not the values captured when the request started.
 */
class RegionRepository : LoginUrls {

    companion object

    /**
     * Last callback passed to any of the three request methods; null is allowed, and every use
     * goes through a safe call.
     */
    private var loadingView: LoginCallbacks? = null


    /**
     * Error event used by all three methods for null-body responses, and by the first two for
     * transport failures. A null message becomes an empty string, e.g. a failure whose Throwable
     * has no message yields ("ENO01", "").
     */
    private fun newErrorModel(errorCode: String, errorMessage: String?): GetRegionsErrorEvent {
        return GetRegionsErrorEvent(errorCode, errorMessage ?: "")
    }

    /**
     * Unlike newErrorModel, the message is asserted with !!, so a null message throws
     * NullPointerException. Its only caller catches the exception, logs it and posts nothing.
     */
    private fun newCodeModel(errorCode: String, errorMessage: String?): RegionErrorInfo {
        return RegionErrorInfo(errorCode, errorMessage!!)
    }

    /**
     * Called only on the success branch, after the body and its status were found non-null, so the
     * assertion holds there.
     */
    private fun newRegistrationModel(successmsg: RegionRegistrationResponseBody?): RegionRegistrationHolder {
        return RegionRegistrationHolder(successmsg!!)
    }

    /**
     * Posted by fetchRegisteredRegion both for a non-success status and for a transport failure; a
     * null message becomes "".
     */
    private fun newRegisteredRegionErrorModel(status: String, message: String?): SyncSuccessEvent {
        return SyncSuccessEvent(status, message ?: "")
    }

    /**
     * Reached only after the body was checked non-null.
     */
    private fun newRegisteredRegionModel(modelData: GetRegisteredRegionResponse?): RegisteredRegionModel {
        return RegisteredRegionModel(modelData!!)
    }

    /**
     * Reached only after the body was checked non-null and its status matched "success".
     */
    private fun newRegionsModel(regionsData: GetRegionsDataResponse?): GetRegionsDataResponseEvent {
        return GetRegionsDataResponseEvent(regionsData!!)
    }

    /**
     * Set by every request method; read by the analytics lookup in fetchRegions and preferred over
     * the argument in updateAvailableDialog.
     */
    private var context: Context? = null
    /**
     * Assigned only in fetchRegions, by casting the context.
     */
    private var activity: Activity? = null

    /**
     * The app updates the region service announced for this region in its registration answer;
     * null when it announced none.
     */
    fun updateCheckResultList(region: RegionUpdate): List<AppUpdate>? {
        return region.updates?.takeIf { it.isNotEmpty() }
    }

    /**
     * Offers the update in the app-update dialog, at most once a day unless it is forced (see
     * ForceUpdate). The dialog needs an activity, so it shows on the screen that made the
     * registration call; [context] is only used when there is none.
     */
    fun updateAvailableDialog(context: Context, update: AppUpdate) {
        ForceUpdate().checkPopupOneTimeInOneDay(
            this.context ?: context, PreferenceStore(), update.forceUpdate, update.message
        )
    }

    // getRegions==============================================================================
    private val analyticsParams = HashMap<String, String>()
    private val headers: HashMap<String, String> = HashMap<String, String>()

    /**
     * Outcomes: status "success" posts the regions event, and status "failure" posts an error
     * built from the HTTP code. Any other or null status posts nothing. A null body posts an error
     * and logs an analytics event, and a transport failure posts "ENO01".
     */
    fun fetchRegions(
        context: Context?,
        user511Token: String?,
        appVersion: String?,
        appType: String?,
        email: String?,
        requestType: String?,
        deviceid: String?,
        callback: LoginCallbacks?
    ) {
        // Both assignments must come before enqueue, because the response handlers read these
        // fields rather than the parameters.
        loadingView = callback
        this.context = context

        // Both callbacks fire before the request is built. A null callback is skipped, as in the
        // other two methods.
        loadingView?.onLearnMore()
        loadingView?.onRegisterClicked()

        // A null context stays null, but a non-null context that is not an Activity throws
        // ClassCastException here, before any request is built.
        activity = context as Activity?
        val logging = HttpLoggingInterceptor()
        // BASIC logs only the request and response lines, not headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
        // Restricts the MODERN_TLS spec to TLS 1.2 and 1.3 while keeping every cipher suite the
        // platform enables.
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(
                TlsVersion.TLS_1_2,
                TlsVersion.TLS_1_3
            )
            .allEnabledCipherSuites()
            .build()
        var client : OkHttpClient
        // With retries off, a dropped connection goes straight to onFailure. A stalled phase gives
        // up after 20 seconds.
        client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()

        // A new PreferenceStore is created on each call and handed to the request builder.
        val sharedPreferenceData = PreferenceStore()
        // The language comes from LocaleManager for the given context. The timezone and timestamp
        // are filled in by the builder at build time.
        val request = GetRegionsBodyData.GetRegionsBodyDataBuilder()
            .withContext(context)
            .withSharedPreferenceData(sharedPreferenceData)
            .withLanguage(LocaleManager.getLanguage(context))
            .withLanguage(LocaleManager.getLanguage(context))
            .withAppVersion(appVersion)
            .withAppType(appType)
            .withIdentifier(email)
            .withIdentifierType(requestType)
            .withDeviceId(deviceid)
            .setDeviceTimezone()
            .setRequestTimestamp().build()

        // Retrofit asks converter factories in the order added, so NullOnEmptyConverterFactory
        // gets the first chance at each response body before Gson.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api-global.region-service.example/api/")
            .client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Create an instance of your API interface
        val apiService = retrofit.create(RegionApiService::class.java)

        var call = apiService.getRegions(request)

        // On Android, Retrofit delivers these callbacks on the main thread.
        call.enqueue(object : Callback<GetRegionsDataResponse?> {
            override fun onResponse(call: Call<GetRegionsDataResponse?>?, response: Response<GetRegionsDataResponse?>?) {
                // Runs first on every HTTP response, whatever branch follows.
                loadingView?.onLoginSuccess()
                // A null body goes to the else-if branch.
                if (response != null && response.body() != null) {
                    // A body whose status is null ends here with nothing posted or logged.
                    if (response.body()?.status != null) {
                        if (response.body()!!.status
                                .equals("success", ignoreCase = true)) {
                            // The match ignores case, so "SUCCESS" and "Success" both take this
                            // branch.
                            ServiceClientProvider.getClient().post(
                                newRegionsModel(
                                    response.body(),
                                )
                            )
                        } else if (response.body()?.status
                                .equals("failure", ignoreCase = true)) {
                            // Built from the HTTP code and reason phrase, not from body fields, so
                            // a "failure" status inside a 200 response posts code "200".
                            val apiError =
                                newErrorModel(response.code().toString(), response.message())
                            ServiceClientProvider.getClient().post(apiError)
                        }
                    }
                } else if (response != null) {
                    // Reached for responses such as HTTP 500 where Retrofit yields no body.
                    val apiError =
                        newErrorModel(response.code().toString(), response.message())
                    ServiceClientProvider.getClient().post(apiError)
                    // The map is a field reused across calls; the same three keys are overwritten
                    // each time, so it never holds more than three entries.
                    analyticsParams["API"] = "region api"
                    // The cause is looked up from ErrorCodeJson by code and message using the
                    // stored context; a null result is logged as "".
                    analyticsParams["cause"] =
                        ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                            this@RegionRepository.context,
                            response.code().toString(),
                            response.message()
                        ).orEmpty()
                    analyticsParams["status-code"] =
                        response.raw().code
                            .toString()
                    // Analytics are logged only on this null-body path, not for a "failure" status
                    // or a transport error.
                    AnalyticsTracker.logEvent(
                        AnalyticsTracker.DEFAULT,
                        analyticsParams
                    )
                }
            }

            override fun onFailure(call: Call<GetRegionsDataResponse?>?, t: Throwable?) {
                loadingView?.onLoginSuccess()
                Timber.d(t)
                val client = ServiceClientProvider.getClient()
                // The same fixed code, "ENO01", marks transport failures in all three methods,
                // though fetchRegisteredRegion wraps it in a different event type.
                val apiError = newErrorModel("ENO01", t!!.message)
                client.post(apiError)
            }
        })
    }

    // registerRegions===========================================================================================
    fun registerRegions(
        context: Context?,
        language: String?,
        appVersion: String?,
        appType: String?,
        user511Token: String?,
        deviceToken: String?,
        deviceid: String?,
        region: String,
        emailIdJson: ArrayList<String>,
        callback: LoginCallbacks?
    ) {
        // Outcomes: status "success" posts a RegionRegistrationHolder, and any other non-null
        // status posts a RegionErrorInfo. A null status posts nothing, and a null body or
        // transport failure posts a GetRegionsErrorEvent.
        loadingView = callback
        this.context = context


        // Reads the parameter, which is the same object just stored in loadingView, so the effect
        // matches fetchRegions.
        callback?.onLearnMore()
        loadingView?.onRegisterClicked()

        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(
                TlsVersion.TLS_1_2,
                TlsVersion.TLS_1_3
            )
            .allEnabledCipherSuites()
            .build()
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api-global.region-service.example/api/")
            .client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val sharedPreferenceData = PreferenceStore()
        // The same region string is passed to both withSignInRegion and withRegion. emailIdJson
        // supplies the identifier list.
        val request = RegionRegistrationsBodyData.RegionRegistrationsBodyDataBuilder()
            .withContext(context)
            .withSharedPreferenceData(sharedPreferenceData)
            .withSignInRegion(region)
            .withIdentifiers(emailIdJson)
            .withAppVersion(appVersion)
            .withAppType(appType)
            .withUserToken(user511Token)
            .withDeviceToken(deviceToken)
            .withDeviceId(deviceid)
            .setDeviceTimezone()
            .withRegion(region)
            .setTimestamp()
            .build()

        // Create an instance of your API interface
        val apiService = retrofit.create(RegionApiService::class.java)
        var call = apiService.registerRegions(request)
        call.enqueue(object : Callback<RegionRegistrationResponseBody?> {
            // Here the Response is non-null by signature, so only the body needs checking.
            override fun onResponse(call: Call<RegionRegistrationResponseBody?>, response: Response<RegionRegistrationResponseBody?>) {
                loadingView?.onLoginSuccess()
                if (response.body() != null) {
                    // As in fetchRegions, a null status posts nothing.
                    if (response.body()?.status != null) {
                        if (response.body()?.status
                                .equals("success", ignoreCase = true)) {
                            ServiceClientProvider.getClient()
                                .post( newRegistrationModel(
                                    response.body()
                                ))
                        } else {
                            // If the reason phrase is null, newCodeModel throws. The catch then
                            // only logs it, so no error object is posted.
                            try {
                                Timber.tag("RegionsRegistration 1-->error message")
                                    .d(response.message())
                                // The body's errorCode is only logged, with a placeholder when
                                // absent; the posted model carries the HTTP code instead.
                                Timber.tag("RegionsRegistration-->error code")
                                    .d((response.body()?.errorCode
                                        ?: "error code"))
                                ServiceClientProvider.getClient()
                                    .post(  newCodeModel(response.code().toString(), response.message()))
                            } catch (ex: Exception) {
                                Timber.d(ex)
                            }
                        }
                    }
                } else {
                    // The body is null on this branch, so this always logs the placeholder "error
                    // message".
                    Timber.tag("RegionsRegistration 2-->error message")
                        .d((response.body()?.errorMessage
                            ?: "error message"))
                    Timber.tag("RegionsRegistration-->error code").d(response.code().toString())
                    Timber.tag("RegionsRegistration-->raw message").d(response.message())
                    // Posts the same GetRegionsErrorEvent type that fetchRegions uses for its
                    // errors.
                    ServiceClientProvider.getClient()
                        .post(
                            newErrorModel(response.code().toString(), response.message())
                        )
                }
            }

            // A failure logs and posts an "ENO01" error model after onLoginSuccess.
            override fun onFailure(call: Call<RegionRegistrationResponseBody?>, error: Throwable) {
                loadingView?.onLoginSuccess()
                Timber.d(error)
                ServiceClientProvider.getClient().post(newErrorModel("ENO01", error.message))
            }
        })
    }

    /**
     * Outcomes: status "success" posts a RegisteredRegionModel, and any other non-null status
     * posts a SyncSuccessEvent. A null status posts nothing, a null body posts a
     * GetRegionsErrorEvent, and a transport failure posts a SyncSuccessEvent with "ENO01".
     */
    fun fetchRegisteredRegion(
        context: Context?,
        email: String?,
        user511Token: String?,
        appVersion: String?,
        appType: String?,
        deviceToken: String?,
        deviceid: String?,
        requestType: String?,
        mDeviceModel: String,
        callback: LoginCallbacks?,
        mAlg: String,
        mTag: String
    ) {
        loadingView = callback
        this.context = context

        callback?.onLearnMore()
        loadingView?.onRegisterClicked()

        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(
                TlsVersion.TLS_1_2,
                TlsVersion.TLS_1_3
            )
            .allEnabledCipherSuites()
            .build()
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api-global.region-service.example/api/")
            .client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val sharedPreferenceData = PreferenceStore()

        // The tag and alg strings from the caller are sent unchanged as the request's
        // authentication block.
        var authenticationData = AuthenticationData()
        authenticationData?.tag = mTag
        authenticationData?.alg = mAlg

        // Unlike the other two requests, this one carries the authentication data but no device id
        // or app token.
        val request = GetRegisteredRegionRequest.RegisteredRegionDataBuilder()
            .withContext(context)
            .withSharedPreferenceData(sharedPreferenceData)
            .withLanguage(LocaleManager.getLanguage(context))
            .withIdentifier(email)
            .withAppVersion(appVersion)
            .withAppType(appType)
            .setDeviceTimezone()
            .setTimestamp()
            .withAuthentication(authenticationData)
            .build()

        // Create an instance of your API interface
        val apiService = retrofit.create(RegionApiService::class.java)
        var call = apiService.getRegisteredRegion(request)

        call.enqueue(object : Callback<GetRegisteredRegionResponse?> {
            override fun onResponse(call: Call<GetRegisteredRegionResponse?>, response: Response<GetRegisteredRegionResponse?>) {
                loadingView?.onLoginSuccess()
                if (response.body() != null) {
                    // A null status again ends the handler with nothing posted.
                    if (response.body()!!.status != null) {
                        if (response.body()!!.status
                                .equals("success", ignoreCase = true)
                        ) {
                            ServiceClientProvider.getClient()
                                .post(
                                    newRegisteredRegionModel(
                                        response.body()
                                    )
                                )
                        } else {
                            try {
                                Timber.tag("RegisteredRegion-->error message 1")
                                    .d((response.body()?.message
                                        ?: "error message"))
                                // The body's message and code fields are only logged, with
                                // placeholders when absent.
                                Timber.tag("RegisteredRegion-->error code 1")
                                    .d((response.body()?.code
                                        ?: "code"))

                                // Uses the HTTP code and reason phrase, so a non-success status in
                                // a 200 response posts ("200", reason phrase).
                                ServiceClientProvider.getClient()
                                    .post( newRegisteredRegionErrorModel(
                                        response.code().toString(), response.message()
                                    ))
                            } catch (ex: Exception) {
                                Timber.d(ex)
                            }
                        }
                    }
                } else {
                    // A missing body posts GetRegionsErrorEvent here, not the SyncSuccessEvent
                    // used on the other error paths of this method.
                    Timber.tag("RegisteredRegion-->error message 11").d(response.message())
                    ServiceClientProvider.getClient()
                        .post(   newErrorModel(response.code().toString(), response.message()))
                }
            }

            override fun onFailure(call: Call<GetRegisteredRegionResponse?>, error: Throwable) {
                loadingView?.onLoginSuccess()
                Timber.d(error)
                Timber.tag("RegisteredRegion-->error message 22")
                    .d(((error.message
                        ?: "error message")))
                val client = ServiceClientProvider.getClient()
                // A transport failure reuses the SyncSuccessEvent type with code "ENO01"; a null
                // Throwable message becomes "".
                val errorModel = newRegisteredRegionErrorModel("ENO01", error.message)

                client.post(errorModel)
            }
        })
    }
}
