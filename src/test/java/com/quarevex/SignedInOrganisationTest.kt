package com.quarevex

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import app.notification.NotificationRepository
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.R
import com.utilities.Utils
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
import standin.CardIssueService
import standin.CardIssueService.field
import standin.OrganisationService
import standin.SyncService

/**
 * Jobs 4.2 to 4.5 for a signed-in user: an organisation found in the directory opens its card templates, its region's
 * sign-in or its invite-only page; the pending card invitations are listed and one is accepted; the "add a card" chooser.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignedInOrganisationTest : AppScreens() {
    private lateinit var dashboard: DashboardNativeActivity

    @Before
    fun signedIn() {
        dashboard = signIn()
    }

    /** The "add a card" chooser, as the dashboard hosts it (its back handling knows it). */
    private fun openChooser() {
        Utils.callFragmentWithoutBundle(LanleRiaFragment(), dashboard, LanleRiaFragment.TAG)
        idle()
    }

    /** The invitation counters, fetched as the invitation screen does after an answer. */
    private fun refreshInvitationCount() {
        NotificationRepository().fetchCardInvitations("id123", "id123", Utils.getVersionCodeName(dashboard, false),
            dashboard.getString(R.string.app_type), "user-token-1", "device-token-1", PreferenceStore(), "US")
        idle()
    }

    private fun shows(vararg text: String) = assertTrue(texts(dashboard).toString(), texts(dashboard).containsAll(text.toList()))

    @Test
    fun anOrganisationOfTheUsersRegionOpensItsCardTemplates() {
        OrganisationService.add("Riverside University", "1", "10001", "US", "US", city = "New York", cards = listOf("Student ID", "Staff ID"))

        searchDirectory(dashboard, R.id.university_text_linear, "Riverside")
        tapText(dashboard, "Riverside University")

        shows("Riverside University", "New York, US", "Student ID", "Staff ID")
    }

    /** An organisation of another region asks to sign in there first, then starts that region's email sign-in. */
    @Test
    fun anOrganisationOfAnotherRegionAsksToSignInToThatRegion() {
        OrganisationService.add("Spree University", "1", "10115", "DE", "EU", city = "Berlin")

        searchDirectory(dashboard, R.id.university_text_linear, "Spree") { pickCountry(dashboard, "Germany") }
        tapText(dashboard, "Spree University")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(dashboard.getString(R.string.region_add_message, "Europe"),
            dialog.findViewById<TextView>(R.id.tv_region_switch_message).text.toString())
        dialog.findViewById<TextView>(R.id.btn_continue).performClick()
        idle(30)

        assertTrue(Backend.log.toString(), Backend.log.contains("POST eu-api.example /api/app/idee/v02/check-user"))
        assertEquals(EmailVerifyCodeActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertTrue(AuthService.lastCode(email) != null)
    }

    /** An organisation that issues cards only by invitation says so, with the invitations waiting for the user. */
    @Test
    fun anInviteOnlyOrganisationShowsItsInvitationPage() {
        val club = OrganisationService.add("Harbour Sailing Club", "5", "10001", "US", "US", status = "invite-only")
        OrganisationService.invite(email, club)
        refreshInvitationCount()

        searchDirectory(dashboard, R.id.membership_text_linear, "Harbour")
        tapText(dashboard, "Harbour Sailing Club")
        shows("Harbour Sailing Club issues its cards by invitation only.",
            dashboard.getString(R.string.invitationCountPrefix) + " 1 " + dashboard.getString(R.string.invitationSuffix))
        tap(dashboard, R.id.inviteButton)

        shows(dashboard.getString(R.string.card_invitation), "Harbour Sailing Club")
    }

    /**
     * The user's pending invitations are listed; tapping one checks its organisation and opens its link, which the app
     * takes: the organisation's page with the card, whose filled form makes the card.
     */
    @Test
    fun pendingInvitationsAreListedAndOneIsAccepted() {
        val university = OrganisationService.add("Riverside University", "1", "10001", "US", "US")
        CardIssueService.template(university, "Riverside University ID", listOf(field("primary-1", "Name on card", required = true)))
        OrganisationService.invite(email, OrganisationService.add("Harbour Sailing Club", "5", "10001", "US", "US"))
        val invitation = OrganisationService.invite(email, university, status = "viewed")
        OrganisationService.invite("ben@school.example", university)

        openChooser()
        tap(dashboard, R.id.linearLanleRia)
        assertEquals(listOf("Harbour Sailing Club", "Riverside University"), names(dashboard, R.id.recyclerView, R.id.tvInstituteName))
        tapText(dashboard, "Riverside University")

        assertTrue(Backend.log.toString(), Backend.log.contains("POST us-api.example /api/app/idee/getOrganisationsForDeepLinking"))
        val opened = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(invitation.get("invitation-link").asString, opened.dataString)

        // Android's part for the running dashboard (singleTask): the link's intent arrives through onNewIntent.
        val link = shadowOf(follow(opened)).nextStartedActivity
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(dashboard, link)
        idle(40)
        tapText(dashboard, "Riverside University ID")
        form(dashboard).getValue("Name on card").setText("Ana Lima")
        tap(dashboard, R.id.submit_button)
        idle(30)

        assertEquals("Riverside University ID", SyncService.account("US", email).cards.single().get("card-name").asString)
        val shown = texts(open(shadowOf(dashboard).nextStartedActivity))
        assertTrue(shown.toString(), shown.containsAll(listOf("Riverside University ID", "Ana Lima")))
    }

    /** An invitation whose organisation has left the directory says so when tapped. */
    @Test
    fun anInvitationOfAnOrganisationNoLongerListedSaysSo() {
        val club = OrganisationService.add("Harbour Sailing Club", "5", "10001", "US", "US")
        OrganisationService.invite(email, club)
        OrganisationService.directory.remove(club)

        openChooser()
        tap(dashboard, R.id.linearLanleRia)
        tapText(dashboard, "Harbour Sailing Club")

        shows("This organisation is not in the directory.")
    }

    @Test
    fun noInvitationsShowsTheEmptyList() {
        openChooser()
        tap(dashboard, R.id.linearLanleRia)

        assertEquals(emptyList<String>(), names(dashboard, R.id.recyclerView, R.id.tvInstituteName))
        shows(dashboard.getString(R.string.no_new_invitations))
    }

    /** The "add a card" chooser shows how many invitations wait and leads on to the directory search. */
    @Test
    fun addACardChooserShowsTheInvitationCountAndOpensTheSearch() {
        OrganisationService.invite(email, OrganisationService.add("Harbour Sailing Club", "5", "10001", "US", "US"))
        OrganisationService.invite(email, OrganisationService.add("Riverside University", "1", "10001", "US", "US"))
        refreshInvitationCount()

        openChooser()
        shows(dashboard.getString(R.string.new_invitations_prefix) + " 2 " + dashboard.getString(R.string.new_invitations_suffix) + ".")
        tap(dashboard, R.id.linearAddCard)

        shows(dashboard.getString(R.string.institution_type_heading))
    }

    /** An invitation already opened is still pending but no longer counts as new. */
    @Test
    fun theChooserCountsOnlyInvitationsNotYetOpened() {
        OrganisationService.invite(email, OrganisationService.add("Harbour Sailing Club", "5", "10001", "US", "US"))
        OrganisationService.invite(email, OrganisationService.add("Riverside University", "1", "10001", "US", "US"))
        OrganisationService.invite(email, OrganisationService.add("Lakeside University", "1", "60601", "US", "US"), "viewed")
        refreshInvitationCount()

        openChooser()
        shows(dashboard.getString(R.string.new_invitations_prefix) + " 2 " + dashboard.getString(R.string.new_invitations_suffix) + ".")
    }
}
