/*
 * Declares a Retrofit GET whose full or relative URL is supplied on each call.
 */
package app.keyexchange

import publickey.PublicKeyResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface PublicKeyApi {
    @GET
    fun fetchPublicKey(@Url mUrl: String?): Call<PublicKeyResponse>?
}
