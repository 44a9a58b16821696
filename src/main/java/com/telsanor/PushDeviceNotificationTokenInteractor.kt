/*
 * Registers the device's notification token with the backend and reports the outcome as events.
 * Each registerDeviceNotificationToken call builds its own OkHttp client and Retrofit instance,
 * assembles the request body with PushDeviceNotificationTokenBodyDataBuilder and enqueues the
 * DashboardApi call, so the method returns before any result arrives. The callback posts either a
 * PushTokenDataHolder or a PushDeviceNotificationTokenErrorEvent through
 * ServiceClientProvider.getClient(). A non-success status and a missing body also log an analytics
 * event built in the shared eventParams map, using the context stored by the latest call.
 */
package com.telsanor


import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import android.content.Context

import app.prefs.PreferenceStore

import com.telsanor.model.PushDeviceNotificationTokenBodyData
import com.telsanor.model.PushDeviceNotificationTokenBodyData.PushDeviceNotificationTokenBodyDataBuilder
import com.telsanor.model.PushDeviceNotificationTokenDataResponse
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.utilities.ErrorCodeJson
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils

import java.util.HashMap
import java.util.concurrent.TimeUnit


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

import analytics.AnalyticsTracker

class PushDeviceNotificationTokenInteractor : LoginUrls {

    /**
     * Every registration call writes this and the callback reads it later, so a second call made
     * before the first response arrives replaces the context that the first callback uses.
     */
    private lateinit var context: Context

    /**
     * Shared across calls; cleared before a failure event so keys from an earlier failure, such as
     * "status-code", do not carry over.
     */
    private val eventParams = HashMap<String, String>()


    /**
     * Used for every failure outcome; callers pass a server error code, an HTTP status code or
     * "ENO01" as the code.
     */
    private fun newErrorEvent(
        status: String?,
        errorMessage: String?,
        errorCode: String
    ): PushDeviceNotificationTokenErrorEvent {
        // A missing status or message from the server becomes "".
        return PushDeviceNotificationTokenErrorEvent(status ?: "", errorMessage ?: "", errorCode)
    }


    private fun newResponseEvent(response: PushDeviceNotificationTokenDataResponse): PushTokenDataHolder {
        return PushTokenDataHolder(response)
    }

    fun registerDeviceNotificationToken(
        mContext: Context,
        appVersion: String?,
        appType: String?,
        subApp: String?,
        silentModeStatus: String?,
        notificationModeStatus: String?,
        userToken: String?,
        pushKitToken: String?,
        deviceToken: String?,
        deviceNotificationToken: String?,
        deviceId: String?,
        region: String?
    ) {
        // Must be stored before enqueueing, since the callback reads this lateinit field and would
        // throw if it were unset.
        context = mContext
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()

        // Rebuilt on each call with 20-second timeouts; with retries off, a dropped connection is
        // reported to onFailure instead of being tried again.
        val client = OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()


        val doExpCertOkHttpClient = client

        // Retrofit consults converter factories in the order they are added, so
        // NullOnEmptyConverterFactory is asked before Gson.
        val retrofitExp = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(mContext))
            .client(doExpCertOkHttpClient)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        var pushDeviceNotificationTokenBodyData: PushDeviceNotificationTokenBodyData? = null
        // The two builds differ only in setDeviceNotificationToken: when Utils.isNull holds for
        // the token the field is left unset, otherwise the token is sent; the timestamp and region
        // setters merely run in swapped order.
        if (Utils.isNull(deviceNotificationToken)) {
            pushDeviceNotificationTokenBodyData =
                PushDeviceNotificationTokenBodyDataBuilder()
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setContext(mContext)
                    .setSharedPreferenceData(PreferenceStore())
                    .setUserToken(userToken)
                    .setLanguage(LocaleManager.getLanguage(mContext))
                    .setDeviceToken(deviceToken)
                    .setDeviceId(deviceId)
                    .setDeviceTimezone()
                    .setRegion(region)
                    .setRequestTimestamp()
                    .build()
        } else {
            pushDeviceNotificationTokenBodyData = PushDeviceNotificationTokenBodyDataBuilder()
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setContext(mContext)
                .setSharedPreferenceData(PreferenceStore())
                .setUserToken(userToken)
                .setLanguage(LocaleManager.getLanguage(mContext))
                .setDeviceToken(deviceToken)
                .setDeviceId(deviceId)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .setRegion(region)
                .setDeviceNotificationToken(deviceNotificationToken)
                .build()
        }

        val loginEndPoint = retrofitExp.create(
            DashboardApi::class.java
        )

        // If registerDeviceToken returns null, the safe call skips enqueue and no event is posted
        // at all.
        loginEndPoint.registerDeviceToken(pushDeviceNotificationTokenBodyData)?.enqueue(object :
            Callback<PushDeviceNotificationTokenDataResponse?> {
            override fun onFailure(call: Call<PushDeviceNotificationTokenDataResponse?>, error: Throwable) {
                // Timeouts, refused connections and TLS errors land here, and no analytics event
                // is logged on this path.
                Timber.d(error)
                // A null exception message becomes ""; "ENO01" marks a transport failure.
                ServiceClientProvider.getClient().post(newErrorEvent("", error.message, "ENO01"))
            }

            override fun onResponse(
                call: Call<PushDeviceNotificationTokenDataResponse?>,
                response: Response<PushDeviceNotificationTokenDataResponse?>
            ) {
                // body() is null for every non-2xx status, since Retrofit then keeps the content
                // in errorBody(), so HTTP errors take the last branch.
                val body = response.body()
                if (body != null) {
                    // A body whose status is null posts an error event.
                    if (body.status != null) {
                        // Matching ignores case, so "SUCCESS" also counts; any other non-null
                        // status is a server-reported failure.
                        if (body.status.equals("success", ignoreCase = true)) {
                            ServiceClientProvider.getClient().post(
                                newResponseEvent(
                                    body
                                )
                            )
                        } else {
                            ServiceClientProvider.getClient().post(
                                newErrorEvent(
                                    body.status,
                                    body.errorMessage,
                                    body.errorCode.toString()
                                )
                            )
                            eventParams.clear()
                            eventParams["API"] = "Sync API"
                            // The cause is looked up from the HTTP status and reason, not from the
                            // body's error code, so a 200 reply with status "failed" is looked up
                            // as code "200".
                            eventParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                                context,
                                response.raw().code.toString(),
                                response.message()
                            )
                            AnalyticsTracker.logEvent(AnalyticsTracker.SYNC_API_FAILURE, eventParams)
                        }
                    } else {
                        // This path logs no analytics event, and the null status reaches
                        // subscribers as "".
                        ServiceClientProvider.getClient().post(
                            newErrorEvent(
                                body.status,
                                body.errorMessage,
                                body.errorCode.toString()
                            )
                        )
                    }
                } else {
                    // Example: a 500 reply posts status "", the reason phrase and code "500", then
                    // logs SYNC_API_HTTP_ERROR with status-code "500".
                    ServiceClientProvider.getClient().post(
                        newErrorEvent(
                            "",
                            response.raw().message,
                            response.raw().code.toString()
                        )
                    )
                    // No clear is needed here because this branch sets all three keys that any
                    // branch writes, overwriting stale values.
                    eventParams["API"] = "Sync API"
                    eventParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        context,
                        response.raw().code.toString(),
                        response.message()
                    )
                    eventParams["status-code"] =
                        response.raw().code.toString()
                    AnalyticsTracker.logEvent(AnalyticsTracker.SYNC_API_HTTP_ERROR, eventParams)
                }
            }
        })


    }

    companion object
}
