/*
 * Declares one Retrofit POST to v02/update-notification that sends an UpdateNotificationBodyData
 * and whose response body type is nullable.
 */
package app.notification

import com.notification.model.UpdateNotificationBodyData
import com.notification.model.UpdateNotificationDataResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface UpdateNotificationApi {
    @POST("v02/update-notification")
    fun updateNotification(@Body updateNotificationBodyData: UpdateNotificationBodyData?): Call<UpdateNotificationDataResponse?>?
}
