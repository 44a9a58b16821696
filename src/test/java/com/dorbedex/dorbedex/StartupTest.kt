package com.dorbedex.dorbedex

import android.os.Looper
import android.view.View
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Backend
import standin.StartApp

/** Job 1.1-1.4: the start of a fresh install, through the app's own classes, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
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

    /*
     * Firebase has no google-services values here, so Utils.checkCrashTracker throws in SplashScreen.checkLockState,
     * whose catch goes straight on to the login check (no set-PIN dialog): a new user then gets the welcome screen.
     */
    @Test
    fun freshInstallFetchesRegionsAndOpensTheWelcomeScreen() {
        val screens = device.run(seconds = 15)

        assertEquals(listOf(SplashScreen::class.java, WelcomeAddIdCard::class.java), screens.map { it.javaClass })
        val welcome = screens.last()
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.login_button).visibility)
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.register_button).visibility)
        assertTrue(Backend.log.toString(), Backend.log.contains("POST ${Backend.REGION_SERVICE} /api/get-regions"))
        val stored = DatabaseHelperDashBoardInfo.getInstance(welcome).regionList
        assertEquals(Backend.regions.keys.sorted(), stored.mapNotNull { it.abbr }.sorted())
        assertEquals("eu-api.example", stored.first { it.abbr == "EU" }.domains!!.api)
    }

    @Test
    fun regionServiceDownStillEndsOnTheWelcomeScreenWithAnError() {
        Backend.unavailable += Backend.REGION_SERVICE

        val screens = device.run(seconds = 15)

        assertEquals(WelcomeAddIdCard::class.java, screens.last().javaClass)
        assertTrue(DatabaseHelperDashBoardInfo.getInstance(screens.last()).regionList.isEmpty())
        assertEquals(screens.last().getString(R.string.regions_error), ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /**
         * Each test has a new app data folder, but the database helper is a singleton that outlives a test: drop
         * it when it still holds an earlier test's file.
         */
        fun freshDatabase() {
            val app = RuntimeEnvironment.getApplication()
            synchronized(DatabaseHelperDashBoardInfo::class.java) {
                if (DatabaseHelperDashBoardInfo.dbFile != app.getDatabasePath(DatabaseHelperDashBoardInfo.DATABASE_NAME)) {
                    DatabaseHelperDashBoardInfo::class.java.getDeclaredField("instance")
                        .apply { isAccessible = true }.set(null, null)
                }
            }
        }

        /** Lets the Application's start-up work (background threads, then the main thread) finish. */
        fun settle() = repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }
}
