package com.utilities

/**
 * Notification categories: the in-app values and the values that come in a push payload's
 * "message_category".
 */
enum class NotificationType(val type: String) {
    APP_NOTIFICATION("app-notification"),
    MESSAGE_INBOX("message-inbox"),
    PAYLOAD_APP_NOTIFICATION("app_notification"),
    PAYLOAD_MESSAGE_INBOX("message_inbox")
}
