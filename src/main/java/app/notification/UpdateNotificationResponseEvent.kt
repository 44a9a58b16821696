package app.notification

import com.notification.model.UpdateNotificationDataResponse

/** Posted on the bus when the server answered an update-notification request (read, archive, ...). */
class UpdateNotificationResponseEvent(val response: UpdateNotificationDataResponse)
