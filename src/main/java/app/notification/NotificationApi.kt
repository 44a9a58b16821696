/*
 * Declares the Retrofit POST endpoints that NotificationRepository uses. Both send the same
 * NotificationBodyData and differ only in path and reply type. Paths resolve against the Retrofit
 * base URL.
 */
package app.notification

import com.notification.model.NotificationBodyData
import com.notification.model.NotificationDataResponse
import com.notification.model.NotificationMetaDataResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface NotificationApi {
    @POST("v02/notifications")
    fun sendNotifications(@Body notificationBodyData: NotificationBodyData?): Call<NotificationDataResponse>?

    //meta call
    @POST("v03/notifications-meta")
    fun sendNotificationsMeta(@Body notificationBodyData: NotificationBodyData?): Call<NotificationMetaDataResponse>?
}
