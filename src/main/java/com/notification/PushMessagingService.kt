package com.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SharedPreferenceConstants
import com.dorbedex.dorbedex.SplashScreen
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.utilities.pushnotification.NotificationDataPayloadModel

/**
 * The app's push receiver: keeps the device's push token for the region registration (SplashScreen reads it) and
 * shows each message as a system notification that opens the app at the splash with the message's payload
 * (PUSH_NOTIFICATION_PAYLOAD), which the splash hands on to the dashboard.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PreferenceStore().putString(applicationContext, SharedPreferenceConstants.KEY_FCM_TOKEN, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val payload = NotificationDataPayloadModel(remoteMessage.data)
        val intent = Intent(this, SplashScreen::class.java)
            .putExtra("PUSH_NOTIFICATION_PAYLOAD", payload)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The id is the last four digits of the message id, as the notification list cancels it.
        val id = Regex("[^\\d]").replace(payload.notificationId.orEmpty(), "").takeLast(4).toIntOrNull() ?: 0
        val pendingIntent = PendingIntent.getActivity(
            this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.app_name)
        manager.createNotificationChannel(
            NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_application_default_logo)
            .setContentTitle(payload.title)
            .setContentText(payload.message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(id, notification)
    }
}
