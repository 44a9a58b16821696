/*
 * Builds a fresh OkHttp client and Retrofit instance on each sendResponse call and posts the map
 * as JSON to the callback URL asynchronously. The optional view gets onLearnMore and
 * onRegisterClicked before the request and onLoginSuccess first in either callback; the outcome
 * reaches subscribers only through the ServiceClientProvider bus.
 */
package app.keyexchange

import android.content.Context
import app.resources.StringIds
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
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
 * Posts the user's answer to an identity request to the requester's callback URL and posts the requester's reply on
 * the event bus: [JwtResponseEvent] when it answered, [JwtErrorEvent] when the answer could not be delivered.
 */
class JwtCallbackInteractor : LoginUrls {

    fun sendResponse(context: Context, view: LoginCallbacks?, callbackUrl: String, body: Map<String, Any?>) {
        view?.onLearnMore()
        view?.onRegisterClicked()
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        // Each timeout is 20 seconds, and with retries off a dropped connection goes straight to
        // onFailure.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()
        // Retrofit requires a base URL even with @Url; an absolute callbackUrl replaces it, while
        // a relative one would resolve against it.
        val retrofit = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(context))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(JwtCallbackApi::class.java).postResponse(callbackUrl, body)
            .enqueue(object : Callback<JwtResponseEvent.Body> {
                override fun onResponse(call: Call<JwtResponseEvent.Body>, response: Response<JwtResponseEvent.Body>) {
                    view?.onLoginSuccess()
                    val reply = response.body()
                    // Needs a 2xx status and a parsed body; a 204 reply has no body, so it posts
                    // JwtErrorEvent with code "204".
                    if (response.isSuccessful && reply != null) {
                        ServiceClientProvider.getClient().post(JwtResponseEvent(reply))
                    } else {
                        // HTTP/2 responses have an empty reason phrase, so the app's own message
                        // stands in for it.
                        val message = if (response.message().isEmpty()) context.getString(StringIds.emptyResponseMessage) else response.message()
                        ServiceClientProvider.getClient().post(JwtErrorEvent(response.code().toString(), message, "failure"))
                    }
                }

                override fun onFailure(call: Call<JwtResponseEvent.Body>, t: Throwable) {
                    view?.onLoginSuccess()
                    Timber.tag("JwtCallbackInteractor").d(t)
                    // No HTTP status exists here, so the fixed code "ENO01" is posted; the
                    // throwable is only logged.
                    ServiceClientProvider.getClient().post(JwtErrorEvent("ENO01", context.getString(StringIds.requestFailedMessage), "failure"))
                }
            })
    }
}
