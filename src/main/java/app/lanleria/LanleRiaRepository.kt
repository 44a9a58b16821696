/*
 * Builds a fresh OkHttp client and Retrofit instance on each call, assembles a LanleRiaBody from
 * the arguments plus stored preferences, language, region, timezone and timestamp, and enqueues
 * one asynchronous POST. The optional view gets onLearnMore and onRegisterClicked before the
 * request and onLoginSuccess first in whichever callback runs. Three kinds of failure all become
 * LanleRiaError on the ServiceClientProvider bus: a body whose status is not "success", a response
 * without a usable body, and a request that got no response.
 */
package app.lanleria

import android.content.Context
import app.prefs.PreferenceStore
import app.resources.StringIds
import com.lanleria.model.LanleRiaBody
import com.lanleria.model.LanleRiaDataResponse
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
 * Fetches the user's card invitations and posts the result on the event bus: [LanleRiaResult] on
 * success, [LanleRiaError] otherwise.
 */
class LanleRiaRepository : LoginUrls {

    /**
     * Asks for one page (limit, offset) of the invitations sent to any of the given emails. The
     * view's progress shows while the request runs.
     */
    fun getLanleRiaData(
        context: Context,
        app: String?,
        appVersion: String?,
        appType: String?,
        userToken: String?,
        deviceToken: String?,
        limit: Int,
        offset: Int,
        ssoToken: String?,
        identifiers: ArrayList<String>,
        view: LoginCallbacks?
    ) {
        view?.onLearnMore()
        view?.onRegisterClicked()
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        // Twenty-second timeouts, no retry on connection failure, TLS 1.2 or 1.3, and plain http
        // also accepted through CLEARTEXT.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()
        // Retrofit asks converter factories in the order added, so NullOnEmptyConverterFactory is
        // consulted before Gson for the response.
        val retrofit = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(context))
            .client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // limit and offset go into the body unchanged; the page size and position are left to the
        // server.
        val body = LanleRiaBody.LanleRiaBodyBuilder()
            .withContext(context)
            .setSharedPreferenceData(PreferenceStore())
            .withLanguage(LocaleManager.getLanguage(context))
            .withAppVersion(appVersion)
            .withAppType(appType)
            .withUserToken(userToken)
            .withDeviceToken(deviceToken)
            .withRegion(Utils.getRegion(context))
            .withIdentifiers(identifiers)
            .withLimit(limit)
            .withOffset(offset)
            .setDeviceTimezone()
            .setTimestamp()
            .build()

        retrofit.create(LanleRiaApi::class.java).getLanleRiaData(body)
            .enqueue(object : Callback<LanleRiaDataResponse> {
                override fun onResponse(call: Call<LanleRiaDataResponse>, response: Response<LanleRiaDataResponse>) {
                    view?.onLoginSuccess()
                    val data = response.body()
                    if (response.isSuccessful && data != null) {
                        // Compared ignoring case, so "SUCCESS" also counts; a null or any other
                        // status, even with HTTP 200, posts the server's own errorCode and
                        // errorMessage, which may be null.
                        if (data.status.equals("success", ignoreCase = true)) {
                            ServiceClientProvider.getClient().post(LanleRiaResult(data))
                        } else {
                            ServiceClientProvider.getClient().post(LanleRiaError(data.errorCode, data.errorMessage))
                        }
                    } else {
                        // The HTTP status becomes the error code, for example "500"; an empty
                        // reason phrase, as on HTTP/2, is replaced by the app's message.
                        val message = if (response.message().isEmpty()) context.getString(StringIds.emptyResponseMessage) else response.message()
                        ServiceClientProvider.getClient().post(LanleRiaError(response.code().toString(), message))
                    }
                }

                override fun onFailure(call: Call<LanleRiaDataResponse>, t: Throwable) {
                    view?.onLoginSuccess()
                    Timber.tag("LanleRiaRepository").d(t)
                    // ENO01 marks a request that produced no HTTP response at all.
                    ServiceClientProvider.getClient().post(LanleRiaError("ENO01", context.getString(StringIds.requestFailedMessage)))
                }
            })
    }
}
