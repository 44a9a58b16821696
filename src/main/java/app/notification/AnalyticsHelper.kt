/*
 * Reports a notification status change to the server and turns the answer into a bus event. Each
 * call to updateNotification builds its own OkHttp client and Retrofit instance. It assembles the
 * request body from its arguments plus the application context, stored preferences and current
 * language, then enqueues the request, so the method returns before the answer arrives. The
 * callback posts an UpdateNotificationResponseEvent or an UpdateNotificationErrorEvent through
 * ServiceClientProvider.getClient(), and logNotificationEvent only forwards to updateNotification.
 */
package app.notification

import com.dorbedex.dorbedex.Id123Application
import com.login.LoginCallbacks
import com.login.ServiceClientProvider
import com.notification.model.UpdateNotificationBodyData
import com.notification.model.UpdateNotificationDataResponse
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

/**
 * Sends a notification's status change (read, archive, read-all, archive-all) to the server
 * (v02/update-notification). The answer is posted on the bus as an [UpdateNotificationResponseEvent],
 * a failure as an [UpdateNotificationErrorEvent].
 */
class AnalyticsHelper {

    /**
     * The callbacks read this field when the request ends rather than capturing the listener per
     * call. If a second call starts before the first answers, both completions notify the second
     * call's listener.
     */
    private var listener: LoginCallbacks? = null

    fun updateNotification(
        id: String?, appVersion: String?, appType: String?, notificationId: String?,
        userToken: String?, deviceToken: String?, action: String?, timestamp: String?,
        listener: LoginCallbacks?, region: String, lastMessageTime: String?, messageCategory: String
    ) {
        this.listener = listener
        // onLearnMore and then onRegisterClicked run before any network work. onLoginSuccess runs
        // once when the request ends, from both onResponse and onFailure.
        listener?.onLearnMore()
        listener?.onRegisterClicked()

        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
        // Encrypted connections are limited to TLS 1.2 or 1.3 with every cipher suite the platform
        // enables. CLEARTEXT in the spec list below also lets a plain http base URL connect.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        // Retries on connection failure are off, and connect, read and write each have a 20-second
        // limit, so a dropped or stalled connection reaches onFailure instead of being retried.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()

        // NullOnEmptyConverterFactory is added before Gson, so Retrofit offers each response body
        // to it first.
        val retrofit = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(Id123Application.getInstance().applicationContext))
            .client(httpClient)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val data = UpdateNotificationBodyData.UpdateNotificationBodyDataBuilder()
            .withContext(Id123Application.getInstance().applicationContext)
            .withSharedPreferenceData(PreferenceStore())
            .withLanguage(LocaleManager.getLanguage(Id123Application.getInstance().applicationContext))
            .withAppVersion(appVersion)
            .withAppType(appType)
            .withId(notificationId)
            .withUserToken(userToken)
            .withDeviceToken(deviceToken)
            .withAction(action)
            .withTimestamp(timestamp)
            .withLastMessageTime(lastMessageTime)
            .withMessageCategory(messageCategory)
            .setDeviceTimezone()
            .setRequestTimestamp()
            .build()

        val api = retrofit.create(UpdateNotificationApi::class.java)
        val call = api.updateNotification(data)
        call!!.enqueue(object : Callback<UpdateNotificationDataResponse?> {
            override fun onResponse(
                call: Call<UpdateNotificationDataResponse?>,
                response: Response<UpdateNotificationDataResponse?>
            ) {
                this@AnalyticsHelper.listener?.onLoginSuccess()
                val body = response.body()
                // The status is matched ignoring case, so "SUCCESS" and "Success" both count as
                // success.
                if (body != null && body.status.equals("success", true)) {
                    ServiceClientProvider.getClient().post(UpdateNotificationResponseEvent(body))
                } else if (body != null) {
                    // Values from the body take precedence over HTTP values. For example, a 200
                    // reply with status "fail" and no errorCode posts the code "200".
                    ServiceClientProvider.getClient().post(
                        UpdateNotificationErrorEvent(body.errorCode ?: response.code().toString(), body.errorMessage ?: response.message())
                    )
                } else {
                    // Retrofit gives no body for non-2xx replies, so a 500 ends here with code
                    // "500" and the HTTP reason phrase.
                    ServiceClientProvider.getClient().post(
                        UpdateNotificationErrorEvent(response.code().toString(), response.message())
                    )
                }
            }

            override fun onFailure(call: Call<UpdateNotificationDataResponse?>, t: Throwable) {
                this@AnalyticsHelper.listener?.onLoginSuccess()
                // The event needs a non-null String, so the message falls back to an empty string
                // when the throwable has none.
                Timber.d(t)
                // The fixed code "ENO01" marks a failure with no HTTP response.
                ServiceClientProvider.getClient().post(UpdateNotificationErrorEvent("ENO01", t.message ?: ""))
            }
        })
    }

    /** The read/archive reports of the notification list: the same update-notification request. */
    fun logNotificationEvent(
        id: String?, appVersion: String?, appType: String?, notificationId: String?,
        userToken: String?, deviceToken: String?, action: String?, timestamp: String?,
        listener: LoginCallbacks?, region: String, lastMessageTime: String?, messageCategory: String
    ) {
        updateNotification(
            id, appVersion, appType, notificationId, userToken, deviceToken, action, timestamp,
            listener, region, lastMessageTime, messageCategory
        )
    }
}
