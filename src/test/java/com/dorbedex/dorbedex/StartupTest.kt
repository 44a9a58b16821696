/*
 * Checks how a fresh install starts. setUp resets and starts the Backend, clears static state with
 * freshDatabase and builds a StartApp.Device, whose run(seconds) returns the screens the app
 * reached, the top one last. Each test sets its input before the run, such as an unavailable
 * region service, a device that sets a PIN or stored lock prefs, and then checks the screens, the
 * stored region list, toasts, dialogs and Backend.log. Other test classes call freshDatabase from
 * their own setUp, before they build a device, so no test sees an earlier test's database helper
 * or session.
 */
package com.dorbedex.dorbedex

import android.os.Looper
import android.view.View
import app.prefs.PreferenceStore
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.utilities.ActionEnum
import com.utilities.AddCardEnum
import com.utilities.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Backend
import standin.StartApp

/** Job 1.1-1.4: the start of a fresh install, through the app's own classes, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * One test replaces it with a Device built with setsPin; tearDown closes whichever device is
     * current.
     */
    private lateinit var device: StartApp.Device

    @Before
    fun setUp() {
        Backend.reset()
        Backend.start()
        freshDatabase()
        device = StartApp.Device()
    }

    @After
    fun tearDown() = device.close()

    /** The first start offers an app PIN; the device goes on without one (Continue), and a new user gets the welcome screen. */
    @Test
    fun freshInstallFetchesRegionsAndOpensTheWelcomeScreen() {
        val screens = device.run(seconds = 15)

        assertEquals(listOf(SplashScreen::class.java, WelcomeAddIdCard::class.java), screens.map { it.javaClass })
        val welcome = screens.last()
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.login_button).visibility)
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.register_button).visibility)
        // The whole log is the failure message, so a failing run shows every request the app made.
        assertTrue(Backend.log.toString(), Backend.log.contains("POST ${Backend.REGION_SERVICE} /api/get-regions"))
        val stored = DatabaseHelperDashBoardInfo.getInstance(welcome).regionList
        // Every region the Backend knows must be stored; mapNotNull drops entries with no abbr,
        // and sorting makes the order irrelevant.
        assertEquals(Backend.regions.keys.sorted(), stored.mapNotNull { it.abbr }.sorted())
        assertEquals("eu-api.example", stored.first { it.abbr == "EU" }.domains!!.api)
    }

    @Test
    fun regionServiceDownStillEndsOnTheWelcomeScreenWithAnError() {
        // Adds the region service to the Backend's unavailable set, so the fetch of regions fails.
        Backend.unavailable += Backend.REGION_SERVICE

        val screens = device.run(seconds = 15)

        assertEquals(WelcomeAddIdCard::class.java, screens.last().javaClass)
        assertTrue(DatabaseHelperDashBoardInfo.getInstance(screens.last()).regionList.isEmpty())
        assertEquals(screens.last().getString(R.string.regions_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun firstStartOffersAnAppPinThatOpensThePassCodeScreen() {
        // setsPin = true makes the first start offer an app PIN, where the default device goes on
        // with Continue.
        device = StartApp.Device(setsPin = true)
        val splash = device.run(seconds = 10).last()

        assertEquals(SplashScreen::class.java, splash.javaClass)
        assertTrue(StartApp.Device.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(splash.getString(R.string.set_pin_message)))
        // positiveButton is the dialog's own button, not one on the splash screen.
        device.tap(R.id.positiveButton)
        assertEquals(PassCodeActivity::class.java, device.run(seconds = 5).last().javaClass)
    }

    @Test
    fun lockedAppStartsOnTheLockScreen() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceStore().putString(app, "KEY_IS_DEVICE_PIN", "IS_LOCKED")
        PreferenceStore().putString(app, "KEY_IS_LOCKED", "IS_LOCKED")

        val lock = device.run(seconds = 5).last()

        assertEquals(PassCodeActivity::class.java, lock.javaClass)
        assertTrue(StartApp.Device.texts(lock.window.decorView).contains(lock.getString(R.string.lock_screen_unlock_msg)))
    }

    companion object {
        /**
         * Each test is a new app process with a new data folder, but static state outlives a test: the database
         * helper (dropped when it still holds an earlier test's file), the session singleton and the pending actions.
         */
        fun freshDatabase() {
            // Reflection clears the session singleton's static instance field, whatever its
            // visibility.
            SessionState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            Constants.actionEnum = ActionEnum.NONE
            Constants.activeActionEnum = ActionEnum.NONE
            Constants.cardActionEnum = AddCardEnum.NONE
            val app = RuntimeEnvironment.getApplication()
            // Locking the helper's class object makes the check and the clear one step for any
            // code that locks the same class.
            synchronized(DatabaseHelperDashBoardInfo::class.java) {
                // Each test gets a new data folder, so a helper whose dbFile is not this test's
                // database path belongs to an earlier test and is dropped; a helper already on the
                // current path is kept.
                if (DatabaseHelperDashBoardInfo.dbFile != app.getDatabasePath(DatabaseHelperDashBoardInfo.DATABASE_NAME)) {
                    DatabaseHelperDashBoardInfo::class.java.getDeclaredField("instance")
                        .apply { isAccessible = true }.set(null, null)
                }
            }
        }

        /** Lets the Application's start-up work (background threads, then the main thread) finish. */
        fun settle() = repeat(20) {
            // Twenty rounds: idle runs the main-thread tasks that are due, and each 100 ms sleep
            // gives background threads about two seconds in all to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }
}
