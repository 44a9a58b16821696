/*
 * Sends notification list, notification meta and card invitation requests through Retrofit, and
 * turns each reply into a result object posted to ServiceClientProvider's client. Each fetch
 * method builds its own OkHttpClient and Retrofit instance, fills a NotificationBodyData from the
 * application context, locale and preferences, and enqueues the call asynchronously. The list and
 * meta paths share the listener field: onLearnMore and onRegisterClicked fire before the request,
 * and onLoginSuccess fires after it ends. The meta path is gated by SessionState, whose flipped
 * flag blocks a second meta request while one is pending, and whose counter delays onLoginSuccess
 * until no counted request remains.
 */
package app.notification

import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.notification.model.NotificationBodyData
import com.notification.model.NotificationDataResponse
import com.notification.model.NotificationMetaDataResponse
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
import app.prefs.PreferenceStore
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.util.concurrent.TimeUnit

class NotificationRepository: LoginUrls {
    /**
     * Holds the listener from the latest fetchNotifications or fetchNotificationMeta call.
     * Callbacks read this field when they run, not the parameter, so a reply to an earlier request
     * notifies whichever listener was stored last.
     */
    private var listener: LoginCallbacks? = null
    // [START notifications_request_from_api]
    fun fetchNotifications(
        id: String?, appVersion: String?, appType: String?, userToken: String?,
        deviceToken: String?, action: String?, timestamp: String?,
        limit: Int?, offset: Int?, listener: LoginCallbacks?, region: String, notificationType: String, notificationId:String?=null
    ) {
        this.listener = listener

        // The two pre-request notifications run synchronously on the caller's thread in this
        // order, onLearnMore then onRegisterClicked, before anything is built.
        if (listener != null) {
            listener.onLearnMore()
        }
        if (listener != null) {
            listener.onRegisterClicked()
        }
        // At BASIC level the interceptor logs request and response lines only, without headers or
        // bodies.
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        // Limits MODERN_TLS to TLS 1.2 and 1.3 but keeps every cipher suite the platform enables.
        // CLEARTEXT in the client's spec list also permits plain http base URLs.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(
                TlsVersion.TLS_1_2,
                TlsVersion.TLS_1_3
            )
            .allEnabledCipherSuites()
            .build()
        // A new client is built on every call. It has 20-second connect, read and write timeouts
        // and no automatic retry, so a connection failure goes straight to onFailure.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()

        // Retrofit consults converter factories in the order they are added, so
        // NullOnEmptyConverterFactory gets each body before Gson does.
        val retrofit = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(Id123Application.getInstance().applicationContext))
            .client(httpClient)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // notificationId defaults to null, and notificationType is sent as the message category.
        // Action, timestamp, limit and offset are passed through unchanged.
        val data =
            NotificationBodyData.NotificationBodyDataBuilder().withNotificationId(notificationId)
                .withContext(Id123Application.getInstance().applicationContext)
                .withSharedPreferenceData(PreferenceStore())
                .withLanguage(
                    LocaleManager.getLanguage(
                        Id123Application.getInstance()
                            .applicationContext
                    )
                ) //language
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setAction(action)
                .setTimestamp(timestamp)
                .setLimit(limit)
                .setOffset(offset)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .withRegion(region)
                .withMessageCategory(notificationType)
                .build()

        val api: NotificationApi = retrofit.create(NotificationApi::class.java)

        val call = api.sendNotifications(data)

        var responseBodyDataCallback: Callback<NotificationDataResponse> = object :
            Callback<NotificationDataResponse> {
            override fun onResponse(
                call: Call<NotificationDataResponse>,
                response: Response<NotificationDataResponse>
            ) {
                // onLoginSuccess fires for every completed response, whatever its status, and
                // before any result is posted.
                if (this@NotificationRepository.listener != null) {
                    this@NotificationRepository.listener!!.onLoginSuccess()
                }
                // A body whose status equals success ignoring case (SUCCESS also matches) posts a
                // ResponseResult. Any other status posts an ErrorResult with an empty status, the
                // HTTP reason and the HTTP code, for example 200 when the server answered OK but
                // reported failed. A missing body posts the same kind of ErrorResult. A body with
                // a null status posts nothing.
                if (response.body() != null) {
                    if (response.body()!!.status != null) {
                        if (response.body()!!.status.equals("success", true)) {
                            ServiceClientProvider.getClient().post(createResult(response.body()!!))
                        } else {
                            ServiceClientProvider.getClient().post(
                                createErrorResult("",response.message(),response.raw().code.toString())
                            )
                        }
                    }
                } else {
                    ServiceClientProvider.getClient().post(
                        createErrorResult("",response.message(),response.raw().code.toString())
                    )
                }
            }

            // Runs when the request gets no usable response. onLoginSuccess still fires, the
            // throwable is logged at debug level, and an ErrorResult with code ENO01 is posted
            // carrying the throwable's message, or an empty string if it has none.
            override fun onFailure(call: Call<NotificationDataResponse>, t: Throwable) {
                if (this@NotificationRepository.listener != null) {
                    this@NotificationRepository.listener!!.onLoginSuccess()
                }
                Timber.d(t)
                ServiceClientProvider.getClient().post(createErrorResult("", t.message.orEmpty(),"ENO01"))
            }
        }
        // The !! requires the interface to return a call. enqueue returns at once, so this method
        // finishes before either callback runs.
        call!!.enqueue(responseBodyDataCallback)
    }
    // [END notifications_request_from_api]

    // [START notifications_meta_from_api]
    /**
     * Function to make call and get response for Notification Meta call.
     * Does nothing while a meta request is already in flight.
     */
    fun fetchNotificationMeta(
        id: String?, fcm: String?, appVersion: String?,
        appType: String?, userToken: String?, deviceToken: String?, listener: LoginCallbacks?,
        region: String
    ) {
        // While the flipped flag is set, the whole method is skipped, including the listener calls
        // and the counter increment. A new meta request can only start after the pending one's
        // callback clears the flag.
        if (!SessionState.getInstance()!!.isFlipped()) {
            this.listener = listener
            if (listener != null) {
                listener.onLearnMore()
            }
            if (listener != null) {
                listener.onRegisterClicked()
            }
            // Each callback decrements the counter, and onLoginSuccess fires only when it reaches
            // zero. Example: 0 becomes 1 here, the reply brings it back to 0, and the listener is
            // notified.
            SessionState.getInstance()!!.incrementCounter()
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

            val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(
                    TlsVersion.TLS_1_2,
                    TlsVersion.TLS_1_3
                )
                .allEnabledCipherSuites()
                .build()
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(logging)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(Id123Application.getInstance().applicationContext))
                .client(httpClient)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            // Unlike the list request, this body sets no action, timestamp, limit, offset,
            // notification id or message category. Region is still sent.
            val data = NotificationBodyData.NotificationBodyDataBuilder()
                .withContext(Id123Application.getInstance().applicationContext)
                .withSharedPreferenceData(PreferenceStore())
                .withLanguage(
                    LocaleManager.getLanguage(
                        Id123Application.getInstance()
                            .applicationContext
                    )
                ) //language
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .withRegion(region)
                .build()

            val api: NotificationApi = retrofit.create(NotificationApi::class.java)

            val call = api.sendNotificationsMeta(data)
            // The flag is set after the call object exists and before enqueue. Both callbacks
            // clear it first, so the gate reopens after a success, an error reply or a failure
            // alike.
            SessionState.getInstance()!!.setFlipped(true)

            var responseBodyDataCallback: Callback<NotificationMetaDataResponse> = object :
                Callback<NotificationMetaDataResponse> {
                override fun onResponse(
                    call: Call<NotificationMetaDataResponse>,
                    response: Response<NotificationMetaDataResponse>
                ) {
                    // The flag and counter are reset before any decoding or posting, so an
                    // exception later in this block still leaves the gate open. The catch posts no
                    // result for that reply.
                    try {
                        SessionState.getInstance()!!.setFlipped(false)
                        SessionState.getInstance()!!.decrementCounter()
                        if (SessionState.getInstance()!!.getCounter() == 0) {
                            if (this@NotificationRepository.listener != null) {
                                this@NotificationRepository.listener!!.onLoginSuccess()
                            }
                        }
                        // Dispatches as the list request does, except that success posts a
                        // MetaResponseResult and other outcomes post a FailureResult. A null
                        // status posts nothing.
                        if (response.body() != null) {
                            if (response.body()!!.status != null) {
                                if (response.body()!!.status.equals("success", true)) {
                                    ServiceClientProvider.getClient()
                                        .post(createMetaResult(response.body()!!))
                                } else {
                                    ServiceClientProvider.getClient().post(
                                        createFailureResult("", response.message(),response.raw().code.toString())
                                    )
                                }
                            }
                        } else {
                            ServiceClientProvider.getClient().post(
                                createFailureResult("", response.message(),response.raw().code.toString())
                            )
                        }
                    } catch (e: Exception) {
                        // Runs when dispatch throws. It only repeats the zero-counter check for
                        // onLoginSuccess.
                        if (SessionState.getInstance()!!.getCounter() == 0) {
                            if (this@NotificationRepository.listener != null) {
                                this@NotificationRepository.listener!!.onLoginSuccess()
                            }
                        }
                    }
                }

                // Mirrors the reply path: it clears the flag, decrements the counter, and notifies
                // the listener at zero. It then logs the throwable and posts a FailureResult with
                // code ENO01 and the throwable's message, or an empty string.
                override fun onFailure(call: Call<NotificationMetaDataResponse>, t: Throwable) {
                    SessionState.getInstance()!!.setFlipped(false)
                    SessionState.getInstance()!!.decrementCounter()
                    if (SessionState.getInstance()!!.getCounter() == 0) {
                        if (this@NotificationRepository.listener != null) {
                            this@NotificationRepository.listener!!.onLoginSuccess()
                        }
                    }
                    Timber.d(t)
                    ServiceClientProvider.getClient().post(createFailureResult("", t.message.orEmpty(),"ENO01"))
                }
            }
            call!!.enqueue(responseBodyDataCallback)
        }
    }
    // [END notifications_meta_from_api]

    //card invitation meta call
    fun fetchCardInvitations(
        id: String?, subApp: String?, appVersion: String?, appType: String?,
        userToken: String?, deviceToken: String?, sharedPreferenceData: PreferenceStore, region: String
    ) {
        // Builds the same kind of client and Retrofit as the other fetches, but touches neither
        // the listener nor SessionState. It can therefore run while a gated meta request is
        // pending.
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(
                TlsVersion.TLS_1_2,
                TlsVersion.TLS_1_3
            )
            .allEnabledCipherSuites()
            .build()
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(Id123Application.getInstance().applicationContext))
            .client(httpClient)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Sends subApp, which the other fetches never set, and no region. The request goes to the
        // meta endpoint.
        val data = NotificationBodyData.NotificationBodyDataBuilder()
            .withContext(Id123Application.getInstance().applicationContext)
            .withSharedPreferenceData(PreferenceStore())
            .withLanguage(
                LocaleManager.getLanguage(
                    Id123Application.getInstance()
                        .applicationContext
                )
            ) //language
            .setSubApp(subApp)
            .setAppVersion(appVersion)
            .setAppType(appType)
            .setUserToken(userToken)
            .setDeviceToken(deviceToken)
            .setDeviceTimezone()
            .setRequestTimestamp()
            .build()

        val api: NotificationApi = retrofit.create(NotificationApi::class.java)

        val call = api.sendNotificationsMeta(data)

        val callback = CardInvitationsCallback(sharedPreferenceData)
        call!!.enqueue(callback)
    }

    /**
     * Stores the card invitation count from a successful meta response.
     */
    private class CardInvitationsCallback(private val sharedPreferenceData: PreferenceStore) :
        Callback<NotificationMetaDataResponse> {

        /**
         * A failure is only logged at debug level. The stored count keeps its previous value.
         */
        override fun onFailure(call: Call<NotificationMetaDataResponse>, t: Throwable) {
            Timber.d(t)
        }

        override fun onResponse(
            call: Call<NotificationMetaDataResponse>,
            response: Response<NotificationMetaDataResponse>,
        ) {
            // The count is written only when the body, its status, cardInvitations and its new
            // field are all non-null and the status is success ignoring case. Example: new = 3
            // stores 3 under NEW_CARD_INVITATION_COUNT, and new = 0 stores 0. Any other reply
            // leaves the stored value unchanged.
            if (response.body() != null) {
                if (response.body()!!.status != null) {
                    if (response.body()!!.status.equals("success", true)) {
                        if (response.body()!!.cardInvitations != null) {
                            if (response.body()!!.cardInvitations?.`new` != null) {
                                sharedPreferenceData.putInt(
                                    Id123Application.getInstance(),
                                    "NEW_CARD_INVITATION_COUNT",
                                    response.body()!!.cardInvitations!!.`new`!!
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every caller here passes an empty status. errorMessage must be non-null, because the !!
     * throws NullPointerException otherwise.
     */
    private fun createErrorResult(
        status: String,
        errorMessage: String?,
        errorCode: String,
    ): ErrorResult {
        return ErrorResult(status, errorMessage!!, errorCode)
    }

    /**
     * Every FailureResult built here also sets the SessionState upscaled flag to false. Each
     * failed meta reply or meta failure therefore resets that flag as a side effect. errorMessage
     * must also be non-null.
     */
    private fun createFailureResult(
        status: String,
        errorMessage: String?,
        errorCode: String
    ): FailureResult {
        SessionState.getInstance()!!.setUpscaled(false)
        return FailureResult(status, errorMessage!!, errorCode)
    }

    /**
     * utility function to create notification response result
     */
    private fun createResult(response: NotificationDataResponse): ResponseResult {
        return ResponseResult(response)
    }

    /**
     * utility function to create notification meta result
     */
    private fun createMetaResult(response: NotificationMetaDataResponse): MetaResponseResult {
        return MetaResponseResult(response)
    }
}
