/*
 * Drives the app under Robolectric from its first screen to a signed-in dashboard. Each test
 * resets and starts the Backend, clears static state with StartupTest.freshDatabase, then builds a
 * StartApp.Device whose run(seconds) lets the app work and returns the screens it reached, the top
 * one last. openEmailForm must come first, since it starts the app and reaches the email form that
 * submitEmail and the sign-in buttons act on. Tests seed Backend users and SyncService cards, read
 * the mailed code from AuthService, then check the screen the app stops on, PreferenceStore, the
 * dashboard database and Backend.log.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.credentials.CredentialManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.prefs.PreferenceStore
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AuthService
import standin.Backend
import standin.MicrosoftSignIn
import standin.StartApp
import standin.SyncService
import java.time.Duration

/** Jobs 1.5, 1.6, 1.8, 1.12, 1.13: signing in by email from the welcome screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmailSignInTest {
    /**
     * Built anew in each setUp and closed in tearDown; a test that closes it and runs it again
     * expects the app to start over from what it stored.
     */
    private lateinit var device: StartApp.Device

    @Before
    fun setUp() {
        // Reset runs before start, so each test begins from a cleared Backend rather than an
        // earlier test's users, sessions and log.
        Backend.reset()
        Backend.start()
        StartupTest.freshDatabase()
        device = StartApp.Device()
    }

    @After
    fun tearDown() = device.close()

    /** Starts the app, taps "log in" on the welcome screen and returns the email form's screen. */
    private fun openEmailForm(): Activity {
        // Fifteen seconds is the time StartupTest allows a fresh install to pass the splash screen
        // and reach the welcome screen holding login_button.
        device.run(seconds = 15)
        device.tap(R.id.login_button)
        // The also-check fails right here when the tap opens another screen, before a caller types
        // into views that are not there.
        return device.run(seconds = 5).last().also { assertEquals(LoginEmailPhoneActivity::class.java, it.javaClass) }
    }

    /** Types the email into the form, taps Next and returns the screen the app stops on. */
    private fun submitEmail(form: Activity, email: String): Activity {
        form.findViewById<EditText>(R.id.email_verify_text).setText(email)
        device.tap(R.id.next_button)
        // For a new email the returned screen is already EmailVerifyCodeActivity; for a registered
        // one the caller still has to answer a dialog with button1.
        return device.run(seconds = 5).last()
    }

    /** Whether the screen shows this text within a few seconds (a snackbar shows for less than three). */
    private fun shows(activity: Activity, text: String): Boolean = (1..40).any {
        // Forty rounds give about four seconds of main-looper time and two of real time; any stops
        // at the first round that finds the text, so a short snackbar is caught while it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
        // The text is searched in the activity window's whole view tree, where a snackbar is
        // attached.
        StartApp.Device.texts(activity.window.decorView).contains(text)
    }

    @Test
    fun registeredUserSignsInWithTheMailedCodeAndTheAccountIsStored() {
        val email = "ana@school.example"
        // Registering the email in the US region makes the app treat it as an existing user and
        // ask to restore the account.
        Backend.regions.getValue("US").register(email)
        // One card on the server, so the sync after sign-in has exactly one card to store, checked
        // below by its id.
        SyncService.addCard("US", email, JsonObject().apply {
            addProperty("card-id", "card-1")
            addProperty("card-name", "Student ID")
        })

        submitEmail(openEmailForm(), email)
        device.tap(android.R.id.button1) // the email is a user of the region: restore the account
        val verify = device.run(seconds = 5).last()
        assertEquals(EmailVerifyCodeActivity::class.java, verify.javaClass)
        // The screen is not submitted with a tap: setting the full code is enough for the app to
        // verify it during the next run.
        verify.findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode(email))
        val dashboard = device.run(seconds = 15).last()

        assertEquals(DashboardNativeActivity::class.java, dashboard.javaClass)
        val prefs = PreferenceStore()
        assertEquals("US", prefs.getSecureString(dashboard, "DEFAULT_REGION"))
        // single() also asserts that the sign-in made exactly one server session, and the stored
        // token must be that session's key.
        assertEquals(AuthService.sessions.keys.single(), prefs.getSecureString(dashboard, "USER_TOKEN"))
        assertEquals("SUCCESS_DASHBOARD", prefs.getSecureString(dashboard, "SUCCESS_DASHBOARD"))
        val db = DatabaseHelperDashBoardInfo.getInstance(dashboard)
        assertEquals(email, db.getUserEmail("US"))
        assertEquals(listOf("card-1"), db.getCardFieldsData("US").map { it.cardId })
        assertEquals(1, db.getDeviceInfoData("US").size)
    }

    @Test
    fun aSignedInUserWhoStartsTheAppAgainLandsOnTheDashboardWithTheirCards() {
        val email = "ana@school.example"
        Backend.regions.getValue("US").register(email)
        // Two cards whose names double as ids, so the dashboard after the next start must page
        // through two items.
        listOf("Harbor Maritime Academy", "Bayside Ferry").forEach { name ->
            SyncService.addCard("US", email, JsonObject().apply { addProperty("card-id", name); addProperty("card-name", name) })
        }
        submitEmail(openEmailForm(), email)
        device.tap(android.R.id.button1)
        device.run(seconds = 5).last().findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode(email))
        device.run(seconds = 15)
        // Ends this run; the next run on the same device starts the app again with the stored
        // prefs and database, and must land on the dashboard without any sign-in step.
        device.close()

        val dashboard = device.run(seconds = 15).last() as DashboardNativeActivity
        assertEquals(2, dashboard.binding.viewPager.adapter!!.itemCount)
    }

    @Test
    fun newEmailWithAWrongCodeStaysOnTheCodeScreenThenRegistersWithTheRightOne() {
        val email = "new.user@mail.example"
        val verify = submitEmail(openEmailForm(), email)
        assertEquals(EmailVerifyCodeActivity::class.java, verify.javaClass)
        val code = AuthService.lastCode(email)!!
        val input = verify.findViewById<EditText>(R.id.verificationInput)

        // Picks a wrong code that surely differs from the mailed one: 222222 when the real code is
        // 111111, otherwise 111111.
        input.setText(if (code == "111111") "222222" else "111111")
        assertTrue(shows(verify, "The verification code is not valid."))
        // A refused code must not register the user on the server.
        assertTrue(Backend.regions.getValue("US").users.isEmpty())

        input.setText(code)
        // Four seconds let the right code be verified before the new account's security tip is
        // dismissed.
        device.run(seconds = 4)
        device.tap(R.id.negativeButton) // "maybe later" on the security tip a new account gets
        assertEquals(DashboardNativeActivity::class.java, device.run(seconds = 10).last().javaClass)
        assertTrue(Backend.regions.getValue("US").users.containsKey(email))
    }

    /** Taps a sign-in button on the email form: the account is registered and the dashboard opens. */
    private fun signInWith(button: Int, email: String) {
        device.tap(button)
        assertEquals(DashboardNativeActivity::class.java, device.run(seconds = 10).last().javaClass)
        assertTrue(Backend.regions.getValue("US").users.containsKey(email))
    }

    @Test
    fun googleAccountRegistersAndOpensTheDashboardAlsoOnTheNextStart() {
        CredentialManager.signedInAccount = "rin.okada@gmail.example"
        openEmailForm()
        signInWith(R.id.sso_google_btn, "rin.okada@gmail.example")
        device.close()

        assertEquals(DashboardNativeActivity::class.java, device.run(seconds = 15).last().javaClass)
    }

    @Test
    fun microsoftAccountRegistersAndOpensTheDashboard() {
        MicrosoftSignIn.account = "kai.berg@outlook.example"
        openEmailForm()
        signInWith(R.id.sso_microsoft_btn, "kai.berg@outlook.example")
    }

    @Test
    fun googleSignInWithNoAccountStaysOnTheForm() {
        // With no account, the Google sign-in yields nothing.
        CredentialManager.signedInAccount = null
        val form = openEmailForm()
        // The log size before the tap; an unchanged size afterwards means no request reached the
        // Backend.
        val seen = Backend.log.size

        device.tap(R.id.sso_google_btn)

        assertEquals(form, device.run(seconds = 3).last())
        assertEquals(seen, Backend.log.size)
    }

    @Test
    fun emptyEmailIsRefusedWithoutAskingTheServer() {
        val form = openEmailForm()
        val seen = Backend.log.size

        // The email field is left empty.
        device.tap(R.id.next_button)

        assertTrue(shows(form, form.getString(R.string.doctor_email_not_valid)))
        assertEquals(form, device.run(seconds = 3).last())
        assertEquals(seen, Backend.log.size)
    }

    @Test
    fun privacySlidesPageThroughToThePolicyLink() {
        openEmailForm()
        device.tap(R.id.tv_privacy_click_here)
        val slides = device.run(seconds = 3).last()
        assertEquals(DataPrivacyActivity::class.java, slides.javaClass)
        val pager = slides.findViewById<ViewPager2>(R.id.viewPager)
        val pages = pager.adapter!!.itemCount
        // Five pages, so four taps on Next reach the last one.
        assertEquals(5, pages)

        repeat(pages - 1) { slides.findViewById<View>(R.id.layoutNext).performClick() }
        // Idling lets the pager finish moving to the page the taps asked for.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(pages - 1, pager.currentItem)
        assertTrue(shows(slides, slides.getString(R.string.finish)))
        // ViewPager2 keeps its pages in a RecyclerView as its first child; the holder for the last
        // position gives that page's view, and !! fails if the page is not bound.
        val lastPage = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pages - 1)!!.itemView
        val policyLink = lastPage.findViewById<View>(R.id.layoutReadFullPolicy)
        assertTrue(policyLink.isShown)
        policyLink.performClick()
        // nextStartedActivity takes the intent that the link's click asked Android to start.
        val browser = shadowOf(slides).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.appsite.example/app/privacy-policy/", browser.dataString)

        // Next on the last page finishes the slides instead of paging.
        slides.findViewById<View>(R.id.layoutNext).performClick()
        assertTrue(slides.isFinishing)
    }

    @Test
    fun backOnALaterSlideGoesToThePreviousSlide() {
        openEmailForm()
        device.tap(R.id.tv_privacy_click_here)
        val slides = device.run(seconds = 3).last()
        val pager = slides.findViewById<ViewPager2>(R.id.viewPager)
        slides.findViewById<View>(R.id.layoutNext).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)

        // On page one, back moves the pager to page zero and leaves the activity open.
        slides.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pager.currentItem)
        assertFalse(slides.isFinishing)
    }
}
