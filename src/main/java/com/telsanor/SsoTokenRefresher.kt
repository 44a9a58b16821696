/*
 * Sends one activate-cards request through an OkHttp and Retrofit client that is built fresh on
 * every call, and reports the outcome asynchronously. refreshSsoToken stores the LoginCallbacks
 * and fires two of its hooks. It then assembles the request body from the passed app and session
 * values and enqueues the call. When the reply arrives, the result is posted on
 * ServiceClientProvider.client: an ActivateCardResponseEvent for a "success" status, otherwise a
 * SyncErrorInfo, with error cases also reported to AnalyticsTracker.
 */
package com.telsanor

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import app.prefs.PreferenceStore
import analytics.AnalyticsTracker

import android.content.Context

import com.telsanor.model.ActivateCardBodyData
import com.telsanor.model.ActivateCardResponse
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.utilities.ErrorCodeJson
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
import com.utilities.UtilsNew

import java.util.HashMap
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class SsoTokenRefresher() : LoginUrls {

    /**
     * The reply handlers read this field when the reply arrives, not when the request is sent, so
     * a later call on the same instance replaces the listener that earlier pending requests will
     * notify.
     */
    private var callback: LoginCallbacks? = null
    /**
     * Reused across calls on this instance; it holds the keys API, cause and status-code.
     */
    private val trackingData :HashMap<String, String> =HashMap()

    /**
     * A null status or message becomes an empty string, while errorCode must already be non-null.
     */
    private fun buildSyncError(
        status: String?, errorMessage: String?, errorCode: String
    ) = SyncErrorInfo(status ?: "", errorMessage ?: "", errorCode)

    private fun buildSyncResponse(response: ActivateCardResponse?) = ActivateCardResponseEvent(response)

    fun refreshSsoToken(appContext: Context?, appCode: String?, appVersion: String?, channel: String?,
                        packageId: String?, sessionId: String?, pushToken: String?, sub: String?,
                        bankId: String?, callback: LoginCallbacks?, region: String?) {
        this.callback = callback
        callback?.onLearnMore()
        this.callback?.onRegisterClicked()
        // BASIC logs only the request and response lines, not headers or bodies.
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC

        // Narrows the modern TLS spec to versions 1.2 and 1.3; the CLEARTEXT spec added below is
        // what lets a plain http base URL connect.
        val tlsConnectionSpecs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3).allEnabledCipherSuites().build()
        // Connect, read and write each get their own 20-second limit, and with retries off a
        // dropped connection goes straight to onFailure.
        val builder: OkHttpClient = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false)
                .addInterceptor(logging).connectionSpecs(listOf(tlsConnectionSpecs, ConnectionSpec.CLEARTEXT)).build()
        val retrofit = Retrofit.Builder().baseUrl(Utils.getBaseUrl(appContext)).client(builder)
                .addConverterFactory(NullOnEmptyConverterFactory()) // for empty response body default case
                .addConverterFactory(GsonConverterFactory.create()).build()
        val sharedPreferenceData = PreferenceStore()
        // Language, source IdP, timezone and timestamp are read when the body is built, not passed
        // in.
        val activateBodyData = ActivateCardBodyData.ActivateBodyDataBuilder().setContext(appContext)
                .setSharedPreferenceData(sharedPreferenceData).setAppVersion(appVersion)
                .setAppType(channel).setSubApp(packageId).setToken(sessionId).setRegion(region)
                .setDeviceToken(pushToken).setLanguage(LocaleManager.getLanguage(appContext))
                .setUserToken(sub)
                .setSourceIdp(UtilsNew.getCurrentSourceIdp()).setDeviceTimezone().setRequestTimestamp()
                .build()
        val api = retrofit.create(DashboardApi::class.java)
        // The safe call means no event is posted at all if activateCards returns null.
        api.activateCards(activateBodyData)?.enqueue(
            object : Callback<ActivateCardResponse?> {
                override fun onResponse(call: Call<ActivateCardResponse?>, response: Response<ActivateCardResponse?>) {
                    // Fires for every HTTP reply, including error statuses and non-2xx codes.
                    this@SsoTokenRefresher.callback?.onLoginSuccess()
                    val body = response.body()
                    if (body != null) {
                        // The comparison ignores case, so "SUCCESS" also takes this branch.
                        if (body.status.equals("success", ignoreCase = true)) ServiceClientProvider.client.post(buildSyncResponse(body))
                        else {
                            // The error message is looked up in the app's assets by errorCode,
                            // with the server's message passed along; status is sent as empty.
                            ServiceClientProvider.client.post(buildSyncError("", ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(appContext, body.errorCode, body.errorMessage), body.errorCode ?: ""))
                            // trackingData is a shared field, so it is cleared before this
                            // report is built.
                            trackingData.clear()
                            trackingData["API"] = "Refresh SSO Token API"
                            trackingData["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(appContext, body.errorCode, body.errorMessage)
                            AnalyticsTracker.trackEvent(AnalyticsTracker.API_ERROR_EVENT, trackingData)
                        }
                    } else {
                        // Non-2xx replies, for which Retrofit leaves the body null, land here; for
                        // example, a 404 posts error code "404" with the HTTP reason phrase.
                        ServiceClientProvider.client.post(buildSyncError(null, response.message(), response.code().toString()))
                        trackingData["API"] = "Refresh SSO Token API"
                        trackingData["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(appContext, response.code().toString(), response.message())
                        // Only this branch sets status-code.
                        trackingData["status-code"] =response.code().toString()
                        AnalyticsTracker.trackEvent(AnalyticsTracker.HTTP_ERROR_EVENT, trackingData)
                    }
                }

                // Reached on network errors or when the reply cannot be converted.
                override fun onFailure(call: Call<ActivateCardResponse?>, t: Throwable) {
                    this@SsoTokenRefresher.callback?.onLoginSuccess()
                    Timber.d(t)
                    // The fixed code ENO01 separates transport failures from the codes the server
                    // returns.
                    ServiceClientProvider.client.post(buildSyncError(null, t.message, "ENO01"))
                }
            })
    }
}
