package app.notification

/** Posted on the bus when an update-notification request failed. */
class UpdateNotificationErrorEvent(val errorCode: String, val errorMessage: String)
