/*
 * Retrofit interface that POSTs a VerifyBodyData as the request body to v02/verify-user and yields
 * a Call of VerifyDataResponse.
 */
package app.verify

import com.lorverel.model.VerifyBodyData
import com.lorverel.model.VerifyDataResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface VerifyUserApi
{
    @POST("v02/verify-user")
    fun verifyUser(@Body verifyBodyData: VerifyBodyData): Call<VerifyDataResponse>
}
