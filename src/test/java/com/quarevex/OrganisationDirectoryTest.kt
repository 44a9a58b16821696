/*
 * Tests the organisation directory search on the welcome screen with no user signed in. openSearch
 * fills the directory with five organisations in two regions, then opens the search from the menu.
 * Each test picks a type, optionally a country and a zip, types a name and presses search. It then
 * compares the listed names, the backend log or the next started activity. The last test runs the
 * sign-in chain by hand: each started-for-result activity is opened, and its result is passed back
 * to the activity that started it, in reverse order, until the welcome screen starts the
 * dashboard.
 */
package com.quarevex

import android.view.View
import android.widget.EditText
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.LoginEmailPhoneActivity
import com.dorbedex.dorbedex.R
import com.google.android.material.R as MaterialR
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.AuthService
import standin.Backend
import standin.OrganisationService

/** Jobs 4.1 and 4.2: search the organisation directory from the welcome screen, as a user who is not signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OrganisationDirectoryTest : AppScreens() {

    @Before
    fun openSearch() {
        // Under the university type only the "1" entries come back, as searchesByTypeAndName shows
        // by leaving out the "3" entry that also contains "side".
        OrganisationService.add("Riverside University", "1", "10001", "US", "US", city = "New York")
        OrganisationService.add("Riverside Business School", "3", "10001", "US", "US", city = "New York")
        OrganisationService.add("Lakeside University", "1", "60601", "US", "US", city = "Chicago")
        // Two EU entries that both start with "Spree" but have different zips, so the zip in
        // searchesByZipAndCountry has one to exclude.
        OrganisationService.add("Spree University", "1", "10115", "DE", "EU", city = "Berlin")
        OrganisationService.add("Spree University Hamburg", "1", "20095", "DE", "EU", city = "Hamburg")
        // Both taps run before every test, so each test starts on the open search screen.
        tap(welcome, R.id.menu_icon)
        tap(welcome, R.id.search_for_institution)
    }

    /**
     * Only sets the name and presses search; the type, the country and the zip must already be
     * chosen.
     */
    private fun search(name: String) {
        welcome.findViewById<EditText>(R.id.organization_input).setText(name)
        tap(welcome, R.id.search_button)
    }

    @Test
    fun searchesByTypeAndName() {
        tap(welcome, R.id.university_text_linear)
        search("side")

        // "side" matches inside words, so both universities are found, while the business school
        // with the same letters is left out by the type.
        assertEquals(listOf("Lakeside University", "Riverside University"), results(welcome))
        // The result shows the city and the country together, as "City, Country".
        assertTrue(texts(welcome).contains("Chicago, US"))
    }

    /** The zip and the picked country narrow the search, which goes to that country's region. */
    @Test
    fun searchesByZipAndCountry() {
        tap(welcome, R.id.university_text_linear)
        pickCountry(welcome, "Germany")
        welcome.findViewById<EditText>(R.id.zip_code_input).setText("10115")
        search("Spree")

        assertEquals(listOf("Spree University"), results(welcome))
        // The request goes to the EU host, which follows from the picked country.
        assertTrue(Backend.log.toString(), Backend.log.contains("POST eu-api.example /api/app/idee/getOrganisations"))
    }

    @Test
    fun anEmptyNameIsNotSearched() {
        tap(welcome, R.id.business_text_linear)
        // A name of only spaces counts as empty.
        search("  ")

        // The refusal appears as a snackbar, found by Material's snackbar_text id.
        val snackbar = AppScreens.find(welcome.window.decorView) { it.id == MaterialR.id.snackbar_text } as TextView
        assertEquals(welcome.getString(R.string.organization_name_required), snackbar.text.toString())
        // No directory request was sent at all.
        assertTrue(Backend.log.none { it.contains("getOrganisations") })
    }

    /** No exact match: the screen says so and offers similar results, which match any word of the name. */
    @Test
    fun noExactMatchOffersSimilarResults() {
        tap(welcome, R.id.university_text_linear)
        // No name contains the whole phrase, so the exact search lists nothing.
        search("Riverside College")
        assertEquals(emptyList<String>(), results(welcome))

        // The similar search matches any single word, so "Riverside" finds the university; the
        // business school still fails the type filter.
        tapText(welcome, welcome.getString(R.string.search_relative))

        assertEquals(listOf("Riverside University"), results(welcome))
    }

    @Test
    fun aResultOpensTheSignInForAUserWhoIsNotSignedIn() {
        tap(welcome, R.id.university_text_linear)
        search("Lakeside")

        tapText(welcome, "Lakeside University")

        // Only the start of the sign-in is checked here; the activity itself is not opened.
        assertEquals(LoginEmailPhoneActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    /** The user signs in with the mailed code; the sign-in hands its result back and the pick resumes on the dashboard. */
    @Test
    fun aPickResumesAfterTheSignInOnTheDashboard() {
        // The account already exists in the US region, so the email sign-in offers to restore it
        // instead of registering.
        Backend.regions.getValue("US").register(email)
        tap(welcome, R.id.university_text_linear)
        search("Lakeside")
        tapText(welcome, "Lakeside University")
        // Started for a result, which is passed back to the welcome screen at the end.
        val login = shadowOf(welcome).nextStartedActivityForResult
        val form = open(login.intent)
        form.findViewById<EditText>(R.id.email_verify_text).setText(email)
        tap(form, R.id.next_button)
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick() // restore the account
        idle()
        val code = shadowOf(form).nextStartedActivityForResult
        val verify = open(code.intent)
        verify.findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode(email))
        // Gives the entered code time to be checked; the code screen finishes once it is accepted.
        idle(30)
        assertTrue(verify.isFinishing)

        // Robolectric does not pass results between activities on its own, so each one is handed
        // back by hand: from verification to the form, then from the form to the welcome screen.
        shadowOf(form).receiveResult(code.intent, shadowOf(verify).resultCode, shadowOf(verify).resultIntent)
        idle()
        assertTrue(form.isFinishing)
        shadowOf(welcome).receiveResult(login.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        idle()

        assertTrue(welcome.isFinishing)
        // The welcome screen starts the dashboard as it finishes, resuming the pick.
        val dashboard = open(shadowOf(welcome).nextStartedActivity)
        assertEquals(DashboardNativeActivity::class.java, dashboard.javaClass)
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains(dashboard.getString(R.string.settings)))
    }
}
