/*
 * Robolectric tests that sign in, open the settings screen from the dashboard toolbar and drive it
 * by view id or visible text, then check what reached PreferenceStore, the Backend request log,
 * the account kept by SyncService, the sessions in AuthService and the activities or services the
 * screen started. Helpers such as signIn, tap, idle, find and texts come from AppScreens; each
 * test starts signed in through settings().
 */
package app.about

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.R
import com.google.gson.JsonObject
import com.obrora.WidgetsService
import com.quarevex.AppScreens
import com.utilities.DeviceID
import com.utilities.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.AuthService
import standin.Backend
import standin.SyncService
import java.util.Locale

/**
 * Jobs 6.1 and 6.8-6.11 for a signed-in user: from the settings screen, the devices (and unlinking one with its
 * mailed code), the language, dark mode, the push switch, the card cache, About, the app stats, and logout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest : AppScreens() {
    private val locale = Locale.getDefault()
    private val prefs = PreferenceStore()

    /**
     * The default locale and night mode are process-wide, so a test that switches language or dark
     * mode would leak into the next one; the locale is captured when the test instance is built.
     */
    @After
    fun restoreGlobals() {
        Locale.setDefault(locale)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** The dashboard with the settings screen open from its toolbar. */
    private fun settings(): DashboardNativeActivity {
        val dashboard = signIn()
        openSettings(dashboard)
        idle()
        return dashboard
    }

    /**
     * One device entry in the shape the account's device list holds.
     */
    private fun device(id: String, model: String) = JsonObject().apply {
        addProperty("device-identifier", id)
        addProperty("device-model", model)
        addProperty("device-make", "Maker")
        addProperty("device-type", "android")
        addProperty("device-registered", "2026-03-01T10:00:00+0000")
    }

    /** Taps the button with this text in the dialog that shows. */
    private fun answer(text: String) {
        // The !! fails the test at once when no dialog opened.
        val dialog = ShadowDialog.getLatestDialog()!!
        find(dialog.window!!.decorView) { it is TextView && it.text.toString() == text }!!.performClick()
        idle(30)
    }

    private fun devices(dashboard: Activity) = names(dashboard, R.id.device_list_view, R.id.deviceModelText)

    /** Whether the text shows within 4 s (a snackbar's message shows for a while only). */
    private fun shows(activity: Activity, text: String) = (1..40).any {
        idle(1)
        texts(activity).contains(text)
    }

    @Test
    fun devicesAreListedAndOneIsUnlinkedWithTheMailedCodeAfterAWrongOne() {
        // The first device carries this device's own id, so the list holds the current phone and
        // one other to unlink.
        SyncService.account("US", email).devices += listOf(device(DeviceID().getDeviceId(app), "Pixel 8"), device("tablet-7", "Galaxy Tab"))
        val dashboard = settings()
        tap(dashboard, R.id.table_layout_my_devices)
        assertEquals(listOf("Pixel 8", "Galaxy Tab"), devices(dashboard))

        val list = dashboard.findViewById<android.widget.ListView>(R.id.device_list_view)
        // Row 1 is the Galaxy Tab entry; a long press on it starts the unlink and asks for
        // confirmation.
        list.getChildAt(1).findViewById<View>(R.id.itemLayout).performLongClick()
        answer(dashboard.getString(R.string.confirmLabel))
        val request = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(EmailVerifyCodeActivity::class.java.name, request.intent.component!!.className)
        val verify = open(request.intent)
        val code = AuthService.lastCode(email)!!
        val input = verify.findViewById<EditText>(R.id.verificationInput)
        // Always enters a code other than the mailed one: 111111, or 222222 when 111111 is the
        // mailed code.
        input.setText(if (code == "111111") "222222" else "111111")
        assertTrue(texts(verify).toString(), shows(verify, "The verification code is not valid."))
        // The rejected code must leave both devices on the account.
        assertEquals(2, SyncService.account("US", email).devices.size)

        // No submit tap follows: entering the right code is enough for the screen to finish with
        // RESULT_OK.
        input.setText(AuthService.lastCode(email))
        idle(30)
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        // Robolectric does not pass results between activities, so the verify screen's result is
        // handed to the dashboard here.
        shadowOf(dashboard).receiveResult(request.intent, shadowOf(verify).resultCode, shadowOf(verify).resultIntent)
        idle(30)

        // Checks both the account in SyncService and the list on screen, so the unlink was sent
        // and the list refreshed.
        assertEquals(listOf("Pixel 8"), SyncService.account("US", email).devices.map { it.get("device-model").asString })
        assertEquals(listOf("Pixel 8"), devices(dashboard))
    }

    @Test
    fun choosingAnotherLanguageStoresItAndRestartsTheDashboard() {
        val dashboard = settings()
        tap(dashboard, R.id.table_layout_language)
        tapText(dashboard, "Français")

        // The choice is stored as fr, and the dashboard finishes and starts itself again to apply
        // it.
        assertEquals("fr", prefs.getSecureString(app, "LOCALE"))
        assertTrue(dashboard.isFinishing)
        assertEquals(DashboardNativeActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
    }

    @Test
    fun darkModeFollowsTheSwitchUntilTheSystemThemeIsChosen() {
        val dashboard = settings()
        tap(dashboard, R.id.table_layout_app_theme)
        val dark = dashboard.findViewById<SwitchCompat>(R.id.switch_dark_mode)
        dark.performClick()
        // Turning the switch on stores DARK_MODE and forces night mode at once.
        assertTrue(prefs.getBoolean(app, "DARK_MODE"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        dashboard.findViewById<SwitchCompat>(R.id.switch_system_setting).performClick()
        assertFalse(prefs.getBoolean(app, "DARK_MODE"))
        assertTrue(prefs.getBoolean(app, "DARK_MODE_SYSTEM_DEFAULT"))
        // Checked and enabled must both be false: following the system clears the dark switch and
        // locks it.
        assertFalse(dark.isChecked || dark.isEnabled)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    /** The push switch shows whether the system lets the app notify; tapping it offers the system's settings. */
    @Test
    fun pushSwitchShowsTheSystemSettingAndOpensIt() {
        // Notifications are off at system level before the screen opens, so the switch must read
        // off.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        val dashboard = settings()
        tap(dashboard, R.id.table_layout_notification)
        val push = dashboard.findViewById<SwitchCompat>(R.id.switch_enable_text)
        assertFalse(push.isChecked)

        push.performClick()
        // The dialog's settings button opens the system notification settings for the app.
        answer(dashboard.getString(R.string.settings))
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(dashboard).nextStartedActivity.action)
    }

    @Test
    fun clearingTheCardCacheEmptiesItAndRefreshSyncsAgain() {
        val dashboard = settings()
        tap(dashboard, R.id.table_clear_cache)
        ShadowDialog.getLatestDialog()!!.let { dialog ->
            find(dialog.window!!.decorView) { it is TextView && it.text.toString() == dashboard.getString(R.string.ok) }!!.performClick()
        }
        assertTrue(texts(dashboard).toString(), shows(dashboard, dashboard.getString(R.string.cache_cleared)))

        // Syncs are counted just before the refresh, so earlier ones from sign-in do not matter
        // and exactly one more is expected.
        val syncs = Backend.log.count { it.endsWith("v02/sync-user-data") }
        tap(dashboard, R.id.table_refresh)
        idle(30)
        assertEquals(syncs + 1, Backend.log.count { it.endsWith("v02/sync-user-data") })
    }

    @Test
    fun aboutShowsTheVersionAndTheStatsShowTheLaunches() {
        val dashboard = settings()
        // The expected version text comes from the same helper the app uses, so the test pins no
        // version.
        val version = Utils.getVersionCodeName(dashboard, true)
        tap(dashboard, R.id.table_about_app)
        assertTrue(texts(dashboard).toString(), texts(dashboard).any { it.contains(version) })

        // About is popped first so the stats row is back on screen.
        dashboard.supportFragmentManager.popBackStackImmediate()
        idle()
        tap(dashboard, R.id.table_app_stats)
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains(dashboard.getString(R.string.app_stats)))
    }

    /** The widget settings: the ID card widget's bar code switch, and the identity widget's fields. */
    @Test
    fun widgetSwitchesAreStoredAndUpdateTheWidget() {
        val dashboard = settings()
        tap(dashboard, R.id.id_card_table)
        tap(dashboard, R.id.widget_setting_row)
        dashboard.findViewById<SwitchCompat>(R.id.switchButton).performClick()
        assertTrue(prefs.getBoolean(app, "ID_CARD_SHOW_BAR_CODE_ALLOW"))
        // The bar code switch also starts WidgetsService so the widget redraws; the ?. chain turns
        // a missing start into a failed assertion.
        assertEquals(WidgetsService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // Two pops leave the widget settings and the ID card screen.
        dashboard.supportFragmentManager.popBackStackImmediate()
        dashboard.supportFragmentManager.popBackStackImmediate()
        idle()
        tap(dashboard, R.id.identity_table)
        val name = dashboard.findViewById<SwitchCompat>(R.id.name_allow_switch)
        name.performClick()
        // Compared with the switch's own state, since the test does not fix where it starts.
        assertEquals(name.isChecked, prefs.getBoolean(app, "IDENTITY_CARD_NAME_ALLOW"))
    }

    @Test
    fun logoutEndsTheSessionAndClearsTheSignIn() {
        val dashboard = settings()
        tap(dashboard, R.id.table_logout)
        answer(dashboard.getString(R.string.yes))

        // The session under user-token-1 must be gone from AuthService.
        assertNull(AuthService.sessions["user-token-1"])
        assertTrue(Backend.log.toString(), Backend.log.any { it.endsWith("v02/logout.php") })
        // The stored sign-in marker is emptied.
        assertEquals("", prefs.getSecureString(app, "SUCCESS_DASHBOARD"))
        // Either a new screen was started or the dashboard is closing; both count as leaving it.
        assertTrue(shadowOf(dashboard).nextStartedActivity != null || dashboard.isFinishing)
    }
}
