package profile.update

import com.cytalor.model.ProfileBody
import com.cytalor.model.ProfileDataResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * The update-user request: the body in the part "json" and, when a new photo is sent, the photo
 * part.
 */
interface ProfileApi {
    @Multipart
    @POST("v02/update-user")
    fun updateUserProfile(
        @Part("json") body: ProfileBody?,
        @Part photo: MultipartBody.Part?
    ): Call<ProfileDataResponse>?
}
