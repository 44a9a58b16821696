/*
 * Declares the two Retrofit POST endpoints, relative to the base URL set in AuthRepository, each
 * sending a builder-made body serialized by the configured converters.
 */
package app.auth.remote

import com.dorrivio.model.LogoutBody
import com.dorrivio.model.LogoutDataResponse
import com.dorrivio.model.UnLinkBody
import com.dorrivio.model.UnLinkDataResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthService {

    @POST("v02/authenticate-user")
    fun authenticateUser(@Body unLinkBody: UnLinkBody): Call<UnLinkDataResponse>

    @POST("v02/logout.php")
    fun logout(@Body logoutBody: LogoutBody): Call<LogoutDataResponse>
}
