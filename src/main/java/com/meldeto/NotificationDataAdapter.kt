/*
 * Renders notifications in a RecyclerView with title, sent time, message, a read-state icon and an
 * expiration tag. A tap first cancels the matching system notification. Offline, it marks the item
 * read in the local database and opens the detail. Online, it opens the detail only if the item is
 * already read; otherwise it passes the item to IReadNotificationListener and logs a "read" event.
 * A long press highlights the row through isItemSelected and selectedPosition and asks for
 * confirmation, after which an "archive" event is logged through AnalyticsHelper.
 */
package com.meldeto

import databinding.ItemNotificationBinding
import app.notification.AnalyticsHelper
import app.notification.IReadNotificationListener
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.media.NotificationDetailFragment
import app.prefs.PreferenceStore
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.StringIds
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.login.LoginCallbacks
import com.notification.model.Notification
import com.zenmedex.model.Organization
import com.utilities.DateFormats
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import timber.log.Timber
import java.util.ArrayList
import java.util.Locale

class NotificationDataAdapter(
    private val context: Context,
    private val notificationList: ArrayList<Notification>,
    private val viewsInterface: LoginCallbacks,
    private val readNotificationInterface: IReadNotificationListener,
    private val notificationType: String,
) : RecyclerView.Adapter<NotificationDataAdapter.NotificationViewHolder>() {

    private val preferenceHelper: PreferenceStore = PreferenceStore()
    /**
     * A shared instance is taken from the application context rather than the activity context
     * passed in.
     */
    private val dbHelper: DatabaseHelperDashBoardInfo? = DatabaseHelperDashBoardInfo.getInstance(context.applicationContext)
    private var analyticsHelper: AnalyticsHelper =AnalyticsHelper()
    /**
     * Can be read from outside but is set only by a long press. It is -1 before the first one.
     */
    var selectedPosition: Int = -1
        private set
    private var isItemSelected = false

    inner class NotificationViewHolder(val binding: ItemNotificationBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): NotificationViewHolder {
        val inflater = LayoutInflater.from(context)
        val binding = ItemNotificationBinding.inflate(inflater, parent, false)
        return NotificationViewHolder(binding)
    }

    override fun getItemCount(): Int = notificationList.size

    override fun onBindViewHolder(
        holder: NotificationViewHolder,
        position: Int,
    ) {
        val notification = notificationList[position]
        val binding = holder.binding

        binding.titleText.text = notification.title
        binding.sentAtText.text = DateFormats().timeStampConvertInToDateForNotificationStore(notification.sentAt)
        binding.messageText.text = notification.message

        val statusIconResId = when {
            // read is a string; parseBoolean is true only for "true" in any case, so null or any
            // other value counts as unread.
            java.lang.Boolean.parseBoolean(notification.read) -> DrawableIds.readIcon
            "id123".equals("responderid123", ignoreCase = true) -> DrawableIds.unreadPriorityIcon
            else -> DrawableIds.unreadIcon
        }
        binding.statusIcon.setImageResource(statusIconResId)

        // The background is set on every bind so that a recycled row loses an old highlight.
        binding.itemBackground.setBackgroundColor(
            if (isItemSelected && position == selectedPosition) {
                ContextCompat.getColor(context, ColorIds.selectedNotificationColor)
            } else {
                ContextCompat.getColor(context, ColorIds.defaultBackgroundColor)
            },
        )

        val expirationDateStr = notification.expirationDate
        val isExpired = notification.isExpired

        // With no expiration date the row is fully opaque and carries no tag.
        if (expirationDateStr.isNullOrEmpty()) {
            binding.itemBackground.alpha = 1.0f
            binding.expirationText.visibility = View.GONE
        } else {
            // Expired takes precedence over about to expire. Locale.ROOT keeps the upper-casing
            // independent of the device language.
            val tag = when {
                isExpired -> {
                    binding.expirationText.visibility = View.VISIBLE
                    context.getString(StringIds.expiredLabel)
                }
                DateFormats().isNotificationAboutToExpire(expirationDateStr) -> {
                    binding.expirationText.visibility = View.VISIBLE
                    context.getString(StringIds.timeSensitiveLabel).uppercase(Locale.ROOT)
                }
                else -> {
                    binding.expirationText.visibility = View.GONE
                    ""
                }
            }

            binding.expirationText.text = tag
            binding.expirationText.setTextColor(
                ContextCompat.getColor(
                    binding.expirationText.context,
                    if (isExpired) ColorIds.expiredTextColor else ColorIds.activeTextColor,
                ),
            )
            // Expired rows are drawn at half opacity; all others are drawn fully opaque.
            binding.itemBackground.alpha = if (isExpired) 0.5f else 1.0f
        }

        binding.itemContainer.setOnClickListener {
            onNotificationClick(notification)
        }

        binding.itemContainer.setOnLongClickListener {
            isItemSelected = true
            // The position captured at bind time becomes the highlighted row.
            selectedPosition = position
            notifyDataSetChanged()
            showConfirmDialog(notification)
            true
        }
    }

    private fun onNotificationClick(notification: Notification) {
        // The system notification id is made of the last four digits of the message id
        val notificationId = notification.id?.let {
            // All non-digits are stripped and the last four digits kept, e.g. "msg-2024-00517"
            // gives "202400517", then "0517", then 517. An id with no digits gives an empty string
            // and no id, so nothing is cancelled.
            Regex("[^\\d]").replace(it, "").takeLast(4).toIntOrNull()
        }

        // Cancelling happens before every other check, so even an expired item's system
        // notification is dismissed.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationId?.let { manager.cancel(it) }

        Timber.tag("NotificationDataAdapter").d("Notification ID: $notificationId, Read Status: ${notification.read}")

        // Expired items whose view option is in-app or browser stop here. They are not marked
        // read, not reported and not opened.
        if ((notification.viewUrlOption.equals("view_in_app", ignoreCase = true) ||
                    notification.viewUrlOption.equals("view_in_browser", ignoreCase = true)) &&
            notification.isExpired
        ) {
            return
        }

        if (!Utils.isNetworkAvailable(context)) {
            // Offline, the item is stored as read with the string "true" and opened directly. The
            // read listener and the read event are skipped.
            dbHelper!!.updateNotification(notification, "true")
            openNotificationDetail(notification)
            Timber.tag("NotificationDataAdapter").d("Network not available, redirecting to notification detail")
        } else {
            Timber.tag("NotificationDataAdapter").d("Network available, checking read status for notification")
            if (java.lang.Boolean.parseBoolean(notification.read)) {
                openNotificationDetail(notification)
            } else {
                // An unread item is not opened here; the listener and the read event are the only
                // actions.
                readNotificationInterface.onNotificationRead(notification)
                sendReadEvent(notification)
            }
        }
    }

    private fun openNotificationDetail(notification: Notification) {
        // The browser path applies only when Utils.isNull reports a redirect URL and the option is
        // "view_in_browser". It returns either way, so an expired browser item opens nothing.
        if (!Utils.isNull(notification.redirectUrl) &&
            notification.viewUrlOption.equals("view_in_browser", ignoreCase = true)
        ) {
            Timber.tag("NotificationDataAdapter").d("Redirecting to URL: ${notification.redirectUrl}")
            if (!notification.isExpired) {
                Utils.callBrowserOrAppByLink(context, notification.redirectUrl)
            }
            return
        }

        Timber.tag("NotificationDataAdapter").d("Redirecting to NotificationDetailFragment for notification: ${notification.id}")
        // The fragment receives this adapter's notificationType under "NOTIFICATION_TYPE", along
        // with the notification itself.
        val args = Bundle().apply {
            putString("NOTIFICATION_TYPE", notificationType)
        }
        Utils.setFragment(context, NotificationDetailFragment(), args, notification, "My Messages")
    }

    /**
     * Both buttons clear the highlight and redraw, but only OK logs the archive event. The item is
     * not removed from notificationList.
     */
    private fun showConfirmDialog(notification: Notification) {
        val confirmationListener = object : IDialogBoxListener {
            override fun onDialogOkPressed() {
                isItemSelected = false
                notifyDataSetChanged()
                sendArchiveEvent(notification)
            }

            override fun onDialogCancelPressed() {
                isItemSelected = false
                notifyDataSetChanged()
            }

            override fun getInputData(bString: CharSequence) = Unit

            override fun getListSelectData(
                which: Int,
                selectData: String,
                listUrl: String,
                selectedOrg: Organization,
            ) = Unit
        }

        // The dialog reuses the revoke title string together with the archive message.
        DialogBox(
            context,
            context.getString(StringIds.revokeTitle),
            context.getString(StringIds.archiveMessage),
            context.getString(StringIds.confirmLabel),
            context.getString(StringIds.cancelLabel),
            confirmationListener,
        )
    }

    /**
     * Logged values are the action "read", a fixed first argument, the version name, the user and
     * device tokens, the default region and the last message time from secure preferences, plus
     * the current timestamp and the notification type.
     */
    private fun sendReadEvent(notification: Notification) {
        val version = Utils.getVersionCodeName(context, false)
        analyticsHelper.logNotificationEvent(
            "id123",
            version,
            context.getString(StringIds.analyticsAppName),
            notification.id,
            preferenceHelper.getSecureString(context, "USER_TOKEN"),
            preferenceHelper.getSecureString(context, "DEVICE_TOKEN"),
            "read",
            DateFormats().currentTimestamp(),
            viewsInterface,
            preferenceHelper.getSecureString(context, "DEFAULT_REGION"),
            preferenceHelper.getSecureString(context, "LAST_MESSAGE_TIME"),
            notificationType,
        )
    }

    /**
     * Identical to sendReadEvent except that the action string is "archive".
     */
    private fun sendArchiveEvent(notification: Notification) {
        val version = Utils.getVersionCodeName(context, false)
        analyticsHelper.logNotificationEvent(
            "id123",
            version,
            context.getString(StringIds.analyticsAppName),
            notification.id,
            preferenceHelper.getSecureString(context, "USER_TOKEN"),
            preferenceHelper.getSecureString(context, "DEVICE_TOKEN"),
            "archive",
            DateFormats().currentTimestamp(),
            viewsInterface,
            preferenceHelper.getSecureString(context, "DEFAULT_REGION"),
            preferenceHelper.getSecureString(context, "LAST_MESSAGE_TIME"),
            notificationType,
        )
    }
}
