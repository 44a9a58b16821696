package app.notification

import com.notification.model.NotificationMetaDataResponse

/**
 * a wrapper for notifications meta response
 */
class MetaResponseResult(val response: NotificationMetaDataResponse) {
}
