package app.notification

import com.notification.model.NotificationDataResponse

/**
 * a wrapper for notifications single response
 */
class ResponseResult(val response: NotificationDataResponse) {
}
