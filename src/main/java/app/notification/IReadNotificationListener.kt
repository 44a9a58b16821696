package app.notification

import com.notification.model.Notification

/**
 * Told by the notification and invitation lists when a row is opened: an invitation link was
 * tapped, or a notification is being marked read (its detail opens once the server confirms).
 */
interface IReadNotificationListener {
    fun onInvitationLinkClicked(invitationLink: String?, position: Int?)

    fun onNotificationRead(notification: Notification?)
}
