package region

import android.content.Intent
import android.widget.EditText
import app.prefs.PreferenceStore
import app.region.login.RegionSwitchMenuFragment
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.R
import com.google.gson.JsonObject
import com.quarevex.AppScreens
import com.utilities.DeviceID
import com.utilities.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AuthService
import standin.Backend
import standin.SyncService

/**
 * Jobs 7.2 to 7.4: from the account regions screen of a user signed in to the US region, switch to another region
 * where the email is registered, pick a region from the region list to sign in there, and a region whose API host
 * the region service leaves empty.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RegionSwitchTest : AppScreens() {
    private lateinit var dashboard: DashboardNativeActivity
    private lateinit var switch: RegionSwitchMenuFragment
    private val prefs = PreferenceStore()

    private fun card(id: String) = JsonObject().apply {
        addProperty("card-id", id)
        addProperty("card-name", "Card $id")
    }

    /** The US account with its card, the same email's own account in Europe; then the account regions screen from Settings. */
    @Before
    fun signedInAndOnTheAccountRegions() {
        Backend.regions.getValue("EU").register(email)
        SyncService.addCard("EU", email, card("eu-card-1"))
        dashboard = signIn(card("us-card-1"))
        openSettings(dashboard)
        idle()
        tap(dashboard, R.id.table_layout_account_regions)
        idle(30)
        switch = dashboard.supportFragmentManager.fragments.filterIsInstance<RegionSwitchMenuFragment>().single()
    }

    private fun regionRows() = names(dashboard, R.id.rvRegions, R.id.tv_card_name)

    /** The code screen the sign-in asked for, with the code the region's server mailed. */
    private fun enterMailedCode(to: String) {
        val request = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(EmailVerifyCodeActivity::class.java.name, request.intent.component!!.className)
        val verify = open(request.intent)
        verify.findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode(to))
        idle(40)
        shadowOf(dashboard).receiveResult(request.intent, shadowOf(verify).resultCode, shadowOf(verify).resultIntent)
        idle(40)
    }

    @Test
    fun switchesToTheOtherRegionWhereTheEmailIsRegistered() {
        assertEquals(listOf("Europe", "United States"), regionRows())
        assertTrue(texts(dashboard).contains(dashboard.getString(R.string.log_in))) // Europe is not signed in yet

        tapText(dashboard, "Europe")
        tapText(dashboard, email) // the account's email, in the list of emails to sign in with
        tap(dashboard, R.id.login_button)
        enterMailedCode(email)

        assertTrue(Backend.log.toString(), Backend.log.contains("POST eu-api.example /api/app/idee/v02/verify-user"))
        val euSession = AuthService.sessions.values.single { it.region == "EU" }
        assertEquals("EU", prefs.getSecureString(app, "DEFAULT_REGION"))
        assertEquals(euSession.userToken, prefs.getSecureString(app, "USER_TOKEN"))
        val db = DatabaseHelperDashBoardInfo.getInstance(app)
        assertEquals(listOf("eu-card-1"), db.getCardFieldsData("EU").map { it.cardId })
        assertEquals(listOf("us-card-1"), db.getCardFieldsData("US").map { it.cardId })
        assertEquals(listOf("Europe", "United States"), regionRows())
        assertFalse(texts(dashboard).contains(dashboard.getString(R.string.log_in))) // both regions signed in
    }

    @Test
    fun aRegionPickedFromTheRegionListGetsTheSignIn() {
        val other = "ben@school.example"
        Backend.regions.getValue("CA").register(other)

        tap(dashboard, R.id.tvCantFindRegion)
        tap(dashboard, R.id.layout_region)
        assertEquals(listOf("Australia", "Canada", "Europe", "United States"),
            names(dashboard, R.id.recycler_view, android.R.id.text1))
        tapText(dashboard, "Canada")

        assertEquals("CA", prefs.getSecureString(app, "CURRENT_REGION"))
        assertEquals("Canada", dashboard.findViewById<android.widget.TextView>(R.id.tv_region).text.toString())
        dashboard.findViewById<EditText>(R.id.verificationInput).setText(other)
        tap(dashboard, R.id.login_button)
        idle(30)

        assertTrue(Backend.log.toString(), Backend.log.contains("POST ca-api.example /api/app/idee/v02/check-user"))
        assertTrue(AuthService.lastCode(other) != null)
        assertEquals(EmailVerifyCodeActivity::class.java.name, shadowOf(dashboard).nextStartedActivityForResult.intent.component!!.className)
    }

    /** Utils.getBaseUrl takes no region whose API host is empty: the sign-in goes to the default region's host. */
    @Test
    fun aRegionWithoutAnApiHostFallsBackToTheDefaultRegion() {
        Backend.regions["AU"] = Backend.RegionStore("AU", "Australia", "", "au-web.example")
        // The regions fetched again, as the account regions screen does when it has none.
        RegionRepository().fetchRegions(dashboard, "id123", Utils.getVersionCodeName(dashboard, false),
            dashboard.getString(R.string.app_type), "", "", DeviceID().getDeviceId(dashboard), switch)
        idle(30)
        assertEquals("", DatabaseHelperDashBoardInfo.getInstance(app).getRegion("AU").domains!!.api)

        tap(dashboard, R.id.tvCantFindRegion)
        tap(dashboard, R.id.layout_region)
        tapText(dashboard, "Australia")
        dashboard.findViewById<EditText>(R.id.verificationInput).setText("new.user@mail.example")
        tap(dashboard, R.id.register_button)
        idle(30)

        assertTrue(Backend.log.toString(), Backend.log.contains("POST us-api.example /api/app/idee/v02/check-user"))
        assertFalse(prefs.containsKey("CURRENT_REGION", app))
        val next: Intent = shadowOf(dashboard).nextStartedActivityForResult.intent
        assertEquals("new.user@mail.example", next.getStringExtra("EMAIL_ID_REGISTRATION"))
    }
}
