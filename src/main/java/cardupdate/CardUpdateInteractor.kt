/*
 * Sends the user's answer to a card invitation and reports the outcome as a bus event.
 * getJalbeVelData builds a fresh OkHttp client and Retrofit instance per call and fills the
 * request body from its arguments plus the context's language and region. It then enqueues the
 * POST, so the method returns at once. The callback posts CardUpdateInvitationResult or
 * CardUpdateInvitationError through ServiceClientProvider.getClient().
 */
package cardupdate

import android.content.Context
import app.resources.StringIds
import com.jalbevel.model.JalbeVelBody
import com.jalbevel.model.JalbeVelDataResponse
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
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
 * Sends the user's answer to a card invitation and posts the result on the event bus:
 * [CardUpdateInvitationResult] on success, [CardUpdateInvitationError] otherwise.
 */
class CardUpdateInteractor : LoginUrls {

    fun getJalbeVelData(
        context: Context,
        app: String?,
        appVersion: String?,
        appType: String?,
        userToken: String?,
        deviceToken: String?,
        invitationId: String?,
        action: String?,
        view: LoginCallbacks?,
        ssoToken: String?
    ) {
        // The view hears onLearnMore and onRegisterClicked before the request, and onLoginSuccess
        // once the request ends, whether it succeeded or failed. The view is captured per call, so
        // overlapping calls each reach their own view.
        view?.onLearnMore()
        view?.onRegisterClicked()
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        // Twenty-second limits with retries off make a lost connection end in onFailure rather
        // than be retried.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(context))
            .client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Region comes from Utils.getRegion, and the builder fills the timezone and timestamp
        // itself.
        val body = JalbeVelBody.JalbeVelBodyBuilder()
            .setContext(context)
            .setLanguage(LocaleManager.getLanguage(context))
            .setAppVersion(appVersion)
            .setAppType(appType)
            .setUserToken(userToken)
            .setDeviceToken(deviceToken)
            .setInvitationId(invitationId)
            .setAction(action)
            .setRegion(Utils.getRegion(context))
            .setDeviceTimezone()
            .setTimestamp()
            .build()

        retrofit.create(CardUpdateApi::class.java).getJalbeVelData(body)
            .enqueue(object : Callback<JalbeVelDataResponse> {
                override fun onResponse(call: Call<JalbeVelDataResponse>, response: Response<JalbeVelDataResponse>) {
                    view?.onLoginSuccess()
                    val data = response.body()
                    // A 2xx reply with a body is judged by its status field, matched ignoring
                    // case. Any other status posts the server's own errorCode and errorMessage.
                    if (response.isSuccessful && data != null) {
                        if (data.status.equals("success", ignoreCase = true)) {
                            ServiceClientProvider.getClient().post(CardUpdateInvitationResult(data))
                        } else {
                            ServiceClientProvider.getClient().post(CardUpdateInvitationError(data.errorCode, data.errorMessage))
                        }
                    } else {
                        // Non-2xx or bodiless replies post the HTTP code, such as "404". An empty
                        // reason phrase, as HTTP/2 replies have, is replaced by the
                        // emptyResponseMessage string.
                        val message = if (response.message().isEmpty()) context.getString(StringIds.emptyResponseMessage) else response.message()
                        ServiceClientProvider.getClient().post(CardUpdateInvitationError(response.code().toString(), message))
                    }
                }

                override fun onFailure(call: Call<JalbeVelDataResponse>, t: Throwable) {
                    view?.onLoginSuccess()
                    Timber.tag("CardUpdateInteractor").d(t)
                    // Transport failures post code ENO01 with the localized requestFailedMessage
                    // instead of the throwable's text, which goes only to the log.
                    ServiceClientProvider.getClient().post(CardUpdateInvitationError("ENO01", context.getString(StringIds.requestFailedMessage)))
                }
            })
    }
}
