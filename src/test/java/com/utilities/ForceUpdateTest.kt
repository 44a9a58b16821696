package com.utilities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SharedPreferenceConstants
import com.dorbedex.dorbedex.StartupTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Backend
import standin.StartApp

/** Job 12.3: the region service's registration answer announces an update, and the splash offers it. */
@RunWith(RobolectricTestRunner::class)
class ForceUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: StartApp.Device

    @Before
    fun setUp() {
        Backend.reset()
        Backend.start()
        StartupTest.freshDatabase()
        // A first start stores the region list; the splash then knows the region this device is registered in.
        StartApp.Device().apply { run(seconds = 15) }.close()
        /*
         * The splash's registered path looks the region up by name (KEY_REGION_NAME); the sign-in keeps the region's
         * code there: stored here as a device registered in Europe, with the sign-in's flag.
         */
        PreferenceStore().putBoolean(app, SharedPreferenceConstants.KEY_IS_REGISTERED, true)
        PreferenceStore().putString(app, SharedPreferenceConstants.KEY_REGION_NAME, "Europe")
        Backend.regions["EU"]!!.appUpdate = Backend.AppUpdate("v1.2.0.300", "Version 1.2 is out.")
        device = StartApp.Device()
    }

    @After
    fun tearDown() = device.close()

    private fun updateDialog(): AlertDialog? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.findViewById<TextView>(android.R.id.message)?.text == "Version 1.2 is out." }

    @Test
    fun announcedUpdateShowsTheUpdateDialogWhoseOkOpensTheStore() {
        device.run(seconds = 10)

        assertTrue(Backend.log.toString(), Backend.log.contains("POST ${Backend.REGION_SERVICE} /api/register-regions"))
        val dialog = updateDialog()!!
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        assertEquals(app.getString(R.string.app_update), title)
        assertEquals(app.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(app.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market", store.data!!.scheme)
    }

    @Test
    fun theUpdateDialogShowsOnceADay() {
        device.run(seconds = 10)
        updateDialog()!!.dismiss()
        device.close()
        ShadowDialog.reset()
        // The splash clears the flag again when no sign-in credentials are stored.
        PreferenceStore().putBoolean(app, SharedPreferenceConstants.KEY_IS_REGISTERED, true)

        device = StartApp.Device()
        device.run(seconds = 10)

        assertEquals(2, Backend.log.count { it == "POST ${Backend.REGION_SERVICE} /api/register-regions" })
        assertNull(updateDialog())
    }
}
