package app.auth.remote

import android.content.Context

import app.prefs.PreferenceStore

import analytics.AnalyticsTracker

import E7.D_2
import E7.L_2
import E7.n_2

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
     * Overwritten by each call, so a pending callback reports to whichever listener was set last.
     */
    private var listener: LoginCallbacks? = null
    private var context: Context? = null
    /**
     * Null in, null out; the null result is still passed on.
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
     * errorMessage and errorCode must be non-null or this throws NullPointerException.
     */
    private fun createAuthError(status: String, errorMessage: String?, errorCode: String?): AuthError {
        return AuthError(status, errorMessage!!, errorCode!!)
    }

    private fun createLogoutResult(response: LogoutDataResponse?): LogoutResult? {
        if (response != null) {
            return LogoutResult(response)
        }
        return null
    }

    private val unlinkLogParams: HashMap<String, String> = HashMap()
    private val logoutLogParams: HashMap<String, String> = HashMap()

    /**
     * listener must be non-null; authToken is not sent in the logout body.
     */
    fun logout(context: Context?, authToken: String?,
               appVersion: String?,
               appType: String?,
               userToken: String?,
               deviceToken: String?,
               listener: LoginCallbacks?, region: String?) {
        this.listener = listener
        this.context = context
        // Both hooks fire before any request is built.
        listener!!.onLearnMore()
        this.listener!!.onRegisterClicked()
        // Rebuilt on every call, with the same settings as in authenticateUser.
        val spec = n_2.a_2(n_2.h)
                .f(L_2.TLS_1_2, L_2.TLS_1_3)
                .a()
                .b()
        // Three settings of 20 seconds each.
        val httpClient = D_2.b_2()
                .d(20, TimeUnit.SECONDS)
                .f(20, TimeUnit.SECONDS)
                .i(20, TimeUnit.SECONDS)
                .g(false)
                .e(listOf(spec, n_2.j))
                .b()
        // Retrofit tries converter factories in the order added, so NullOnEmptyConverterFactory is
        // asked before Gson.
        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(context))
                .client(httpClient).addConverterFactory(NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build()
        val service: AuthService = retrofit.create(AuthService::class.java)

        val logoutBodyCon = LogoutBody.LogoutBodyBuilder()
                .setContext_2(context).setSharedPreferenceData_2(PreferenceStore())
                .setRegion_2(region)
                .setLanguage_2(LocaleManager.getLanguage(context))
                .setAppVersion_2(appVersion)
                .setAppType_2(appType)
                .setUserToken_2(userToken)
                .setDeviceToken_2(deviceToken)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .build()
        service.logout(logoutBodyCon).enqueue(object : Callback<LogoutDataResponse> {
            override fun onFailure(call: Call<LogoutDataResponse>?, throwable: Throwable?) {
                // onLoginSuccess fires on every completion, failure included, before the result is
                // published.
                this@AuthRepository.listener!!.onLoginSuccess()
                Timber.d(throwable)
                // Transport failures use an empty status and the fixed code ENO01; a throwable
                // with a null message makes createAuthError throw.
                ServiceClientProvider.getClient().i(createAuthError("", throwable!!.message, "ENO01"))
            }

            override fun onResponse(call: Call<LogoutDataResponse>?, response: Response<LogoutDataResponse>?) {
                // response is assumed non-null here, unlike in authenticateUser.
                this@AuthRepository.listener!!.onLoginSuccess()
                if (response!!.body() != null) {
                    // A body with a null status publishes nothing and logs nothing.
                    if (response.body()!!.status != null) {
                        // "success" is matched ignoring case.
                        if (response.body()!!.status.equals("success", true)) {
                            ServiceClientProvider.getClient().i(createLogoutResult(response.body()))
                        } else {
                            ServiceClientProvider.getClient().i(createAuthError("", response.body()!!.errorMessage, response.body()!!.errorCode))
                            logoutLogParams["API"] = "Logout API"
                            logoutLogParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@AuthRepository.context, response.body()!!.errorCode, response.body()!!.errorMessage)
                            AnalyticsTracker.trackEvent(AnalyticsTracker.SUCCESS_EVENT, logoutLogParams)
                        }
                    }
                } else {
                    // Retrofit gives a null body for non-2xx responses and when a body converts to
                    // null; the raw response fills the error fields instead.
                    ServiceClientProvider.getClient().i(createAuthError(response.raw().o(),
                            response.raw().o(),
                            response.raw().g().toString()))
                    logoutLogParams["API"] = "Logout API"
                    logoutLogParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@AuthRepository.context, response.raw().g().toString(),
                            response.raw().o())
                    // Only this branch adds status-code; the key stays in the map for later
                    // events.
                    logoutLogParams["status-code"] = response.raw().g().toString()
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
        val spec = n_2.a_2(n_2.h)
                .f(L_2.TLS_1_2, L_2.TLS_1_3)
                .a()
                .b()
        val httpClient = D_2.b_2()
                .d(20, TimeUnit.SECONDS)
                .f(20, TimeUnit.SECONDS)
                .i(20, TimeUnit.SECONDS)
                .g(false)
                .e(listOf(spec, n_2.j))
                .b()
        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(context))
                .client(httpClient).addConverterFactory(NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build()
        val service: AuthService = retrofit.create(AuthService::class.java)
        // The Play Integrity token travels inside the request body.
        val playIntegrityModel = PlayIntegrityModel(playIntegrityToken, "")
        val unlinkbodyCon = UnLinkBody.UnLinkBodyBuilder().setContext_2(context).setSharedPreferenceData_2(PreferenceStore()).setLanguage_2(LocaleManager.getLanguage(context)).setRegion_2(region).setAppVersion_2(appVersion).setAppType_2(appType).setAuthToken_2(authToken).setAction_2(action).setUserToken_2(userToken).setDeviceToken_2(deviceToken).setValue_2(value).setDeviceTimezone().setRequestTimestamp().setPlayIntegrityModel_2(playIntegrityModel).build()

        service.authenticateUser(unlinkbodyCon).enqueue(object : Callback<UnLinkDataResponse> {
            override fun onFailure(call: Call<UnLinkDataResponse>?, throwable: Throwable?) {
                this@AuthRepository.listener!!.onLoginSuccess()
                Timber.d(throwable)
                // createUnlinkError takes nullable fields, so a throwable with a null message
                // still publishes.
                ServiceClientProvider.getClient().i(createUnlinkError("", throwable!!.message, "ENO01"))
            }

            override fun onResponse(call: Call<UnLinkDataResponse>?, response: Response<UnLinkDataResponse>?) {
                this@AuthRepository.listener!!.onLoginSuccess()
                // A null response publishes nothing, and the listener has already been told.
                if (response != null) {
                    if (response.body() != null) {
                        if (response.body()!!.status != null) {
                            if (response.body()!!.status.equals("success", true)) {
                                ServiceClientProvider.getClient().i(createUnlinkResult(response.body()))
                            } else {
                                // The published error carries the server's status; the logout path
                                // passes an empty one.
                                ServiceClientProvider.getClient().i(createUnlinkError(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.erroCode))
                                unlinkLogParams["API"] = "Authenticate User API"
                                // The analytics cause reads message, while the published error
                                // reads errorMessage.
                                unlinkLogParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@AuthRepository.context, response.body()!!.erroCode, response.body()!!.message)
                                AnalyticsTracker.trackEvent(AnalyticsTracker.SUCCESS_EVENT, unlinkLogParams)
                            }
                        }
                    } else {
                        // Same raw-response fallback as logout, with an empty status.
                        ServiceClientProvider.getClient().i(createUnlinkError("", response.raw().o(), response.raw().g().toString()))
                        unlinkLogParams["API"] = "Authenticate User API"
                        unlinkLogParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@AuthRepository.context, response.raw().g().toString(), response.raw().o())
                        unlinkLogParams["status-code"] = response.raw().g().toString()
                        AnalyticsTracker.trackEvent(AnalyticsTracker.FAILURE_EVENT, unlinkLogParams)
                    }
                }
            }
        })
    }

}
