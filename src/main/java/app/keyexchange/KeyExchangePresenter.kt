package app.keyexchange

import E7.D_2
import E7.L_2
import E7.n_2
import O7.a_2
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

    /**
     * The view callbacks fire before any network work starts, and the view must not be null.
     */
    fun requestPublicKey(view: LoginCallbacks?, url: String?) {
        this.view = view
        view!!.onLearnMore()
        this.view!!.onRegisterClicked()

        // Full request and response bodies are logged.
        val logging = a_2()
        logging.d(a_2.a_3.BODY)

        // A TLS spec limited to TLS 1.2 and 1.3 is offered first, with n_2.j as the fallback.
        val specs: MutableList<n_2> = ArrayList()
        specs += n_2.a_2(n_2.h)
            .f(L_2.TLS_1_2, L_2.TLS_1_3)
            .a()
            .b()
        specs += n_2.j

        // Three timeouts of 20 seconds each are set on the client.
        val client = D_2.b_2()
            .d(20, TimeUnit.SECONDS)
            .f(20, TimeUnit.SECONDS)
            .i(20, TimeUnit.SECONDS)
            .g(false)
            .a(logging)
            .e(specs)
            .b()

        val retrofit : Retrofit = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(Id123Application.Companion.getInstance().applicationContext))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val apiInterface = retrofit.create(PublicKeyApi::class.java)
        val call = apiInterface.fetchPublicKey(url)

        call!!.enqueue(object : Callback<PublicKeyResponse> {
            override fun onResponse(call: Call<PublicKeyResponse>, response: Response<PublicKeyResponse>) {
                // The view is notified first on every response, whether it succeeded or not.
                this@KeyExchangePresenter.view!!.onLoginSuccess()
                // A body whose status is "success", compared without regard to case, yields a
                // holder. Any other non-null status yields an error with empty details. A body
                // with a null status sends nothing.
                if (response.body() != null) {
                    if (response.body()!!.status != null && response.body()!!.status.equals(
                            "success",
                            true
                        )
                    ) ServiceClientProvider.Companion.getClient()
                        .i(createResponseHolder(response.body())) else if (response.body()!!
                            .status != null
                    ) ServiceClientProvider.Companion.getClient()
                        .i(createResult(
                            response.body()!!.status,
                            "",
                            ""
                        ))
                } else ServiceClientProvider.Companion.getClient()
                    .i(createResult(
                        "", response.message(),
                        "" + response.raw().g()
                    ))
            }

            // Transport failures are reported with the fixed code ENO01. A null error message
            // makes createResult throw.
            override fun onFailure(call: Call<PublicKeyResponse>, error: Throwable) {
                this@KeyExchangePresenter.view!!.onLoginSuccess()
                Timber.d(error)
                ServiceClientProvider.Companion.getClient()
                    .i(createResult("", error.message, "ENO01"))
            }
        })
    }

    private fun createResponseHolder(response: PublicKeyResponse?): PublicKeyHolder {
        return PublicKeyHolder(response!!)
    }

    /**
     * Throws if status or error is null.
     */
    private fun createResult(status: String?, error: String?, code: String): ErrorInfo {
        return ErrorInfo(status!!, error!!, code)
    }
}
