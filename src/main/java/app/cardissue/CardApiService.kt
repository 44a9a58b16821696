package app.cardissue

import com.valvaren.model.CardDetailBody
import com.valvaren.model.IssueCardResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Card issue/update calls. The multipart variants send the body in a part named "json" together
 * with the card's images.
 */
interface CardApiService {
    @POST("postCard")
    fun postCard(@Body body: CardDetailBody): Call<IssueCardResponse>

    @Multipart
    @POST("postCardWithImages")
    fun postCardWithImages(
        @Part("json") body: CardDetailBody,
        @Part imgCropped: MultipartBody.Part,
        @Part imgFull: MultipartBody.Part,
        @Part imgOriginal: MultipartBody.Part
    ): Call<IssueCardResponse>

    @Multipart
    @POST("postCardWithThumbnail")
    fun postCardWithThumbnail(
        @Part("json") body: CardDetailBody,
        @Part thumbnail: MultipartBody.Part
    ): Call<IssueCardResponse>
}
