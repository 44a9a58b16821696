package app.keyexchange

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The requester's callback: the full URL comes from the identity request, so the Retrofit base URL is not used.
 */
interface JwtCallbackApi {
    @POST
    fun postResponse(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<JwtResponseEvent.Body>
}
