/*
 * Registers new users through the registration form and the email code screen, then checks the
 * backend's records. openForm runs the region's check-user call to store an auth token, then opens
 * the form with the email. The tests fill in the names, pick a country and a photo from the camera
 * or the library, send the form and type the mailed code. The camera and library results are
 * handed to the form with receiveResult, since Robolectric does not return them itself.
 * assertRegistered checks the stored user, the profile fields and the photo. One test registers
 * from the welcome screen's button instead, and one shows that an empty first name is refused
 * before any request is sent.
 */
package com.quarevex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.prefs.PreferenceStore
import com.camera.overlay.CameraOverlayActivity
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.RegistrationActivity
import com.google.android.material.R as MaterialR
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.AuthService
import standin.Backend
import standin.DeviceCamera
import standin.ProfileService
import standin.ShadowDeviceCamera
import standin.ShadowDeviceSurfaceView
import standin.SyncService
import java.io.ByteArrayInputStream

/** Jobs 1.7, 9.1 and 9.5: a new user fills in the registration form with a country and a photo, then verifies the email. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowDeviceCamera::class, ShadowDeviceSurfaceView::class])
class RegistrationTest : AppScreens() {

    /** The email is checked as the region sign-in checks a new one (its auth token kept), which then opens the form. */
    private fun openForm(email: String): Activity {
        // Dispatches the check-user request straight to the backend for the US host, so the form
        // opens with the token the server issued for this email.
        val checked = Backend.dispatch(Backend.Request("us-api.example", "POST", "/api/app/idee/v02/check-user",
            """{"identifier":"$email","identifier-type":"email"}"""))
        // Stored before the form opens, so the token is in place for the form's requests.
        PreferenceStore().putString(app, "AUTH_TOKEN", (checked.body as JsonObject).getAsJsonObject("data").get("auth-token").asString)
        // The form shows this email, as the first test asserts.
        return open(Intent(app, RegistrationActivity::class.java).putExtra("EMAIL_ID_REGISTRATION", email))
    }

    private fun fillIn(form: Activity, first: String, last: String) {
        form.findViewById<EditText>(R.id.first_name_text).setText(first)
        form.findViewById<EditText>(R.id.last_name_text).setText(last)
    }

    /** Sends the form and types the mailed code on the code screen it opens. */
    private fun sendAndVerify(form: Activity, email: String): Activity {
        tap(form, R.id.next_button)
        // The form starts the code screen for a result; opening its intent runs that screen as a
        // separate activity.
        val next = shadowOf(form).nextStartedActivityForResult
        assertEquals(EmailVerifyCodeActivity::class.java.name, next.intent.component!!.className)
        val verify = open(next.intent)
        // The code last issued for this email, typed as the user would.
        verify.findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode(email))
        // Lets the code check and the registration finish before the caller inspects the result.
        idle(40)
        return verify
    }

    /** The form's photo preview: accepting it makes it the profile photo to send. */
    private fun acceptPhoto(form: Activity) {
        // The preview only shows once a photo has arrived, so this also proves the camera or
        // library result reached the form.
        assertTrue(form.findViewById<View>(R.id.layout_update).isShown)
        tap(form, R.id.text_accept)
    }

    private fun assertRegistered(email: String, first: String, last: String, country: String) {
        assertTrue(Backend.regions.getValue("US").users.containsKey(email))
        val profile = SyncService.account("US", email).profile
        // The three profile fields are compared as one list, so a mismatch shows all of them
        // together.
        assertEquals(listOf(first, last, country), listOf("first-name", "last-name", "country").map { profile.get(it).asString })
        // The photo must decode to a bitmap of positive width, so empty or non-image bytes fail
        // here.
        val photo = ProfileService.photo("US", email)!!.bytes
        assertTrue(BitmapFactory.decodeByteArray(photo, 0, photo.size).width > 0)
    }

    @Test
    fun newUserTakesAPhotoPicksACountryAndIsRegisteredWithThem() {
        // Granted beforehand, so the camera screen does not need to ask for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        DeviceCamera.hold(null)
        val email = "ben@mail.example"
        val form = openForm(email)
        assertEquals(email, form.findViewById<TextView>(R.id.email_address_text).text.toString())
        fillIn(form, "Ben", "Okafor")
        // Picked from the form's country table; assertRegistered expects it stored as "CA".
        pickCountry(form, "Canada", R.id.table_layout_country)

        tap(form, R.id.text_change)
        val take = shadowOf(form).nextStartedActivityForResult
        assertEquals(CameraOverlayActivity::class.java.name, take.intent.component!!.className)
        val camera = open(take.intent)
        tap(camera, R.id.camera_capture_button)
        // The capture finishes asynchronously: polls up to 30 times, idling 5 each round while the
        // camera screen is still running.
        repeat(30) { if (!camera.isFinishing) idle(5) }
        assertTrue(camera.isFinishing)
        // Passes the camera's result code and intent to the form, which then shows the preview.
        shadowOf(form).receiveResult(take.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        idle()
        acceptPhoto(form)
        val verify = sendAndVerify(form, email)

        assertEquals(DashboardNativeActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
        assertRegistered(email, "Ben", "Okafor", "CA")
    }

    /** A second new user chooses the photo from the library, after allowing access to it. */
    @Test
    fun secondUserChoosesAPhotoFromTheLibrary() {
        val email = "cleo@mail.example"
        val form = openForm(email)
        fillIn(form, "Cleo", "Ruiz")
        tap(form, R.id.profile_image)
        val choices = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is ListView } as ListView
        // Position 1 in the dialog's list is the library choice.
        choices.performItemClick(null, 1, 1) // choose from the library
        idle()
        // The form asks for a permission; the test grants exactly what was asked, then calls
        // onRequestPermissionsResult itself.
        val asked = shadowOf(form).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A content URI for which the resolver returns the bytes of a 640×480 photo, so the form
        // can read the picked image.
        val picture = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(picture, ByteArrayInputStream(DeviceCamera.photo(640, 480)))
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        idle()
        acceptPhoto(form)
        sendAndVerify(form, email)

        // No country was picked, so the stored country is "US".
        assertRegistered(email, "Cleo", "Ruiz", "US")
    }

    /** What the app gives once the server has answered (within 10 s). */
    private fun <T> once(value: () -> T?): T = (1..50).firstNotNullOf { value().also { if (it == null) idle(2) } }

    @Test
    fun newUserRegistersFromTheWelcomeScreensRegisterButtonWithTheEmailTheyType() {
        val email = "noor@mail.example"
        tap(welcome, R.id.register_button)
        val register = open(shadowOf(welcome).nextStartedActivity)
        register.findViewById<EditText>(R.id.email_verify_text).setText(email)
        tap(register, R.id.next_button)
        // The code screen starts only after the server answers, so once retries until it has been
        // started.
        val verify = open(once { shadowOf(register).nextStartedActivity })
        verify.findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode(email))
        // Waits for a dialog that is showing before pressing its negative button.
        once { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.negativeButton) }.performClick() // "maybe later" on the security tip

        // After the code is accepted and the tip is dismissed, the code screen opens the
        // dashboard.
        assertTrue(open(shadowOf(verify).nextStartedActivity) is DashboardNativeActivity)
        assertTrue(Backend.regions.getValue("US").users.containsKey(email))
    }

    @Test
    fun anEmptyFirstNameIsRefusedWithoutAskingTheServer() {
        val form = openForm("dan@mail.example")
        fillIn(form, "  ", "Berg")
        // The log size before tapping, so an unchanged size proves no request was sent.
        val seen = Backend.log.size

        tap(form, R.id.next_button)

        val snackbar = find(form.window.decorView) { it.id == MaterialR.id.snackbar_text } as TextView
        assertEquals(form.getString(R.string.firstname_need_one_character_msg), snackbar.text.toString())
        assertEquals(seen, Backend.log.size)
        // No code was issued for this email either.
        assertEquals(null, AuthService.lastCode("dan@mail.example"))
    }
}
