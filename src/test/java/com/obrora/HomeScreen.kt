package com.obrora

import android.app.AlarmManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.RemoteViews
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAppWidgetManager
import java.time.Duration
import java.util.IdentityHashMap

/**
 * The home screen that hosts the app's widget, and the system's part in it (test scope). Robolectric's
 * AppWidgetManager shadow plays the launcher's widget host; as the system does, this adds the widget the manifest
 * declares (its provider info's initial layout), fires the alarms the app sets and runs the services the app starts.
 */
class HomeScreen {
    /** The system's widget service: RemoteViews pushed for a provider reach each of its widgets on the host. */
    @Implements(AppWidgetManager::class)
    class WidgetService : ShadowAppWidgetManager() {
        @Implementation
        protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) {
            updateAppWidget(getAppWidgetIds(provider), views)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val host: ShadowAppWidgetManager = Shadow.extract(AppWidgetManager.getInstance(app))
    private val alarms: ShadowAlarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    /** When each alarm falls due on the looper's clock (the app sets RTC alarms from the wall clock). */
    private val due = IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Long>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var widgetId = 0
    private var starts = 0

    /** Adds the app's widget as a launcher does: the provider the manifest names, with its info's initial layout. */
    fun addWidget() {
        val provider = ComponentName(app, WidgetIdCardProvider::class.java)
        val info = app.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA)
            .loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
            ?: error("the manifest gives the widget no provider info")
        while (info.name != "appwidget-provider") info.next()
        val initialLayout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        widgetId = host.createWidget(WidgetIdCardProvider::class.java, initialLayout)
        settle()
    }

    /**
     * Removes the widget from the home screen, as a launcher does; as the system does, the provider hears that this
     * widget is deleted and, being the last one, that the widget is disabled.
     */
    fun removeWidget() {
        val provider = ComponentName(app, WidgetIdCardProvider::class.java)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        settle()
    }

    /** The alarms the app has set that are still to come. */
    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> = alarms.scheduledAlarms

    /** The widget as the home screen shows it. */
    fun widget(): View = host.getViewFor(widgetId)

    /** Whether the view is shown on the widget (it and every parent up to the widget visible). */
    fun shows(id: Int): Boolean = widget().findViewById<View>(id) != null &&
        generateSequence(widget().findViewById<View>(id)) { it.parent as? View }.all { it.visibility == View.VISIBLE }

    /** The text the widget shows in this view, or null when the view is not shown. */
    fun text(id: Int): String? = if (shows(id)) widget().findViewById<TextView>(id).text.toString() else null

    /** Taps the view on the widget and returns the activity start it asks Android for. */
    fun tap(id: Int): Intent {
        widget().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity ?: error("tapping ${app.resources.getResourceEntryName(id)} opens nothing")
    }

    /**
     * Lets [seconds] pass on the device, for the main thread and (in real time) for the app's background threads and
     * the network: due alarms fire and the services the app started run.
     */
    fun passTime(seconds: Long = 1) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val now = SystemClock.elapsedRealtime()
            for (alarm in alarms.scheduledAlarms) {
                val wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
                val at = due.getOrPut(alarm) { now + alarm.triggerAtTime - if (wallClock) System.currentTimeMillis() else now }
                if (at <= now) alarms.fireAlarm(alarm)
            }
            runStartedServices()
        }
        settle()
    }

    /** Runs each service start the app asked for, in one running instance per service, as Android does. */
    private fun runStartedServices() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className, true, app.classLoader) as Class<Service>
            val service = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            service.withIntent(intent).startCommand(0, ++starts)
        }
    }

    fun close() = services.values.forEach { runCatching { it.destroy() } }

    /** Lets background work (coroutines, the image loader) and the main thread finish. */
    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
