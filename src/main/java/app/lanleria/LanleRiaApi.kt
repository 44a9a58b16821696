package app.lanleria

import com.lanleria.model.LanleRiaBody
import com.lanleria.model.LanleRiaDataResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Card invitations of the signed-in user, a page at a time.
 */
interface LanleRiaApi {
    @POST("getLanleRiaData")
    fun getLanleRiaData(@Body body: LanleRiaBody): Call<LanleRiaDataResponse>
}
