package com.quarevex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SharedPreferenceConstants
import com.dorbedex.dorbedex.StartupTest
import com.google.gson.JsonObject
import com.quarevex.settings.accountsettings.countrysettings.CountrySelectionList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AuthService
import standin.Backend
import standin.StartApp
import standin.SyncService
import java.time.Duration

/** The device's part for the organisation tests: the app's start, a signed-in account, screens opened as Android does. */
abstract class AppScreens {
    val app = RuntimeEnvironment.getApplication()!!
    val email = "ana@school.example"
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private var device: StartApp.Device? = null
    lateinit var welcome: Activity

    /** The app's start (splash, then the welcome screen, which stores the regions the region service names). */
    @Before
    fun start() {
        Backend.reset()
        Backend.start()
        StartupTest.freshDatabase()
        device = StartApp.Device()
        welcome = device!!.run(seconds = 15).last()
    }

    @After
    fun close() {
        screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        device?.close()
    }

    /**
     * The state the app keeps after a sign-in in the US region (as EmailVerifyCodeActivity stores it), the server's
     * session, the account's cards; then the dashboard, as the sign-in opens it.
     */
    fun signIn(vararg cards: JsonObject): DashboardNativeActivity {
        device?.close()
        val prefs = PreferenceStore()
        prefs.putString(app, "DEFAULT_REGION", "US")
        prefs.putString(app, "EMAIL_ID", email)
        prefs.putString(app, "USER_TOKEN", "user-token-1")
        prefs.putString(app, "DEVICE_TOKEN", "device-token-1")
        prefs.putString(app, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
        prefs.putBoolean(app, SharedPreferenceConstants.KEY_IS_REGISTERED, true)
        Backend.regions.getValue("US").register(email)
        AuthService.sessions["user-token-1"] = AuthService.Session(email, "US", "user-token-1", "device-token-1")
        cards.forEach { SyncService.addCard("US", email, it) }
        return open(Intent(app, DashboardNativeActivity::class.java)) as DashboardNativeActivity
    }

    /** Starts the activity the intent names, as Android does, and lets it settle. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { screens += it }.get().also { idle(30) }
    }

    /** Android's part for a link: the app's activity whose intent filter takes it, started with it. */
    fun follow(link: Intent): Activity {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c9a2b7d3e4f60") // a device has one
        val taker = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        return open(Intent(link).setClassName(app, taker.name))
    }

    /** Leaves the top screen for the next one (pause and stop, as Android does). */
    fun leaveTop() {
        screens.last().pause().stop()
    }

    fun idle(steps: Int = 20) = repeat(steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    fun texts(activity: Activity) = StartApp.Device.texts(activity.window.decorView)

    fun tapText(activity: Activity, text: String) {
        var view = find(activity.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }
            ?: error("no \"$text\" among ${texts(activity)}")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Settings from the dashboard's toolbar, then "My cards". */
    fun openMyCards(dashboard: Activity) {
        openSettings(dashboard)
        idle()
        tap(dashboard, R.id.table_my_cards)
    }

    /** The directory search, as Settings → My cards opens it: type, name, search. */
    fun searchDirectory(dashboard: Activity, type: Int, name: String, more: () -> Unit = {}) {
        openMyCards(dashboard)
        tap(dashboard, R.id.edit_button)
        tap(dashboard, type)
        more()
        dashboard.findViewById<EditText>(R.id.organization_input).setText(name)
        tap(dashboard, R.id.search_button)
    }

    /** The card fields as the form shows them: label to input. */
    fun form(activity: Activity): Map<String, EditText> {
        val fields = linkedMapOf<String, EditText>()
        find(activity.window.decorView) { view ->
            if (view is EditText && view.isShown && view.contentDescription != null) fields[view.contentDescription.toString()] = view
            false
        }
        return fields
    }

    /** The names the list of found organisations shows. */
    fun results(activity: Activity): List<String> = names(activity, R.id.results_list, R.id.institute_name)

    fun names(activity: Activity, list: Int, name: Int): List<String> {
        val view = activity.findViewById<ViewGroup>(list)
        if (!view.isShown) return emptyList()
        return (0 until view.childCount).mapNotNull { view.getChildAt(it).findViewById<TextView>(name)?.text?.toString() }
    }

    /** Picks the country in the country list that the field (the search screen's by default) opens, as the user taps it there. */
    fun pickCountry(host: Activity, name: String, field: Int = R.id.country_input) {
        host.findViewById<View>(field).performClick()
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(CountrySelectionList::class.java.name, request.intent.component!!.className)
        val picker = Robolectric.buildActivity(CountrySelectionList::class.java, request.intent).setup().get()
        val list = find(picker.window.decorView) { it is ListView } as ListView
        var row: View? = null
        var position = 0
        while (row == null && position < list.count) {
            list.setSelection(position)
            idle(2)
            row = find(list) { it is TextView && it.text.toString() == name }
            position += 5
        }
        (row!!.parent as View).findViewById<View>(R.id.layoutCountry).performClick()
        shadowOf(host).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    companion object {
        fun find(view: View, test: (View) -> Boolean): View? {
            if (test(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
            return null
        }

        /** Taps the Settings item of the dashboard's toolbar. */
        fun openSettings(dashboard: Activity) {
            find(dashboard.findViewById(R.id.toolbar)) { it is TextView && it.text.toString() == dashboard.getString(R.string.settings) }!!.performClick()
        }
    }
}
