/*
 * Manages a home-screen widget that starts WidgetsService from a repeating alarm and points the
 * widget's login button at the app. onUpdate sets the alarm, and onDisabled cancels it. On every
 * broadcast, onReceive first lets the base class dispatch to those callbacks. It then sets the
 * global Constants flags and reads a secure preference on an IO coroutine. Back on the main
 * thread, it binds the button according to the login state and pushes the views to every instance
 * of the widget.
 */
package com.obrora

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import app.prefs.PreferenceStore
import app.resources.ResourceIds
import com.dorbedex.dorbedex.R
import com.utilities.Constants
import com.utilities.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implementation of App Widget functionality.
 */
class WidgetIdCardProvider : AppWidgetProvider() {
    private var servicePendingIntent: PendingIntent? = null

    override fun onUpdate(
            context: Context, appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
    ) {
        // For Starting the Service
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The PendingIntent is built once per provider object and reused on later onUpdate calls
        // on that same object.
        if (servicePendingIntent == null) {
            servicePendingIntent = serviceIntent(context)
        }
        if (servicePendingIntent != null)
            // The first firing is 1000 * 3 = 3000 ms from now, then it repeats every 1000 * 1 =
            // 1000 ms. RTC_WAKEUP wakes the device for each firing.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 3).toLong(), (1000 * 1).toLong(),
                    servicePendingIntent)
    }

    /** The last instance of the widget is gone: the alarm set in onUpdate stops starting the service. */
    override fun onDisabled(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This builds a new PendingIntent instead of using the cached one. It still cancels the
        // alarm, because it has the same request code 0 and an equal Intent, so the platform
        // treats the two as matching.
        alarmManager.cancel(serviceIntent(context))
    }

    /** The alarm's intent that starts WidgetsService; onUpdate sets it and onDisabled cancels it. */
    private fun serviceIntent(context: Context): PendingIntent {
        val intent = Intent(context, WidgetsService::class.java)
        // From Android 12 (API 31), a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // used there. Older versions use FLAG_UPDATE_CURRENT.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val manager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.widget_id_card)
        val thisWidget = ComponentName(context, WidgetIdCardProvider::class.java)

        // Both flags are set on every broadcast of any action, before the asynchronous login check
        // begins.
        Constants.isFromWithinApp = false
        Constants.isLocked = true
        val preFUtils = PreferenceStore()
        // Read the login state in the background, then update the widget on the main thread
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            // A non-empty stored value under this key counts as logged in. An empty one takes the
            // without-login branch.
            val checkLogin =
                    preFUtils.getSecureString(context, "SUCCESS_DASHBOARD").isNotEmpty()
            withContext(Dispatchers.Main) {
                // Both branches bind the same button ID, so only the helper that is called
                // differs.
                if (checkLogin) {
                    Utils.openAppFromWidgetsIdCardWithLogin(context, views, ResourceIds.btn_Login_widget)
                } else {
                    Utils.openAppFromWidgetsIdCardWithoutLogin(context, views, ResourceIds.btn_Login_widget)
                }

                // This update goes to every instance of this provider, identified by its
                // ComponentName, and not just to the IDs in the broadcast.
                manager.updateAppWidget(thisWidget, views);
                return@withContext
            }
        }
    }
}
