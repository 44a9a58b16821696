/*
 * Sends the check-user and authenticate-user requests and turns their outcomes into event objects
 * posted through ServiceClientProvider's client rather than returned. Each public method stores
 * the caller's view and context, calls two view hooks, builds a fresh OkHttp client and Retrofit
 * instance, assembles a request body with a builder, and enqueues the call. The callbacks call the
 * view's onLoginSuccess. They post a success wrapper when the body's status equals "success"
 * ignoring case, or an error event otherwise. Errors are recorded in an analytics map field, one
 * per method, kept on the instance.
 */
package com.login

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import analytics.AnalyticsTracker

import android.content.Context

import app.prefs.PreferenceStore

import com.login.model.AuthenticateBodyData
import com.login.model.AuthenticateDataResponse
import com.login.model.CheckUserBodyData
import com.login.model.CheckUserDataResponse
import com.utilities.ErrorCodeJson
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils

import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory


import timber.log.Timber

class LoginRepository2 : LoginUrls{
    private var context: Context? = null
    /**
     * Holds checkUser error details; the same map instance is refilled on each error and handed to
     * AnalyticsTracker.
     */
    private val checkUserAnalytics = HashMap<String, String>()
    /**
     * Same role as checkUserAnalytics, for authenticateUser errors.
     */
    private val authAnalytics = HashMap<String, String>()

    /**
     * Overwritten by each call to checkUser or authenticateUser.
     */
    private var view: LoginCallbacks? = null

    /**
     * Wraps an authenticate response, which may be null, in the object posted on success.
     */
    private fun newAuthSuccessEvent(r_auth_user: AuthenticateDataResponse?) : AuthenticateResponseHolder {
        return AuthenticateResponseHolder(r_auth_user)
    }

    /**
     * Builds the authenticate error event from a status, a message and an error code, or from
     * substitutes such as the HTTP code when no body was parsed.
     */
    private fun newAuthErrorEvent(status: String?, msg: String?, errorCode: String?): LoginRedirectInfo {
        return LoginRedirectInfo(status, msg, errorCode)
    }

    private fun newCheckUserSuccessEvent(c_user: CheckUserDataResponse?) : CheckUserResponseWrapper {
        return CheckUserResponseWrapper(c_user)
    }

    /**
     * Builds the checkUser error event: the first value is a code such as ENO01 or an HTTP status
     * like 404, the second a message.
     */
    private fun newCheckUserErrorEvent(status: String, msg: String?) : TokenPair {
        return TokenPair(status, msg)
    }

    /**
     * Posts identifier, identifier type, app version and type, region, language, device timezone
     * and request timestamp to v02/check-user and reports the result asynchronously through posted
     * events.
     */
    fun checkUser(mContext: Context, token: String?, appVersion: String?, appType: String?, identifier: String?, identifierType: String?, acMin: String?, view: LoginCallbacks?, mRegion: String?) {
        this.view = view
        context = mContext
        // view must be non-null: the !! throws here, before any request is built.
        view!!.onLearnMore()

        this.view!!.onRegisterClicked()

        val client = HttpLoggingInterceptor()
        // BASIC logs only request and response lines with timing and size, not headers or bodies.
        client.setLevel(HttpLoggingInterceptor.Level.BASIC)
        // This spec limits TLS to versions 1.2 and 1.3, with every cipher suite the platform
        // enables.
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()
        // A new client is built per call, with 20-second connect, read and write limits and no
        // automatic retry after a connection failure, so one failure goes straight to onFailure.
        val new_client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(client)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()

        // NullOnEmptyConverterFactory is added before Gson, so Retrofit asks it first for each
        // response body converter.
        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(mContext))
                .client(new_client)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        // create a body with all necessary data
        val checkUserBodyData: CheckUserBodyData = CheckUserBodyData.CheckUserBodyDataBuilder()
                .setContext(mContext)
                .setSharedPreferenceData(PreferenceStore())
                .setLanguage(LocaleManager.getLanguage(mContext))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setIdentifier(identifier)
                .setIdentifierType(identifierType)
                .setDeviceTimezone( )
                .setRequestTimestamp( )
                .setRegion(mRegion)
                .build()

        val versionService: AuthService = retrofit.create(AuthService::class.java)

        // Nothing is sent until enqueue; the request runs on OkHttp's dispatcher and Retrofit
        // delivers the callbacks on the Android main thread.
        val call: Call<CheckUserDataResponse> = versionService.checkUser(checkUserBodyData)
        // Callbacks run later, so they use the view and context passed to this call, even if a
        // later call to either method replaces the fields.
        call.enqueue(object : Callback<CheckUserDataResponse> {
            // A network or conversion failure is logged, then posts TokenPair with code ENO01 and
            // the throwable's message.
            override fun onFailure(call: Call<CheckUserDataResponse>?, t: Throwable?) {
                view!!.onLoginSuccess()
                if (t != null) {
                    Timber.d(t)
                }
                if (t == null) {
                    throw IllegalStateException("Required value was null.")
                }
                ServiceClientProvider.getClient().post(newCheckUserErrorEvent("ENO01", t.message))
            }

            override fun onResponse(call: Call<CheckUserDataResponse>?, response: Response<CheckUserDataResponse>?) {
                view!!.onLoginSuccess()
                // Retrofit gives a null body for non-2xx replies, so the else branch handles HTTP
                // errors; a body whose status is null posts nothing and tracks nothing.
                if (response!!.body() != null) {
                    if (response.body()!!.status != null) {
                        // Compared ignoring case, so SUCCESS or Success also count as success.
                        if (response.body()!!.status.equals("success", true)) {
                            ServiceClientProvider.getClient().post(newCheckUserSuccessEvent(response.body()))
                        } else {
                            ServiceClientProvider.getClient().post(newCheckUserErrorEvent(response.body()!!.errorCode, response.body()!!.errorMessage))
                            // The analytics map is a field reused across calls, so it is cleared
                            // before a body error is tracked.
                            checkUserAnalytics.clear()
                            checkUserAnalytics.put("API", "Check User API")
                            // ErrorCodeJson resolves the cause from the context and the body's
                            // error code and message.
                            checkUserAnalytics.put("cause", ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(mContext, response.body()!!.errorCode, response.body()!!.errorMessage))

                            AnalyticsTracker.track(AnalyticsTracker.ERROR_EVENT, checkUserAnalytics)
                        }
                    }
                } else {
                    // The HTTP code becomes the status text; for example, a 503 reply posts
                    // TokenPair("503", message).
                    ServiceClientProvider.getClient().post(newCheckUserErrorEvent(response.raw().code.toString(), response.message()))
                    checkUserAnalytics.put("API", "Check User API")
                    checkUserAnalytics.put("cause", ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(mContext, response.raw().code.toString(), response.message()))
                    // Only this branch adds status-code; the clear in the body branch removes it
                    // before a later body error is tracked.
                    checkUserAnalytics.put("status-code", response.raw().code.toString())

                    // HTTP failures are reported as HTTP_ERROR_EVENT, separate from body errors,
                    // which use ERROR_EVENT.
                    AnalyticsTracker.track(AnalyticsTracker.HTTP_ERROR_EVENT, checkUserAnalytics)
                }
            }
        })
    }

    /**
     * Follows the same flow as checkUser against v02/authenticate-user, with a body carrying the
     * auth token, action and device details; results arrive as AuthenticateResponseHolder or
     * LoginRedirectInfo.
     */
    fun authenticateUser(mContext: Context  , token: String?, appVersion: String?,
                         appType:String?, authToken:String?, action:String?, deviceId:String?, deviceMake:String?,
                        deviceModel:String?, deviceType:String?, view: LoginCallbacks?) {
        this.view = view
        context = mContext
        view!!.onLearnMore()

        this.view!!.onRegisterClicked()

        val client = HttpLoggingInterceptor()
        client.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()
        // Built per call with the same limits as in checkUser; no client is shared between the two
        // requests.
        val new_client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(client)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()

        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(mContext))
                .client(new_client)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        // create a body with all necessary data
        val authenticateBodyData: AuthenticateBodyData = AuthenticateBodyData.AuthenticateBodyDataBuilder()
                .setContext(mContext)
                .setSharedPreferenceData(PreferenceStore())
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(authToken)
                .setAction(action)
                .setDeviceId(deviceId)
                .setDeviceMake(deviceMake)
                .setDeviceModel(deviceModel)
                .setDeviceType(deviceType)
                .setDeviceTimezone( )
                .setRequestTimestamp( )
                .build()

        val versionService: AuthService = retrofit.create(AuthService::class.java)

        // The call stays idle until the enqueue below starts it.
        val call: Call<AuthenticateDataResponse> = versionService.authenticateUser(authenticateBodyData)
        call.enqueue(object : Callback<AuthenticateDataResponse> {
            override fun onFailure(call: Call<AuthenticateDataResponse>?, t: Throwable?) {
                view!!.onLoginSuccess()
                if (t != null) {
                    Timber.d(t)
                }
                if (t == null) {
                    throw IllegalStateException("Required value was null.")
                }
                // Transport failures here post a LoginRedirectInfo with the throwable's message
                // and the code "ENO01", so authenticate error subscribers receive them.
                ServiceClientProvider.getClient().post(newAuthErrorEvent(t.message, t.message, "ENO01"))
            }

            // Mirrors checkUser's response handling, but each error event carries three values:
            // status, message and error code.
            override fun onResponse(call: Call<AuthenticateDataResponse>?, response: Response<AuthenticateDataResponse>?) {
                view!!.onLoginSuccess()
                if (response!!.body() != null) {
                    if (response.body()!!.status != null) {
                        if (response.body()!!.status.equals("success", true)) {
                            ServiceClientProvider.getClient().post(newAuthSuccessEvent(response.body()))
                        } else {
                            // Here the body's own status text, not a fixed code, becomes the event
                            // status.
                            ServiceClientProvider.getClient().post(newAuthErrorEvent(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode))
                            authAnalytics.clear()
                            authAnalytics.put("API", "Authenticate User API")
                            authAnalytics.put("cause", ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(mContext, response.body()!!.errorCode, response.body()!!.errorMessage))

                            AnalyticsTracker.track(AnalyticsTracker.ERROR_EVENT, authAnalytics)
                        }
                    }
                } else {
                    // Without a body, the raw HTTP message serves as both status and message, and
                    // the code becomes a string; a 401 reply gives error code "401".
                    ServiceClientProvider.getClient().post(newAuthErrorEvent(response.raw().message, response.raw().message, response.raw().code.toString()))
                    authAnalytics.put("API", "Authenticate User API")
                    authAnalytics.put("cause", ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(mContext, response.raw().code.toString(), response.raw().message))
                    // status-code stays in authAnalytics until the next body error clears the map.
                    authAnalytics.put("status-code", response.raw().code.toString())

                    AnalyticsTracker.track(AnalyticsTracker.HTTP_ERROR_EVENT, authAnalytics)
                }
            }
        })
    }
}
