package com.quarevex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.TextView
import com.dorbedex.dorbedex.CropperActivity
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SessionState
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
import standin.CardIssueService
import standin.CardIssueService.field
import standin.OrganisationService
import standin.SyncService
import java.io.File

/** Jobs 3.1 to 3.4: a signed-in user picks an organisation's card template, fills in its fields and sends the request. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CardRequestTest : AppScreens() {
    /**
     * Every screen in these tests is reached from this one activity, because settings and the
     * directory search open inside it. That is why taps and form lookups all go through it.
     */
    private lateinit var dashboard: DashboardNativeActivity
    /**
     * Kept so that tests can add further templates, such as Staff ID, before calling
     * openTemplates.
     */
    private lateinit var university: OrganisationService.Organisation

    @Before
    fun templates() {
        // Three card names are listed, but only Student ID and Library Card get templates here.
        // Each test that uses Staff ID adds its own template before opening the list.
        university = OrganisationService.add("Riverside University", "1", "10001", "US", "US", city = "New York",
            cards = listOf("Student ID", "Library Card", "Staff ID"))
        CardIssueService.template(university, "Student ID",
            listOf(field("primary-1", "Name on card", required = true), field("student-number", "Student number", required = true)))
        CardIssueService.template(university, "Library Card",
            listOf(field("primary-1", "Reader name", required = true), field("faculty", "Faculty", moderated = true)))
        // Signs in with no cards, so the account starts empty. The checks that later use single()
        // or isEmpty() on the account's cards depend on this.
        dashboard = signIn()
    }

    /** The photo of a card request lives in the app's process (SessionState); a fresh process holds none. */
    @Before
    @After
    fun noPhoto() = SessionState.getInstance()!!.run {
        // All four images are cleared. The crop screen test leaves a cropped image behind, and
        // with this hook running both before and after, it cannot reach another test.
        setCroppedImage(null)
        setOverlayImage(null)
        setPreviewBitmap(null)
        setThumbnail(null)
    }

    /** The organisation's card templates, as the directory search opens them. */
    private fun openTemplates() {
        searchDirectory(dashboard, R.id.university_text_linear, "Riverside")
        tapText(dashboard, "Riverside University")
    }

    private fun fillIn(vararg values: Pair<String, String>) {
        // Keys are the inputs' content descriptions, in the order the view tree is walked. That
        // order is what the list-equality checks on form(...).keys compare against.
        val form = form(dashboard)
        // getValue throws when a label is not shown, so a mistyped or missing field fails at once.
        // Inputs whose labels are not passed keep their current text.
        values.forEach { (label, value) -> form.getValue(label).setText(value) }
        tap(dashboard, R.id.submit_button)
        // Thirty idle steps of 100 ms give the submission and any dialog it opens time to finish
        // before the test checks anything.
        idle(30)
    }

    /** The dashboard the sent request opens, showing the account's cards after its sync. */
    private fun nextDashboard(from: Activity): Activity {
        // Takes the next activity start that Robolectric recorded and consumes it, so each call
        // sees a later start. Opening it runs the new dashboard's sync.
        val started = shadowOf(from).nextStartedActivity
        assertEquals(DashboardNativeActivity::class.java.name, started.component!!.className)
        return open(started)
    }

    @Test
    fun aRequestedCardShowsOnTheDashboard() {
        openTemplates()
        tapText(dashboard, "Student ID")
        assertEquals(listOf("Name on card", "Student number"), form(dashboard).keys.toList())

        fillIn("Name on card" to "Ana Lima", "Student number" to "S-1042")

        // single() also asserts that the request produced exactly one card on the account.
        val card = SyncService.account("US", email).cards.single()
        assertEquals("Student ID", card.get("card-name").asString)
        val shown = texts(nextDashboard(dashboard))
        assertTrue(shown.toString(), shown.containsAll(listOf("Student ID", "Ana Lima")))
    }

    /** Another template asks for other fields; a field the issuer checks leaves the new card pending. */
    @Test
    fun aModeratedFieldLeavesTheCardPendingUntilApproved() {
        openTemplates()
        tapText(dashboard, "Library Card")
        assertEquals(listOf("Reader name", "Faculty"), form(dashboard).keys.toList())

        fillIn("Reader name" to "Ana Lima", "Faculty" to "Law")
        // The moderated field makes the submission show a notice, which must be dismissed before
        // the dashboard start is checked.
        val notice = ShadowDialog.getLatestDialog()
        notice.findViewById<TextView>(R.id.txtDismiss).performClick()
        idle()

        assertTrue(texts(nextDashboard(dashboard)).contains("PENDING APPROVAL"))

        CardIssueService.approve(SyncService.account("US", email).cards.single().get("card-id").asString)
        val synced = texts(open(Intent(app, DashboardNativeActivity::class.java)))
        assertTrue(synced.toString(), synced.contains("Library Card") && !synced.contains("PENDING APPROVAL"))
    }

    /** A banner colour the app cannot parse (the short form "#FFF") leaves the banner in its default colours. */
    @Test
    fun aBannerWithAShortColourStillShowsTheCard() {
        openTemplates()
        tapText(dashboard, "Library Card")
        fillIn("Reader name" to "Ana Lima", "Faculty" to "Law")
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtDismiss).performClick()
        idle()
        // The colour is changed after submitting but before the next dashboard opens, so that
        // dashboard's sync receives "#FFF".
        SyncService.account("US", email).cards.single().getAsJsonObject("card-design").addProperty("banner-bg-color", "#FFF")

        assertTrue(texts(nextDashboard(dashboard)).contains("PENDING APPROVAL"))
    }

    /** A template with a photo asks for it once the fields are sent: picked from the gallery, cropped, uploaded. */
    @Test
    fun aPhotoPickedAndCroppedIsSentWithTheRequest() {
        CardIssueService.template(university, "Staff ID", listOf(field("primary-1", "Name on card", required = true)), photo = true)
        openTemplates()
        tapText(dashboard, "Staff ID")
        fillIn("Name on card" to "Ana Lima")

        // The photo step runs in this order: choose from the gallery, answer the GET_CONTENT
        // request with a 300×400 PNG file URI, confirm the dialog, then crop.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.chooseExistingPhotos).performClick()
        val pick = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(app.cacheDir, "gallery.png")
        photo.outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(dashboard).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.okButton).performClick()
        tap(dashboard, R.id.cropButton)
        idle(30)

        val request = CardIssueService.requests.values.single()
        // The order of the list is asserted too: the 3:4 crop, then the 1:1 crop, then the
        // original.
        assertEquals(listOf("img-cropped-3-4", "img-cropped-1-1", "img-original"), request.images.toList())
        assertEquals("Ana Lima", request.values["primary-1"])
        assertTrue(texts(nextDashboard(dashboard)).toString(), SyncService.account("US", email).cards.size == 1)
    }

    /** A template whose issuer first looks the holder up: an unknown staff number is refused, a known one goes on. */
    @Test
    fun theIssuerLooksTheHolderUpBeforeTheCardFields() {
        CardIssueService.template(university, "Staff ID", listOf(field("primary-1", "Name on card", required = true)),
            authentication = listOf(field("staff-number", "Staff number", required = true)), roster = listOf(mapOf("staff-number" to "E-77")))
        openTemplates()
        tapText(dashboard, "Staff ID")
        assertEquals(listOf("Staff number"), form(dashboard).keys.toList())

        fillIn("Staff number" to "E-12")
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("Riverside University has no Staff ID holder with this staff number."))
        fillIn("Staff number" to "E-77")
        // After the lookup passes, the form changes to the template's card fields, so fillIn is
        // used a third time.
        assertEquals(listOf("Name on card"), form(dashboard).keys.toList())
        fillIn("Name on card" to "Ana Lima")

        assertTrue(texts(nextDashboard(dashboard)).containsAll(listOf("Staff ID", "Ana Lima")))
    }

    /** Job 9.2: the crop screen, as started with a picture, crops it to the card's 3:4 frame and hands it back. */
    @Test
    fun theCropScreenCropsAPictureToTheCardFrame() {
        val picture = File(app.cacheDir, "picture.png")
        picture.outputStream().use { Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Opened directly with a square 600×600 picture, so a crop to the 3:4 frame must be
        // narrower than it is tall.
        val cropper = open(Intent(app, CropperActivity::class.java).setData(Uri.fromFile(picture)))

        shadowOf(cropper).clickMenuItem(R.id.action_done)
        idle()

        assertTrue(cropper.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        val cropped = SessionState.getInstance()!!.getCroppedImage()!!
        // A crop of width w and height h passes when w/h lies between 0.73 and 0.77. For example,
        // 450×600 gives exactly 0.75.
        assertEquals(3.0 / 4, cropped.width.toDouble() / cropped.height, 0.02)
    }

    /** Job 4.7: a card whose issuer first requires its Google sign-in says so; going back leaves the templates. */
    @Test
    fun aCardNeedingTheIssuersSignInSaysWhichOne() {
        CardIssueService.template(university, "Staff ID", listOf(field("primary-1", "Name on card")), sso = "google")
        openTemplates()
        tapText(dashboard, "Staff ID")

        val notice = texts(dashboard)
        assertTrue(notice.toString(), notice.containsAll(listOf(email, dashboard.getString(R.string.google_sso_label))))
        // Going back should return to the organisation's template list with no form inputs left on
        // screen.
        tap(dashboard, R.id.btnBack)
        assertTrue(texts(dashboard).toString(), texts(dashboard).containsAll(listOf("Riverside University", "Student ID", "Staff ID")))
        assertTrue(form(dashboard).isEmpty())
    }

    @Test
    fun aRequiredFieldLeftEmptyIsNamedAndNothingIsSent() {
        openTemplates()
        tapText(dashboard, "Student ID")

        // Only the name is given, so the required Student number stays empty and the submission
        // should be refused before anything is sent.
        fillIn("Name on card" to "Ana Lima")

        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("Student number is required."))
        assertTrue(SyncService.account("US", email).cards.isEmpty())
    }
}
