package app.prefs

import com.dorbedex.dorbedex.StartupTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The preference migrations: the legacy encrypted file at start, and the per-region copy of the tokens. */
@RunWith(RobolectricTestRunner::class)
class PreferenceMigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceStore()

    @Before
    fun setUp() = StartupTest.settle()

    @Test
    fun legacyMigrationNeverBlocksTheStart() {
        assertTrue(runBlocking { SharedPrefMigrator.migrate(app) })
        // An old file that cannot be read is reported as done too, and copies nothing.
        val old = File(app.applicationInfo.dataDir, "shared_prefs/EncPreferencesFile.xml")
        old.parentFile!!.mkdirs()
        old.writeText("<map><string name=\"x\">y</string></map>")
        assertTrue(runBlocking { SharedPrefMigrator.migrate(app) })
        assertFalse(SecurePrefs.create(app).containsKey("x"))
    }

    @Test
    fun migrateRegionsCopiesTheTokensUnderEachRegion() {
        prefs.putString(app, "DEVICE_TOKEN", "device-1")
        prefs.putString(app, "USER_TOKEN", "user-1")
        prefs.putString(app, "CURRENT_REGION", "EU")

        prefs.migrateRegions(app, arrayListOf("US", "EU"), "EU")

        assertEquals("EU", prefs.getString(app, "DEFAULT_REGION"))
        assertEquals("US,EU", prefs.getString(app, "USER_REGION_LIST"))
        assertFalse(prefs.containsKey("CURRENT_REGION", app))
        // Sensitive keys are read under the default region's suffix now.
        assertEquals("device-1", prefs.getString(app, "DEVICE_TOKEN"))
        assertEquals("user-1", prefs.getRegionString(app, "USER_TOKEN", "US"))
    }
}
