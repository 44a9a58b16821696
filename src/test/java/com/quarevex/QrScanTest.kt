package com.quarevex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.dorbedex.dorbedex.QRCodeInviteActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scanner.view.BarCodeScannerIdentityRequestActivity
import com.utilities.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.CardIssueService
import standin.CardIssueService.field
import standin.DeviceCamera
import standin.OrganisationService
import standin.ShadowDeviceCamera
import standin.ShadowDeviceSurfaceView
import standin.ShadowPlayServices
import standin.StartApp
import java.time.Duration

/** Jobs 4.6 and 3.12: scan an invite QR code and follow it; scan a requester's code and approve or decline it. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ShadowDeviceCamera::class, ShadowDeviceSurfaceView::class, ShadowPlayServices::class],
    instrumentedPackages = ["com.google.android.gms.common"]
)
class QrScanTest : AppScreens() {
    private val library = OrganisationService.Requester("library.example", "Riverside Library")

    @Before
    fun camera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun putAway() = DeviceCamera.hold(null)

    /** Holds the code in front of the camera and opens the scanner from the given screen's entry. */
    private fun scan(code: String, from: Activity, entry: Int): Activity {
        DeviceCamera.hold(code)
        tap(from, entry)
        return open(shadowOf(from).nextStartedActivity.also { assertEquals(QRCodeInviteActivity::class.java.name, it.component!!.className) })
    }

    /**
     * The code holds the app link of an organisation's card: Android hands it to the app, which finds the organisation
     * and opens its page with the card; a user who has not signed in is asked to sign in when picking the card.
     */
    @Test
    fun scanningAnInviteCodeOpensItsLink() {
        val university = OrganisationService.add("Riverside University", "1", "10001", "US", "US")
        val template = CardIssueService.template(university, "Riverside University ID", listOf(field("primary-1", "Name on card")))
        val link = "https://d2c.cardwallet.example/open?dl=" +
                Uri.encode("id123://search123/institution/create-card?iid=${university.text("institute-id")}&ctid=${template.id}")
        val scanner = scan(link, welcome, R.id.relative_scan_qr)

        val opened = shadowOf(scanner).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
        assertTrue(scanner.isFinishing)

        val dashboard = open(shadowOf(follow(opened)).nextStartedActivity)
        assertTrue(texts(dashboard).toString(), texts(dashboard).containsAll(listOf("Riverside University", "Riverside University ID")))
        tapText(dashboard, "Riverside University ID")

        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast())
        assertEquals(WelcomeAddIdCard::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
    }

    /**
     * A signed-in user with a student card scans a request from the "add a card" chooser: the code is no link (the
     * phone has no app for it), so the app opens the identity-request scanner, which reads it and shows the request.
     */
    private fun request(fields: List<String>, validFor: Duration = Duration.ofMinutes(10)): Activity {
        val dashboard = signIn(JsonObject().apply {
            addProperty("card-id", "card-1")
            addProperty("card-title", "Student ID")
            add("fields", JsonArray().apply {
                listOf("primary-1" to "Name" to "Ana Lima", "student-id" to "Student number" to "S-1234").forEach { (key, value) ->
                    add(JsonObject().apply {
                        addProperty("field-key", key.first)
                        addProperty("field-label", key.second)
                        addProperty("field-value", value)
                    })
                }
            })
        })
        shadowOf(app).checkActivities(true)
        Utils.callFragmentWithoutBundle(LanleRiaFragment(), dashboard, LanleRiaFragment.TAG)
        idle()
        val scanner = scan(library.request("Student ID", "Library access", "Show that you study here.", fields, validFor), dashboard, R.id.relativeScanQr)
        val identity = shadowOf(scanner).nextStartedActivityForResult.intent
        assertEquals(BarCodeScannerIdentityRequestActivity::class.java.name, identity.component!!.className)
        leaveTop()
        return open(identity).also { idle(40) }
    }

    @Test
    fun approvingSharesTheRequestedFieldsWithTheRequester() {
        val request = request(listOf("primary-1", "student-id"))
        assertTrue(texts(request).toString(), texts(request).containsAll(listOf(
            "Riverside Library", "Library access", "Show that you study here.", "Name: Ana Lima", "Student number: S-1234")))

        tap(request, R.id.accept_button)

        assertEquals("""[{"primary-1":"Ana Lima","student-id":"S-1234"}]""", library.answers.toString())
        assertTrue(texts(request).toString(), texts(request).containsAll(listOf("Thank you", "Riverside Library received your information.")))
    }

    @Test
    fun decliningSharesNothingAndClosesTheRequest() {
        val request = request(listOf("primary-1"))

        tap(request, R.id.decline_button)

        assertTrue(request.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(request).resultCode)
        assertTrue(library.answers.isEmpty())
    }

    /** The requester's public key, tapped on the request, shows in a dialog. */
    @Test
    fun thePublicKeyShownIsTheRequestersKey() {
        val request = request(listOf("primary-1"))

        tap(request, R.id.text_value_public_key)

        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(StartApp.Device.texts(dialog).toString(), StartApp.Device.texts(dialog).any { it.startsWith("-----BEGIN PUBLIC KEY-----") })
    }

    @Test
    fun anExpiredRequestCannotBeApproved() {
        val request = request(listOf("primary-1"), validFor = Duration.ofMinutes(-1))

        assertTrue(texts(request).contains(app.getString(R.string.identity_request_expired)))
        assertEquals(View.GONE, request.findViewById<View>(R.id.accept_button).visibility)
    }
}
