/*
 * Sends logout and authenticate-user requests through Retrofit and reports their outcomes by
 * posting result or error objects to ServiceClientProvider.getClient(). Each public method stores
 * the listener and context in fields, fires two listener callbacks, builds a fresh OkHttp client,
 * Retrofit instance and AuthService, then enqueues one asynchronous POST. Every callback first
 * calls onLoginSuccess on the stored listener. It then posts a success wrapper, an error built
 * from the response body, or an error built from the raw HTTP response. Non-success outcomes other
 * than transport failures also record an AnalyticsTracker failure event, using a per-endpoint
 * parameter map kept across calls.
 */
package app.auth.remote

import android.content.Context

import app.prefs.PreferenceStore

import analytics.AnalyticsTracker

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.login.model.PlayIntegrityModel
import com.dorrivio.model.LogoutBody
import com.dorrivio.model.LogoutDataResponse
import com.dorrivio.model.UnLinkBody
import com.dorrivio.model.UnLinkDataResponse
import com.utilities.ErrorCodeJson
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Authentication repository with Retrofit API
 */
class AuthRepository : LoginUrls {

    /**
     * Each public call overwrites this field, and the enqueued callbacks read it. A callback
     * therefore sees the listener stored by the most recent call, not necessarily the one passed
     * with its own request.
     */
    private var listener: LoginCallbacks? = null
    /**
     * Stored with the listener so callbacks can resolve error text through ErrorCodeJson; it
     * follows the same most-recent-call rule.
     */
    private var context: Context? = null
    /**
     * Returns null only for a null response; the only caller passes a body it has already checked
     * is non-null.
     */
    private fun createUnlinkResult(response: UnLinkDataResponse?): UnlinkResult? {
        if (response != null) {
            return UnlinkResult(response)
        }
        return null
    }

    private fun createUnlinkError(status: String?, errorMessage: String?, errorCode: String?): UnlinkErrorEvent {
        return UnlinkErrorEvent(status, errorMessage, errorCode)
    }

    /**
     * Requires non-null errorMessage and errorCode: the !! conversions throw NullPointerException
     * otherwise.
     */
    private fun createAuthError(status: String, errorMessage: String?, errorCode: String?): AuthError {
        return AuthError(status, errorMessage!!, errorCode!!)
    }

    /**
     * Same null rule as createUnlinkResult; the caller only reaches it with a non-null body.
     */
    private fun createLogoutResult(response: LogoutDataResponse?): LogoutResult? {
        if (response != null) {
            return LogoutResult(response)
        }
        return null
    }

    /**
     * Both maps live as long as the repository, so keys set on one failure persist into the next.
     * API and cause are overwritten each time, and each branch adds or removes status-code itself.
     */
    private val unlinkLogParams: HashMap<String, String> = HashMap()
    private val logoutLogParams: HashMap<String, String> = HashMap()

    fun logout(context: Context?, authToken: String?,
               appVersion: String?,
               appType: String?,
               userToken: String?,
               deviceToken: String?,
               listener: LoginCallbacks?, region: String?) {
        this.listener = listener
        this.context = context
        // Both listener callbacks run synchronously on the calling thread before any network work
        // starts.
        listener!!.onLearnMore()
        this.listener!!.onRegisterClicked()
        // The client accepts the modern TLS spec restricted to TLS 1.2 and 1.3, plus cleartext for
        // http base URLs.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()
        // A new client is built on every call. With 20-second connect, read and write timeouts and
        // connection retry disabled, a dead route reaches onFailure without an automatic second
        // attempt.
        val httpClient = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()
        // Retrofit tries converter factories in the order added, so NullOnEmptyConverterFactory
        // gets the first chance at each body before Gson.
        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(context))
                .client(httpClient).addConverterFactory(NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build()
        val service: AuthService = retrofit.create(AuthService::class.java)

        // Language comes from LocaleManager and preferences from a new PreferenceStore; the
        // timezone and timestamp setters take no arguments, so the builder supplies those values
        // itself.
        val logoutBodyCon = LogoutBody.LogoutBodyBuilder()
                .setContext(context).setSharedPreferenceData(PreferenceStore())
                .setRegion(region)
                .setLanguage(LocaleManager.getLanguage(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .build()
        // enqueue runs the request asynchronously; exactly one of onFailure or onResponse runs
        // later.
        service.logout(logoutBodyCon).enqueue(object : Callback<LogoutDataResponse> {
            override fun onFailure(call: Call<LogoutDataResponse>?, throwable: Throwable?) {
                this@AuthRepository.listener!!.onLoginSuccess()
                Timber.d(throwable)
                // Transport failures use an empty status and the fixed code ENO01; a throwable
                // with a null message publishes an empty message.
                ServiceClientProvider.getClient().post(createAuthError("", throwable!!.message ?: "", "ENO01"))
            }

            override fun onResponse(call: Call<LogoutDataResponse>?, response: Response<LogoutDataResponse>?) {
                this@AuthRepository.listener!!.onLoginSuccess()
                // A non-null body with a null status posts nothing; only onLoginSuccess has run.
                if (response!!.body() != null) {
                    if (response.body()!!.status != null) {
                        // The status match ignores case, so "Success" or "SUCCESS" also count as
                        // success.
                        if (response.body()!!.status.equals("success", true)) {
                            ServiceClientProvider.getClient().post(createLogoutResult(response.body()))
                        } else {
                            // On a server-reported failure the status is left empty and the body's
                            // errorMessage and errorCode are published; the same pair then builds
                            // the analytics cause.
                            ServiceClientProvider.getClient().post(createAuthError("", response.body()!!.errorMessage, response.body()!!.errorCode))
                            logoutLogParams.remove("status-code")
                            logoutLogParams["API"] = "Logout API"
                            logoutLogParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@AuthRepository.context, response.body()!!.errorCode, response.body()!!.errorMessage)
                            AnalyticsTracker.trackEvent(AnalyticsTracker.FAILURE_EVENT, logoutLogParams)
                        }
                    }
                } else {
                    // With no parsed body, for example on an HTTP 500, the raw reason phrase fills
                    // both status and message and the code becomes "500".
                    ServiceClientProvider.getClient().post(createAuthError(response.raw().message,
                            response.raw().message,
                            response.raw().code.toString()))
                    logoutLogParams["API"] = "Logout API"
                    logoutLogParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@AuthRepository.context, response.raw().code.toString(),
                            response.raw().message)
                    // Only this branch adds status-code; the error branches above remove it again.
                    logoutLogParams["status-code"] = response.raw().code.toString()
                    AnalyticsTracker.trackEvent(AnalyticsTracker.FAILURE_EVENT, logoutLogParams)
                }
            }
        })
    }

    fun authenticateUser(context: Context?, loginName: String?,
                         appVersion: String?,
                         appType: String?,
                         authToken: String?,
                         action: String?,
                         purpose: String?,
                         userToken: String?,
                         deviceToken: String?,
                         value: String?,
                         listener: LoginCallbacks?, playIntegrityToken: String, region: String?) {
        this.listener = listener
        this.context = context
        listener!!.onLearnMore()
        this.listener!!.onRegisterClicked()
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()
        val httpClient = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()
        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(context))
                .client(httpClient).addConverterFactory(NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build()
        val service: AuthService = retrofit.create(AuthService::class.java)
        // The Play Integrity token travels inside the request body, not as a header.
        val playIntegrityModel = PlayIntegrityModel(playIntegrityToken, "")
        // Besides the fields the logout body also uses, this body carries authToken, action, value
        // and the integrity model.
        val unlinkbodyCon = UnLinkBody.UnLinkBodyBuilder().setContext(context).setSharedPreferenceData(PreferenceStore()).setLanguage(LocaleManager.getLanguage(context)).setRegion(region).setAppVersion(appVersion).setAppType(appType).setAuthToken(authToken).setAction(action).setUserToken(userToken).setDeviceToken(deviceToken).setValue(value).setDeviceTimezone().setRequestTimestamp().setPlayIntegrityModel(playIntegrityModel).build()

        service.authenticateUser(unlinkbodyCon).enqueue(object : Callback<UnLinkDataResponse> {
            override fun onFailure(call: Call<UnLinkDataResponse>?, throwable: Throwable?) {
                this@AuthRepository.listener!!.onLoginSuccess()
                Timber.d(throwable)
                // Unlike logout, the throwable's message is passed as is, so it may be null;
                // UnlinkErrorEvent accepts nullable fields.
                ServiceClientProvider.getClient().post(createUnlinkError("", throwable!!.message, "ENO01"))
            }

            override fun onResponse(call: Call<UnLinkDataResponse>?, response: Response<UnLinkDataResponse>?) {
                this@AuthRepository.listener!!.onLoginSuccess()
                // A null response is skipped silently after onLoginSuccess, and a non-null body
                // with a null status likewise posts nothing.
                if (response != null) {
                    if (response.body() != null) {
                        if (response.body()!!.status != null) {
                            if (response.body()!!.status.equals("success", true)) {
                                ServiceClientProvider.getClient().post(createUnlinkResult(response.body()))
                            } else {
                                // The body's own status is forwarded, with erroCode as the error
                                // code; the analytics cause below is built from erroCode and the
                                // body's message field, not errorMessage.
                                ServiceClientProvider.getClient().post(createUnlinkError(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.erroCode))
                                // Clears any status-code left by an earlier raw-response failure,
                                // so this event carries only API and cause.
                                unlinkLogParams.remove("status-code")
                                unlinkLogParams["API"] = "Authenticate User API"
                                unlinkLogParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@AuthRepository.context, response.body()!!.erroCode, response.body()!!.message)
                                AnalyticsTracker.trackEvent(AnalyticsTracker.FAILURE_EVENT, unlinkLogParams)
                            }
                        }
                    } else {
                        // The status is empty here, whereas the logout equivalent uses the reason
                        // phrase as status; code and message come from the raw HTTP response.
                        ServiceClientProvider.getClient().post(createUnlinkError("", response.raw().message, response.raw().code.toString()))
                        unlinkLogParams["API"] = "Authenticate User API"
                        unlinkLogParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@AuthRepository.context, response.raw().code.toString(), response.raw().message)
                        unlinkLogParams["status-code"] = response.raw().code.toString()
                        AnalyticsTracker.trackEvent(AnalyticsTracker.FAILURE_EVENT, unlinkLogParams)
                    }
                }
            }
        })
    }

}
