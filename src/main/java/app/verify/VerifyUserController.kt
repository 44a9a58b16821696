/*
 * Sends a verify-user request and reports its outcome through posted result objects and view
 * callbacks. Each start method stores the view and context in fields, notifies the view twice,
 * builds its own OkHttp client and Retrofit instance, assembles a VerifyBodyData and enqueues the
 * call. The callback calls onLoginSuccess first, then posts a VerifySuccess for a case-insensitive
 * "success" status or a VerifyOutcome otherwise through ServiceClientProvider.getClient(),
 * tracking analytics for server and HTTP failures. Nothing is returned; results reach callers only
 * through what is posted.
 */
package app.verify

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import android.content.Context
import analytics.AnalyticsTracker
import app.prefs.PreferenceStore
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.utilities.ErrorCodeJson
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
import com.lorverel.model.VerifyBodyData
import com.lorverel.model.VerifyDataResponse
import java.util.HashMap
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * One instance holds the latest view, context and log parameters, which both start methods
 * overwrite.
 */
class VerifyUserController : LoginUrls
{
    // Reused for every analytics event from either method and either callback, so its contents
    // outlive a single event.
    private val logParams: HashMap<String, String> = HashMap()
    // Set by each start call and read later inside callbacks, so a callback sees the context from
    // the most recent start call.
    private var context: Context? = null
    // Read through the field when a response arrives, so a later start call's view receives
    // earlier calls' completions.
    private var view: LoginCallbacks? = null
    // A null status, message or errorCode, including when the server omits them, is passed on as
    // an empty string.
    private fun createResult(status: String?, message: String?, errorCode: String?, authToken: String, validationTries: String):VerifyOutcome {
        // Auth token and tries pass through unchanged; every caller in this class passes empty
        // strings for both.
        return VerifyOutcome( status ?: "",  message ?: "",  errorCode ?: "",  authToken, validationTries)

    }

    // Returns null only for a null response; the callbacks call it only after checking the body is
    // non-null.
    private fun createSuccessResult(response:VerifyDataResponse?):VerifySuccess?{
        return if (response != null) VerifySuccess(response) else null
    }

    /**
     * Async Call to the Verify User API using Retrofit
     *
     * @param ctx context used for the request; kept for error message lookups
     * @param mobileNumber User entered mobile number
     * @param appVersion App version
     * @param appType App type
     * @param token Auth token
     * @param verificationCode User entered verification code
     * @param email_or_mobile mobile number or email id
     * @param view callbacks notified before and after the request
     */
    fun startVerifyUser(ctx: Context?, mobileNumber: String?, appVersion: String?,
        appType: String?, token: String?, verificationCode: String?, email_or_mobile: String?,
        view: LoginCallbacks?) {
        // view!! throws before any request is built if view is null; the field is set first so the
        // callbacks can reach it.
        this.view = view
        view!!.onLearnMore()
        // Must be stored before the body builder below, which reads the context field for language
        // and region.
        this.context = ctx
        this.view!!.onRegisterClicked()

        //Retrofit Request
        val interceptor = HttpLoggingInterceptor()
        // BASIC logs the request line and the response status and size, not headers or bodies.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        // Allows only TLS 1.2 and 1.3 on the first spec; cleartext is offered as a second spec in the
        // list.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()
        // 20-second connect, read and write limits; with retries disabled a dropped connection
        // goes to onFailure instead of being retried by OkHttp.
        val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(interceptor)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()
        // Retrofit asks converter factories in the order added, so NullOnEmptyConverterFactory
        // sees each response body before Gson.
        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(ctx))
                .client(client)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        // Language and region come from the context field assigned above, while the context itself
        // is also passed in directly.
        val bd = VerifyBodyData.VerifyBodyDataBuilder()
                .setContext(ctx)
                .setSharedPreferenceData(PreferenceStore())
                .setLanguage(LocaleManager.getLanguage(context) /**User preferred app language */)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(token)
                .setVerificationCode(verificationCode /**user otp*/)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .setRegion(Utils.getRegion(context))
                .build()
        val api = retrofit.create(VerifyUserApi::class.java)
        // Creating the Call sends nothing; enqueue sends it asynchronously and returns at once, so
        // this method ends before any result is posted.
        val call = api.verifyUser(bd)
        call.enqueue(object : Callback<VerifyDataResponse?> {
            override fun onResponse(call: Call<VerifyDataResponse?>?, response: Response<VerifyDataResponse?>?) {
                // Closes the onLearnMore and onRegisterClicked pair from the start of the method;
                // it runs before any result is posted, and onFailure does the same.
                this@VerifyUserController.view!!.onLoginSuccess()
                // Retrofit gives a null body for non-2xx responses, which fall to the HTTP-failure
                // branch below.
                if (response!!.body() != null) {
                    // A body with a null status posts a failure result with an empty status.
                    if (response.body()!!.status != null) {
                        // Case-insensitive, so "Success" and "SUCCESS" also count; any other
                        // value, such as "failed", is treated as a server-side failure.
                        if (response.body()!!.status.equals("success", true)) {
                            ServiceClientProvider.getClient().post(createSuccessResult(response.body()))
                        } else {
                            // The server's status, message and code go into the outcome; null
                            // message or code become empty strings in createResult.
                            ServiceClientProvider.getClient().post(createResult(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode, "", ""))
                            // logParams is a shared field, so it is cleared before each event.
                            logParams.clear()
                            logParams["API"] = "Verify User API"
                            // The cause text is looked up by ErrorCodeJson from the error code and
                            // message, using the context field from the latest start call.
                            logParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, response.body()!!.errorCode, response.body()!!.errorMessage)
                            AnalyticsTracker.trackEvent(AnalyticsTracker.VERIFY_USER_FAILURE, logParams)
                        }
                    } else {
                        ServiceClientProvider.getClient().post(createResult("", response.body()!!.errorMessage, response.body()!!.errorCode, "", ""))
                    }
                } else {
                    // Example: a 404 with reason phrase Not Found posts status "", message "Not
                    // Found" and errorCode "404".
                    ServiceClientProvider.getClient().post(createResult("", response.message(), response.raw().code.toString(), "", ""))
                    logParams["API"] = "Verify User API"
                    logParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, response.raw().code.toString(), response.message())
                    // The HTTP status code is both logged as status-code and used as the key for
                    // the cause lookup above.
                    logParams["status-code"] = response.raw().code.toString()
                    AnalyticsTracker.trackEvent(AnalyticsTracker.VERIFY_USER_HTTP_FAILURE, logParams)
                }
            }

            override fun onFailure(call: Call<VerifyDataResponse?>?, t: Throwable?) {
                // Network errors, timeouts and requests that could not be sent end here rather
                // than in onResponse.
                this@VerifyUserController.view!!.onLoginSuccess()
                Timber.d(t)
                // t!! throws if t is null; a null message becomes an empty string, paired with the
                // fixed code ENO01.
                ServiceClientProvider.getClient().post(createResult("", t!!.message, "ENO01", "", ""))
            }
        })
    }

    /**
     * Async Call to the Verify User API with an action using Retrofit
     *
     * @param ctx context used for the request; kept for error message lookups
     * @param emailId User entered email id
     * @param token Auth token
     * @param appVersion App version
     * @param appType App type
     * @param view callbacks notified before and after the request
     */
    fun startVerifyUserWithAction(ctx: Context?,
                                  emailId: String?,
                                  token: String?,
                                  actionParamToGetUserToken: String?,
                                  mobileOrEmailVerified: String?,
                                  userToken: String?,
                                  deviceToken: String?,
                                  appVersion: String?,
                                  appType: String?,
                                  view: LoginCallbacks?) {
        // Same start sequence as startVerifyUser: the view is notified and the fields are
        // overwritten before the request is built.
        this.view = view
        view!!.onLearnMore()
        this.context = ctx
        this.view!!.onRegisterClicked()

        //Retrofit Request
        val interceptor = HttpLoggingInterceptor()
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        // Client and Retrofit setup repeat startVerifyUser exactly, so a change to one needs
        // copying to the other.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()
        val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(interceptor)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()
        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(ctx))
                .client(client)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        // Unlike startVerifyUser, this body sends an action, user token and device token but no
        // verification code; the context field must already be set for language and region.
        val bd = VerifyBodyData.VerifyBodyDataBuilder()
                .setLanguage(LocaleManager.getLanguage(context) /**User preferred app language */)
                .setContext(ctx)
                .setSharedPreferenceData(PreferenceStore())
                .setAuthToken(token)
                .setAction(actionParamToGetUserToken)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .setRegion(Utils.getRegion(context))
                .build()
        val api = retrofit.create(VerifyUserApi::class.java)
        val call = api.verifyUser(bd)
        // Response handling matches startVerifyUser branch for branch, including the analytics
        // events and the fixed onFailure code.
        call.enqueue(object : Callback<VerifyDataResponse?> {
            override fun onResponse(call: Call<VerifyDataResponse?>?, response: Response<VerifyDataResponse?>?) {
                this@VerifyUserController.view!!.onLoginSuccess()
                if (response!!.body() != null) {
                    if (response.body()!!.status != null) {
                        if (response.body()!!.status.equals("success", true)) {
                            ServiceClientProvider.getClient().post(createSuccessResult(response.body()))
                        } else {
                            ServiceClientProvider.getClient().post(createResult(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode, "", ""))
                            logParams.clear()
                            logParams["API"] = "Verify User API"
                            logParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, response.body()!!.errorCode, response.body()!!.errorMessage)
                            AnalyticsTracker.trackEvent(AnalyticsTracker.VERIFY_USER_FAILURE, logParams)
                        }
                    } else {
                        ServiceClientProvider.getClient().post(createResult("", response.body()!!.errorMessage, response.body()!!.errorCode, "", ""))
                    }
                } else {
                    // Same HTTP-failure mapping as above; e.g. a 500 posts errorCode "500" with
                    // the reason phrase as message.
                    ServiceClientProvider.getClient().post(createResult("", response.message(), response.raw().code.toString(), "", ""))
                    logParams["API"] = "Verify User API"
                    logParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, response.raw().code.toString(), response.message())
                    logParams["status-code"] = response.raw().code.toString()
                    AnalyticsTracker.trackEvent(AnalyticsTracker.VERIFY_USER_HTTP_FAILURE, logParams)
                }
            }

            override fun onFailure(call: Call<VerifyDataResponse?>?, t: Throwable?) {
                this@VerifyUserController.view!!.onLoginSuccess()
                Timber.d(t)
                ServiceClientProvider.getClient().post(createResult("", t!!.message, "ENO01", "", ""))
            }
        })
    }
}
