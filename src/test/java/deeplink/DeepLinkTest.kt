package deeplink

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.prefs.PreferenceStore
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.google.gson.JsonObject
import com.quarevex.AppScreens
import com.utilities.Utils
import com.zalraro.LinkDispatcherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AuthService
import standin.Backend
import standin.OrganisationService
import standin.SsoService
import standin.StartApp

/**
 * Jobs 10.1 to 10.4: links with the app's scheme and its https app link, as Android hands them to the activity the
 * manifest names, routed by LinkDispatcherActivity and DeepLinkHandler to the screen they name; the single sign-on
 * round trip with its state check and the card activation its token brings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeepLinkTest : AppScreens() {
    /** Android's part: the activity whose intent filter takes the link, started with it; then the screen it opens. */
    private fun follow(link: String): Intent {
        val dispatcher = follow(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(LinkDispatcherActivity::class.java.name, dispatcher.javaClass.name)
        return shadowOf(dispatcher).nextStartedActivity ?: error("the link opened nothing: ${ShadowToast.getTextOfLatestToast()}")
    }

    /** Android's part for the dashboard (singleTask): the running one gets the intent through onNewIntent. */
    private fun deliver(intent: Intent, dashboard: Activity) {
        assertEquals(DashboardNativeActivity::class.java.name, intent.component!!.className)
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(dashboard, intent)
        idle(40)
    }

    private fun card(id: String) = JsonObject().apply {
        addProperty("card-id", id)
        addProperty("card-name", "Card $id")
    }

    /** The organisation's sign-in opened in the browser as an invitation does, and the state that it carries. */
    private fun openSsoSignIn(from: Activity): String {
        Utils.loginSSOInvitation(from, "https://sso.school.example/login?client=riverside", "10", "ct-1", "", PreferenceStore())
        val browser = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.endsWith("&dl=id123://sso/sign-in&app=id123&sub-app="))
        return browser.dataString!!.substringAfter("&state=").substringBefore("&dl=")
    }

    @Test
    fun dashboardLinkOpensTheDashboardOfASignedInUser() {
        signIn()
        val next = follow("id123://dashboard123/")

        assertEquals(DashboardNativeActivity::class.java.name, next.component!!.className)
        assertEquals("id123://dashboard123/", next.dataString)
    }

    @Test
    fun linksThatNeedAnAccountSendASignedOutUserToTheWelcomeScreen() {
        val next = follow("id123://profile123/")

        assertEquals(WelcomeAddIdCard::class.java.name, next.component!!.className)
        idle(2)
        assertEquals(app.getString(R.string.accessToPerformAction), ShadowToast.getTextOfLatestToast())
    }

    /** The app not running (its dashboard finished): Android creates the dashboard with the link's intent. */
    @Test
    fun appLinkWithADirectorySearchShowsTheOrganisationsFound() {
        OrganisationService.add("Riverside University", "1", "10001", "US", "US")
        OrganisationService.add("Harbour Sailing Club", "5", "10001", "US", "US")
        signIn().finish()

        val dashboard = open(follow("https://d2c.cardwallet.example/open?dl=id123://search123/institutes?type=1&search-name=Riverside&zip=10001&radius=25"))

        assertEquals(listOf("Riverside University"), results(dashboard))
    }

    /** A search name with an encoded "&" stays one value. */
    @Test
    fun directorySearchLinkKeepsAnEncodedAmpersandInTheName() {
        OrganisationService.add("Texas A&M University", "1", "10001", "US", "US")
        OrganisationService.add("Texas Austin College", "1", "10001", "US", "US")
        signIn().finish()

        val dashboard = open(follow("id123://search123/institutes?type=1&search-name=Texas%20A%26M&zip=10001&radius=25"))

        assertEquals(listOf("Texas A&M University"), results(dashboard))
    }

    @Test
    fun codeLinkOpensTheCodeScreen() {
        val next = follow("id123://otp123/verify?action=restore&identifiertype=email")

        assertEquals(EmailVerifyCodeActivity::class.java.name, next.component!!.className)
        assertEquals("restore", next.data!!.getQueryParameter("action"))
    }

    @Test
    fun singleSignOnReturnWithItsStateActivatesTheOrganisationsCard() {
        val dashboard = signIn(card("card-1"))
        val state = openSsoSignIn(dashboard)
        val token = SsoService.issue("US", email, "10", listOf(card("sso-card-2")))

        deliver(follow("id123://sso/card/activate?token=$token&state=$state"), dashboard)

        assertTrue(Backend.log.toString(), Backend.log.contains("POST us-api.example /api/app/idee/v02/activate-cards-with-token"))
        val db = DatabaseHelperDashBoardInfo.getInstance(app)
        assertEquals(listOf("card-1", "sso-card-2"), db.getCardFieldsData("US").map { it.cardId }.sorted())
    }

    /** A user not signed in comes back from an organisation's sign-in: the token's region registers the email. */
    @Test
    fun singleSignOnReturnSignsANewUserInToTheOrganisationsRegion() {
        val token = SsoService.issue("EU", "lea@spree.example", "20", listOf(card("sso-card-3")))

        val next = follow("id123://sso/sign-in?token=$token")

        assertEquals(DashboardNativeActivity::class.java.name, next.component!!.className)
        assertTrue(Backend.regions.getValue("EU").users.containsKey("lea@spree.example"))
        val prefs = PreferenceStore()
        assertEquals("EU", prefs.getSecureString(app, "DEFAULT_REGION"))
        assertEquals(AuthService.sessions.values.single().userToken, prefs.getSecureString(app, "USER_TOKEN"))
        assertEquals("lea@spree.example", DatabaseHelperDashBoardInfo.getInstance(app).getUserEmail("EU"))
    }

    @Test
    fun singleSignOnReturnWithAnotherStateIsRefused() {
        val dashboard = signIn()
        openSsoSignIn(dashboard)
        val token = SsoService.issue("US", email, "10", listOf(card("sso-card-2")))

        val next = follow("id123://sso/card/activate?token=$token&state=forged")
        assertEquals(null, next.data)
        deliver(next, dashboard)

        val dialog = ShadowDialog.getLatestDialog()!!
        assertTrue(StartApp.Device.texts(dialog.window!!.decorView).contains(app.getString(R.string.ssoStateInvalidMessage)))
        assertFalse(Backend.log.toString(), Backend.log.any { it.endsWith("activate-cards-with-token") })
    }
}
