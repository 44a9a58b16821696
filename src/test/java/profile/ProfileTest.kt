package profile

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.widget.ListView
import com.camera.overlay.CameraOverlayActivity
import android.view.View
import android.view.ViewGroup
import app.prefs.PreferenceStore
import com.google.gson.JsonArray
import android.widget.EditText
import android.widget.TextView
import app.about.AddPhoneFragment
import app.about.ChangeEmailFragment
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity
import com.dorbedex.dorbedex.R
import com.google.android.material.R as MaterialR
import com.quarevex.AppScreens
import com.quarevex.VerifyEmailChangeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import profile.ui.AddAlternateEmailFragment
import profile.ui.ProfileFragment
import standin.AuthService
import standin.DeviceCamera
import standin.ProfileService
import standin.ShadowDeviceCamera
import standin.ShadowDeviceSurfaceView
import standin.Backend
import standin.SyncService

/** Jobs 6.2 to 6.7 and 1.9: the signed-in user's profile, opened from the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowDeviceCamera::class, ShadowDeviceSurfaceView::class])
class ProfileTest : AppScreens() {
    private lateinit var dashboard: DashboardNativeActivity

    private fun shown() = dashboard.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Signs in, opens the settings from the dashboard and taps "my profile" there. */
    private fun openProfile(): ProfileFragment {
        dashboard = signIn()
        openSettings(dashboard)
        idle()
        tap(dashboard, R.id.table_layout_my_profile)
        return shown() as ProfileFragment
    }

    private fun type(id: Int, text: String) = dashboard.findViewById<EditText>(id).setText(text)

    /** The text of the snackbar the screen shows within a few seconds. */
    private fun snackbar(activity: Activity): String {
        repeat(20) { find(activity.window.decorView) { it.id == MaterialR.id.snackbar_text }?.let { return (it as TextView).text.toString() }; idle(2) }
        error("no snackbar among ${texts(activity)}")
    }

    /** Two changes in a row: each is saved on the server and shown with its message. */
    @Test
    fun editsTheProfileTwiceInARow() {
        openProfile()
        assertTrue(texts(dashboard).contains(email))
        tap(dashboard, R.id.full_name_table_layout)
        type(R.id.first_name_text, "Ana")
        type(R.id.last_name_text, "Lima")
        type(R.id.street_text, "1 Main St")
        type(R.id.town_city_text, "Springfield")
        tap(dashboard, R.id.update_button)

        val profile = SyncService.account("US", email).profile
        assertEquals("Ana Lima", profile.get("full-name").asString)
        assertEquals("Springfield", profile.get("city").asString)
        assertEquals("Your profile has been updated.", snackbar(dashboard))

        type(R.id.last_name_text, "Costa")
        type(R.id.zip_code_text, "62701")
        tap(dashboard, R.id.update_button)

        assertEquals("Ana Costa", profile.get("full-name").asString)
        assertEquals("62701", profile.get("zip").asString)
        assertEquals("Springfield", profile.get("city").asString)
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("Ana Costa"))
    }

    /** An update that leaves the date of birth alone keeps it on the server. */
    @Test
    fun anUpdateKeepsTheDateOfBirth() {
        SyncService.account("US", email).profile.addProperty("dob", "03-15-1990")
        openProfile()
        tap(dashboard, R.id.full_name_table_layout)
        type(R.id.first_name_text, "Ana")
        tap(dashboard, R.id.update_button)

        assertEquals("03-15-1990", SyncService.account("US", email).profile.get("dob").asString)
    }

    /** The number gets a code by text; the right code adds it to the account and the profile shows it. */
    @Test
    fun addsAPhoneNumberWithItsCode() {
        openProfile()
        tap(dashboard, R.id.table_layout_edit_phone)
        assertTrue(shown() is AddPhoneFragment)
        type(R.id.verificationInput, "5551234567")
        tap(dashboard, R.id.submit_button)

        val next = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(PhoneVerifyCodeActivity::class.java.name, next.intent.component!!.className)
        val verify = open(next.intent)
        verify.findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode("+15551234567"))
        idle(30)
        assertTrue(Backend.log.toString() + texts(verify) + AuthService.mailbox, verify.isFinishing)
        shadowOf(dashboard).receiveResult(next.intent, shadowOf(verify).resultCode, shadowOf(verify).resultIntent)
        idle()

        assertEquals("+15551234567", SyncService.account("US", email).profile.get("phone").asString)
        assertTrue(shown() is ProfileFragment)
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("+1 5551234567"))
    }

    private fun rows() = dashboard.findViewById<ViewGroup>(R.id.rv_additional_email_address)

    /** Opens the profile's email list and taps the row with this text. */
    private fun tapEmailRow(text: String) {
        val rows = rows()
        if (!rows.isShown) tap(dashboard, R.id.table_layout_edit_email)
        (find(rows) { it is TextView && it.text.toString() == text } ?: error("no \"$text\" among ${texts(dashboard)}")).performClick()
        idle()
    }

    /** A new primary email: codes go to the old and the new address; both together move the account. */
    @Test
    fun changesThePrimaryEmailWithCodesFromBothAddresses() {
        val newEmail = "ana.new@school.example"
        openProfile()
        tapEmailRow(email)
        assertTrue(shown() is ChangeEmailFragment)
        type(R.id.edit_email_nput, newEmail)
        tap(dashboard, R.id.submit_button)
        // the code screen opens inside the change-email screen's frame
        assertTrue(dashboard.supportFragmentManager.findFragmentById(R.id.content_frame) is VerifyEmailChangeFragment)

        type(R.id.edit_old_email_verify_code, AuthService.lastCode(email)!!)
        type(R.id.edit_new_email_verify_code, AuthService.lastCode(newEmail)!!)
        tap(dashboard, R.id.verify_button)

        val users = Backend.regions.getValue("US").users.keys
        assertTrue(newEmail in users && email !in users)
        assertEquals(newEmail, PreferenceStore().getSecureString(app, "EMAIL_ID"))
        // the change and code screens close and the profile shows again
        assertTrue(shown().toString(), shown() is ProfileFragment)
    }

    /** An alternate email is added with the code mailed to it. */
    @Test
    fun addsAnAlternateEmailWithTheCodeMailedToIt() {
        val other = "ana.other@mail.example"
        openProfile()
        tapEmailRow(dashboard.getString(R.string.add_additional_email_address))
        assertTrue(shown() is AddAlternateEmailFragment)
        type(R.id.edit_email_input, other)
        tap(dashboard, R.id.submit_button)
        verifyEmailCode(other)

        val alternates = SyncService.account("US", email).profile.getAsJsonArray("alternate-emails")
        assertEquals(listOf(other), alternates.map { it.asString })
    }

    /** An alternate email the account has (as the sign-in stored it) is removed with the code mailed to it. */
    @Test
    fun removesAnAlternateEmailWithTheCodeMailedToIt() {
        val other = "ana.other@mail.example"
        SyncService.account("US", email).profile.add("alternate-emails", JsonArray().apply { add(other) })
        PreferenceStore().putList(app, "ALTERNATE_EMAILS", arrayListOf(other))
        openProfile()
        tapEmailRow(other)
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        idle()
        verifyEmailCode(other)

        assertEquals(0, SyncService.account("US", email).profile.getAsJsonArray("alternate-emails").size())
        assertEquals(listOf(email), (0 until rows().childCount).mapNotNull {
            (rows().getChildAt(it) as? TextView ?: find(rows().getChildAt(it)) { v -> v is TextView } as TextView).text.toString()
        }.filter { it.contains('@') })
    }

    /** Types the code mailed to the address on the code screen the app opened for a result, and returns that result. */
    private fun verifyEmailCode(address: String) {
        val next = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(EmailVerifyCodeActivity::class.java.name, next.intent.component!!.className)
        val verify = open(next.intent)
        verify.findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode(address))
        repeat(10) { if (!verify.isFinishing) idle(5) }
        assertTrue(verify.isFinishing)
        shadowOf(dashboard).receiveResult(next.intent, shadowOf(verify).resultCode, shadowOf(verify).resultIntent)
        idle()
    }

    /** A photo taken with the camera (after allowing it) goes with the next update and is kept by the server. */
    @Test
    fun takesANewPhotoAndSavesIt() {
        DeviceCamera.hold(null)
        openProfile()
        tap(dashboard, R.id.profile_image)
        val choices = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is ListView } as ListView
        choices.performItemClick(null, 0, 0) // take a photo
        idle()
        val asked = shadowOf(dashboard).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        dashboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val take = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(CameraOverlayActivity::class.java.name, take.intent.component!!.className)
        val camera = open(take.intent)
        tap(camera, R.id.camera_capture_button)
        repeat(30) { if (!camera.isFinishing) idle(5) }
        shadowOf(dashboard).receiveResult(take.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        idle()
        tap(dashboard, R.id.update_button)

        val photo = ProfileService.photo("US", email)!!.bytes
        assertTrue(BitmapFactory.decodeByteArray(photo, 0, photo.size).width > 0)
    }

    @Test
    fun anEmptyPhoneNumberIsRefusedWithoutAskingTheServer() {
        openProfile()
        tap(dashboard, R.id.table_layout_edit_phone)
        val seen = Backend.log.size

        tap(dashboard, R.id.submit_button)

        assertEquals(dashboard.getString(R.string.phone_required), snackbar(dashboard))
        assertEquals(seen, Backend.log.size)
    }
}
