package cardupdate

import com.jalbevel.model.JalbeVelBody
import com.jalbevel.model.JalbeVelDataResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Answers a card invitation (view, accept, archive, ...).
 */
interface CardUpdateApi {
    @POST("getJalbeVelData")
    fun getJalbeVelData(@Body body: JalbeVelBody): Call<JalbeVelDataResponse>
}
