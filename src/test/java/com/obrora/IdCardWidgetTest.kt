package com.obrora

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SplashScreen
import com.dorbedex.dorbedex.StartupTest
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quarevex.AppScreens
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standin.AuthService
import standin.Backend
import standin.SyncService

/**
 * Jobs 8.1-8.4: the home-screen widget shows the card chosen in the widget settings, or the "sign in" state, and
 * follows the card when a sync changes it. The home screen (Robolectric's widget host) adds the widget the manifest
 * declares; the account is seeded as sign-in leaves it (the server's session, the app's tokens) and its cards come
 * from the backend stand-in through the dashboard's own sync.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeScreen.WidgetService::class])
class IdCardWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val email = "ana@school.example"
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private lateinit var home: HomeScreen

    @Before
    fun setUp() {
        Backend.reset()
        Backend.start()
        StartupTest.freshDatabase()
        StartupTest.settle()
        home = HomeScreen()
    }

    @After
    fun tearDown() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        home.close()
    }

    /** A card as the server sends it, with the holder's name, its barcode value and maybe a photo URL. */
    private fun card(id: String, title: String, barcodeType: String, barcode: String, photo: String? = null) = JsonObject().apply {
        listOf("card-id" to id, "card-name" to title, "card-title" to title, "card-type" to "Student",
            "barcode-type" to barcodeType, "expired" to "false").forEach { (key, value) -> addProperty(key, value) }
        add("fields", JsonArray().apply {
            listOf("primary-1" to "Ana Lima", "barcode-id" to barcode, "thumb" to photo).filter { it.second != null }.forEach { (key, value) ->
                add(JsonObject().apply { addProperty("field-key", key); addProperty("field-type", "text"); addProperty("field-value", value) })
            }
        })
    }

    /**
     * The account signed in on this device, as verify-user leaves it: the server's session and the app's tokens; the
     * widget's "Show barcode" switch on, as registration sets it for a new user (ToggleButtonByDefaultOn).
     */
    private fun signIn(vararg cards: JsonObject) {
        Backend.regions.getValue("US").register(email)
        val session = AuthService.Session(email, "US", "user-token-1", "device-token-1")
        AuthService.sessions[session.userToken] = session
        cards.forEach { SyncService.addCard("US", email, it) }
        val prefs = PreferenceStore()
        prefs.putString(app, "DEFAULT_REGION", "US")
        prefs.putString(app, "EMAIL_ID", email)
        prefs.putString(app, "USER_TOKEN", session.userToken)
        prefs.putString(app, "DEVICE_TOKEN", session.deviceToken)
        prefs.putString(app, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
        prefs.putBoolean(app, "ID_CARD_SHOW_BAR_CODE_ALLOW", true)
    }

    /** Opens the screen the intent names, as Android does, and lets its start (the dashboard's sync) run. */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        screens.lastOrNull()?.let { it.pause().stop() }
        return Robolectric.buildActivity(type, intent).setup().also { screens += it }.get().also { home.passTime(5) }
    }

    /** Settings (opened from the dashboard's toolbar) → "ID card widget". */
    private fun openWidgetSettings(dashboard: Activity): RecyclerView {
        AppScreens.openSettings(dashboard)
        home.passTime(1)
        dashboard.findViewById<View>(R.id.id_card_table).performClick()
        home.passTime(1)
        return dashboard.findViewById(R.id.recycler_view)
    }

    /** Scrolls the widget settings' card list to the card and taps it; the widget then updates as time passes. */
    private fun choose(list: RecyclerView, position: Int) {
        list.scrollToPosition(position)
        home.passTime(1)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.cardContainer).performClick()
        home.passTime(2)
    }

    /** Signs in with this one card, adds the widget and chooses the card in the widget settings. */
    private fun widgetWithChosenCard(card: JsonObject) {
        signIn(card)
        home.addWidget()
        choose(openWidgetSettings(open(Intent(app, DashboardNativeActivity::class.java))), 0)
    }

    private fun code(id: Int) = (home.widget().findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    @Test
    fun signedOutWidgetAsksToSignInAndOpensTheApp() {
        home.addWidget()
        home.passTime(5)

        assertEquals(app.getString(R.string.connectez_vous_à_votre_carte_étudiante), home.text(R.id.logoutbtn))
        assertFalse(home.shows(R.id.default_id_card))
        assertEquals(SplashScreen::class.java.name, home.tap(R.id.undefined_card).component!!.className)
    }

    @Test
    fun removingTheWidgetEndsItsAlarm() {
        home.addWidget()
        home.passTime(5)
        assertFalse(home.alarms().isEmpty())

        home.removeWidget()

        assertTrue(home.alarms().isEmpty())
    }

    @Test
    fun chosenCardShowsOnTheWidgetAndChoosingTheOtherUpdatesIt() {
        // The stand-in holds no photo file (it serves JSON only), so the photo asked for stays the placeholder.
        val photo = "https://us-web.example/photos/ana.jpg"
        signIn(card("card-1", "Northside College", "qrcode", "S-1001", photo), card("card-2", "City Library", "code128", "L-2002"))
        home.addWidget()
        val dashboard = open(Intent(app, DashboardNativeActivity::class.java))

        // Signed in, no card chosen yet: an empty card.
        assertTrue(home.shows(R.id.default_id_card))
        assertNull(home.text(R.id.college_name_text))
        assertFalse(home.shows(R.id.paper_qr_view))

        val cards = openWidgetSettings(dashboard)
        choose(cards, 0)
        assertEquals("Northside College", home.text(R.id.college_name_text))
        assertEquals("Ana Lima", home.text(R.id.min_pri_text))
        assertEquals("Student", home.text(R.id.user_id_text))
        assertTrue(home.shows(R.id.paper_qr_view))
        assertFalse(home.shows(R.id.paper_bar_code_view_background_wrapper))
        assertFalse(home.shows(R.id.connect_existing_card))
        assertTrue(Backend.log.contains("GET us-web.example /photos/ana.jpg"))
        assertEquals(R.drawable.user_placeholder, shadowOf(home.widget().findViewById<ImageView>(R.id.user_image).drawable).createdFromResId)

        choose(cards, 1)
        assertEquals("City Library", home.text(R.id.college_name_text))
        assertTrue(home.shows(R.id.paper_bar_code_view_background_wrapper))
        assertFalse(home.shows(R.id.paper_qr_view))
        assertTrue(code(R.id.paper_bar_code).width > code(R.id.paper_bar_code).height)
        dashboard.findViewById<View>(R.id.bar_code_switch).performClick()
        home.passTime(2)
        assertFalse(home.shows(R.id.paper_bar_code_view_background_wrapper))
        assertEquals(DashboardNativeActivity::class.java.name, home.tap(R.id.id_card_root).component!!.className)
    }

    @Test
    fun cardThatExpiredOnTheServerShowsTheNoticeInsteadOfTheBarcodeAfterTheNextSync() {
        val card = card("card-1", "Northside College", "qrcode", "S-1001")
        widgetWithChosenCard(card)
        assertTrue(home.shows(R.id.paper_qr_view))

        card.addProperty("expired", "true")
        open(home.tap(R.id.id_card_root))

        assertEquals("Northside College", home.text(R.id.college_name_text))
        assertTrue(home.shows(R.id.connect_existing_card))
        assertFalse(home.shows(R.id.paper_qr_view))
    }

    @Test
    fun sessionEndedOnTheServerSignsOutAndTheWidgetAsksToSignIn() {
        widgetWithChosenCard(card("card-1", "Northside College", "qrcode", "S-1001"))
        assertTrue(home.shows(R.id.default_id_card))

        AuthService.sessions.clear()
        open(home.tap(R.id.id_card_root))
        home.passTime(5)

        assertFalse(home.shows(R.id.default_id_card))
        assertEquals(app.getString(R.string.connectez_vous_à_votre_carte_étudiante), home.text(R.id.logoutbtn))
    }

    @Test
    fun cardThatForcesSsoWithoutASignInTokenShowsAsDeactivated() {
        widgetWithChosenCard(card("card-1", "Northside College", "qrcode", "S-1001").apply {
            add("sso-settings", JsonObject().apply {
                addProperty("force-sso", true)
                addProperty("source-idp", "google")
                addProperty("sso-enabled-email", email)
            })
        })

        assertEquals("Northside College", home.text(R.id.college_name_text))
        assertTrue(home.shows(R.id.connect_existing_card))
        assertFalse(home.shows(R.id.paper_qr_view))
    }
}
