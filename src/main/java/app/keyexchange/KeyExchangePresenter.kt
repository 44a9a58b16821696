/*
 * Fetches a public key over HTTP and reports the outcome through ServiceClientProvider's client.
 * requestPublicKey keeps the view, calls two of its callbacks, builds a new OkHttp client and
 * Retrofit instance on each call, and enqueues an asynchronous GET. Both callbacks first call the
 * view's onLoginSuccess. They then post a PublicKeyHolder for a success status or an ErrorInfo
 * otherwise, so the view must still be non-null when the answer arrives.
 */
package app.keyexchange

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import com.dorbedex.dorbedex.Id123Application
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.utilities.Utils
import publickey.PublicKeyResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.util.concurrent.TimeUnit

class KeyExchangePresenter:LoginUrls {

    private var view:LoginCallbacks? = null

    fun requestPublicKey(view: LoginCallbacks?, url: String?) {
        this.view = view
        // A null view throws here, before any request is made.
        view!!.onLearnMore()
        this.view!!.onRegisterClicked()

        // Only the request and response lines are logged, not the bodies.
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        // A TLS spec limited to TLS 1.2 and 1.3 is offered first, with cleartext as the fallback.
        val specs: MutableList<ConnectionSpec> = ArrayList()
        specs += ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        specs += ConnectionSpec.CLEARTEXT

        // Each timeout is 20 seconds, and with retries off, a single failed connection attempt
        // goes straight to onFailure.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(specs)
            .build()

        val retrofit : Retrofit = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(Id123Application.Companion.getInstance().applicationContext))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val apiInterface = retrofit.create(PublicKeyApi::class.java)
        // Retrofit resolves a relative url against the base URL, while an absolute url replaces
        // it; the result arrives later through the callback.
        val call = apiInterface.fetchPublicKey(url)

        call!!.enqueue(object : Callback<PublicKeyResponse> {
            override fun onResponse(call: Call<PublicKeyResponse>, response: Response<PublicKeyResponse>) {
                this@KeyExchangePresenter.view!!.onLoginSuccess()
                // Retrofit gives a null body for a non-2xx reply, so for example a 404 posts
                // ErrorInfo with an empty status, the HTTP message and the code "404".
                if (response.body() != null) {
                    // A status matching "success", ignoring case, posts the whole body; any other
                    // non-null status posts ErrorInfo(status, "", ""); a body whose status is null
                    // posts nothing.
                    if (response.body()!!.status != null && response.body()!!.status.equals(
                            "success",
                            true
                        )
                    ) ServiceClientProvider.Companion.getClient()
                        .post(createResponseHolder(response.body())) else if (response.body()!!
                            .status != null
                    ) ServiceClientProvider.Companion.getClient()
                        .post(createResult(
                            response.body()!!.status,
                            "",
                            ""
                        ))
                } else ServiceClientProvider.Companion.getClient()
                    .post(createResult(
                        "", response.message(),
                        "" + response.raw().code
                    ))
            }

            // Transport failures are reported with the fixed code ENO01. A null error message
            // is reported as empty details.
            override fun onFailure(call: Call<PublicKeyResponse>, error: Throwable) {
                this@KeyExchangePresenter.view!!.onLoginSuccess()
                Timber.d(error)
                ServiceClientProvider.Companion.getClient()
                    .post(createResult("", error.message ?: "", "ENO01"))
            }
        })
    }

    private fun createResponseHolder(response: PublicKeyResponse?): PublicKeyHolder {
        return PublicKeyHolder(response!!)
    }

    private fun createResult(status: String?, error: String?, code: String): ErrorInfo {
        // The !! never fires for the current callers, which pass a status already checked for
        // null, OkHttp's message, or an error message defaulted to empty.
        return ErrorInfo(status!!, error!!, code)
    }
}
