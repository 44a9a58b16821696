/*
 * Checks the host that Utils.getBaseUrl picks as the region preferences change, against a database
 * seeded with two regions. The single test sets the preferences one step at a time, and each step
 * builds on the ones before it, so their order matters.
 */
package com.utilities

import app.prefs.PreferenceStore
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.StartupTest
import com.zalvenor.model.Domains
import com.zalvenor.model.Region
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Utils.getBaseUrl: CURRENT_REGION, then DEFAULT_REGION, looked up in the Region table, then the fallback host. */
@RunWith(RobolectricTestRunner::class)
class BaseUrlTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Writes the region keys the lookup reads, and checks afterwards that a key was removed.
     */
    private val prefs = PreferenceStore()

    @Before
    fun setUp() {
        StartupTest.settle()
        // The database is replaced before the insert, so the inserted regions are not written into
        // a database that is then thrown away.
        StartupTest.freshDatabase()
        DatabaseHelperDashBoardInfo.getInstance(app).insertRegionTable(listOf(region("US"), region("EU")))
    }

    private fun region(abbr: String) = Region().apply {
        this.abbr = abbr
        name = abbr
        // For "US" the hosts are "us-web.example" and "us-api.example"; the expected URLs use the
        // second one.
        domains = Domains("${abbr.lowercase()}-web.example", "${abbr.lowercase()}-api.example")
    }

    @Test
    fun baseUrlFallsBackFromCurrentToDefaultRegionToTheFixedHost() {
        // With neither region key set, the fixed host is expected.
        assertTrue(Utils.getBaseUrl(app).startsWith("https://api.cardwallet.example/api/app/"))

        prefs.putString(app, "DEFAULT_REGION", "US")
        assertTrue(Utils.getBaseUrl(app).startsWith("https://us-api.example/api/app/"))

        // When both keys name regions the table holds, CURRENT_REGION wins over DEFAULT_REGION.
        prefs.putString(app, "CURRENT_REGION", "EU")
        assertTrue(Utils.getBaseUrl(app).startsWith("https://eu-api.example/api/app/"))

        // A current region that the table does not hold is dropped, and the default region is used.
        prefs.putString(app, "CURRENT_REGION", "XX")
        assertTrue(Utils.getBaseUrl(app).startsWith("https://us-api.example/api/app/"))
        assertFalse(prefs.containsKey("CURRENT_REGION", app))
    }
}
