/*
 * Signs in with cards that the sync service gives back as JSON from card(), then checks how the
 * dashboard's ViewPager2 pages show them. The pages show each card's fields, QR or barcode image,
 * a time-based code and its expiry. Server answers come at the server's pace, so each test waits
 * with until() before it checks anything, and it reads pages through page(), which scrolls the
 * pager and takes the laid-out holder. Other tests change the server between steps with
 * SyncService, Backend and AuthService, then pull to refresh, reorder or delete through My cards,
 * and check both the screen and the server's account.
 */
package com.dorbedex.dorbedex

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.prefs.PreferenceStore
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quarevex.AppScreens
import com.utilities.OnItemMovedListener
import dashboard.cards.MyCardsDetailFragment
import dashboard.cards.MyCardsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.AuthService
import standin.Backend
import standin.DeviceService
import standin.SyncService
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Jobs 2.1-2.6 and 11.2: the dashboard shows the signed-in account's cards as the server's sync gives them (fields,
 * QR code or barcode, time-based code, expiry), syncs again on pull to refresh, opens a card's media, and lists the
 * cards in "My cards" to reorder them and open one; the device registers its push token with the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardTest : AppScreens() {
    /**
     * This base32 secret feeds both the TOTP card sent to the app and totps(), so the test's codes
     * match the app's.
     */
    private val secret = "JBFHX9CSUMMI2IFV"

    /** A card as the server sends it: holder, barcode value, a class line, a detail field, expiry and more. */
    private fun card(id: String, title: String, barcodeType: String, barcode: String, more: JsonObject.() -> Unit = {}) = JsonObject().apply {
        // The expiry format field sets how the expiry string is shown. card-type "Student" is
        // shown upper-cased as STUDENT.
        listOf("card-id" to id, "card-name" to "$title card", "card-title" to title, "organization" to title, "card-type" to "Student",
            "barcode-type" to barcodeType, "expired" to "false", "expiration-date" to "2030-06-30T12:00:00+0000",
            "expiration-date-format" to "MMM dd, yyyy").forEach { (key, value) -> addProperty(key, value) }
        add("fields", JsonArray().apply {
            // primary-1 is the holder's name, barcode-id is the value the code encodes, sec-1 is a
            // secondary field, and major is shown only in the expanded details.
            listOf("primary-1" to "Ana Lima", "barcode-id" to barcode, "sec-1" to "Class of 2027", "major" to "Biology").forEach { (key, value) ->
                add(JsonObject().apply { addProperty("field-key", key); addProperty("field-label", key); addProperty("field-type", "text"); addProperty("field-value", value) })
            }
        })
        // more runs last, so it can add properties or replace the ones set above.
        more()
    }

    private fun totpCard() = card("card-3", "Metro Gym", "qrcode", "M-3003") {
        add("barcode-details", JsonObject().apply {
            addProperty("totp-enabled", true)
            // The shown value is the barcode value, then a colon, then the current code.
            addProperty("barcode-value-pattern", "{barcode-1}:{TOTP}")
            add("totp-details", JsonObject().apply {
                // The 30-second period and 6 digits must match what totps() computes.
                addProperty("algorithm", "SHA1"); addProperty("period-sec", 30)
                add("parameters", JsonObject().apply { addProperty("secret", secret); addProperty("digits", 6) })
            })
        })
    }

    /** RFC 6238 codes of the secret for this and the previous 30-second step (the screen may show either). */
    private fun totps(): Set<String> {
        // Each base32 letter's index becomes 5 bits, padded with zeros; for example, index 3 gives
        // "11", padded to "00011".
        val bits = secret.map { "%5s".format(Integer.toBinaryString("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it))).replace(' ', '0') }.joinToString("")
        // Sixteen characters give 80 bits, which make a 10-byte key.
        val key = ByteArray(bits.length / 8) { bits.substring(8 * it, 8 * it + 8).toInt(2).toByte() }
        // For example, 95_000 ms gives step 3, so steps 3 and 2 are tried.
        val step = System.currentTimeMillis() / 30_000
        return setOf(step, step - 1).map { counter ->
            val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
                .doFinal(ByteArray(8) { (counter shr (56 - 8 * it)).toByte() })
            // The low 4 bits of the last byte give an offset from 0 to 15. Reading 4 bytes from
            // that offset reaches at most byte 18 of the 20-byte SHA-1 hash.
            val offset = hash.last().toInt() and 15
            // Masking with 0x7fffffff drops the sign bit. %06d then pads the last six digits, so
            // 42 becomes "000042".
            val code = (0..3).fold(0) { acc, i -> (acc shl 8) or (hash[offset + i].toInt() and 255) } and 0x7fffffff
            "%06d".format(code % 1_000_000)
        }.toSet()
    }

    private fun page(dashboard: DashboardNativeActivity, position: Int): View {
        // Moving to the page makes the pager lay out that card's holder.
        dashboard.binding.viewPager.currentItem = position
        idle()
        // The pager's only child is its inner RecyclerView. The holder is null when that position
        // is not laid out, and the !! then fails the test.
        return (dashboard.binding.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns null for a hidden view, so a hidden field reads as absent.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).takeIf { it.isShown }?.text?.toString()
    /**
     * Returns a bitmap only if the image is shown and holds a BitmapDrawable; otherwise it returns
     * null.
     */
    private fun View.code(id: Int) = (findViewById<ImageView>(id).takeIf { it.isShown }?.drawable as? BitmapDrawable)?.bitmap
    /**
     * Flattens the texts of every attached row of a field list.
     */
    private fun RecyclerView.texts() = (0 until childCount).flatMap { standin.StartApp.Device.texts(getChildAt(it)) }

    /** Lets the app run (up to 30 s of its time) until the condition holds: answers come at the server's pace. */
    private fun until(condition: () -> Boolean) {
        // Returns as soon as the condition holds. After 300 steps it gives up without failing, and
        // the assertions after it report the problem.
        repeat(300) { if (condition()) return; idle(1) }
    }

    private fun cards(dashboard: DashboardNativeActivity) = dashboard.binding.viewPager.adapter!!.itemCount

    private fun pullToRefresh(dashboard: DashboardNativeActivity) {
        // The listener is called directly, as a pull would call it. Nothing in the test sets the
        // spinner.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(dashboard.binding.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle(30)
    }

    @Test
    fun eachCardShowsItsFieldsCodeAndExpiry() {
        // Three cards: one shows a QR code, one a Code 128 barcode, and one a QR code with a
        // time-based code.
        val dashboard = signIn(card("card-1", "Northside College", "qrcode", "S-1001"), card("card-2", "City Library", "code128", "L-2002"), totpCard())
        until { cards(dashboard) == 3 }
        assertEquals(3, dashboard.binding.tabLayout.tabCount)
        assertTrue(dashboard.binding.tabLayout.isShown)

        val first = page(dashboard, 0)
        assertEquals("Northside College", first.text(R.id.tvCardTitle))
        assertEquals("Ana Lima", first.text(R.id.tvUserName))
        assertEquals("STUDENT", first.text(R.id.tvUserRole))
        assertEquals(app.getString(R.string.expires_on, "Jun 30, 2030"), first.text(R.id.tvExpirationDate))
        assertTrue(first.findViewById<RecyclerView>(R.id.recycleSecondaryFields).texts().contains("Class of 2027"))
        assertEquals("S-1001", first.text(R.id.tvShowBarcodeValue))
        // A QR image must be square.
        first.code(R.id.imgQrCode)!!.let { assertEquals(it.width, it.height) }
        // When the QR code is shown, the barcode image stays hidden.
        assertEquals(null, first.code(R.id.imgBarcode))

        val second = page(dashboard, 1)
        assertEquals("City Library", second.text(R.id.tvCardTitle))
        assertEquals("L-2002", second.text(R.id.tvShowBarcodeValue))
        // A linear barcode must be wider than it is tall.
        second.code(R.id.imgBarcode)!!.let { assertTrue(it.width > it.height) }
        assertEquals(null, second.code(R.id.imgQrCode))

        val third = page(dashboard, 2)
        val shown = third.text(R.id.tvShowBarcodeValue)!!
        // The code may be from this step or the one before, since the period can roll over while
        // the test runs.
        assertTrue(shown, shown.startsWith("M-3003:") && shown.removePrefix("M-3003:") in totps())
        assertTrue(third.code(R.id.imgQrCode) != null)
    }

    @Test
    fun anAccountWithoutCardsShowsNoCard() {
        val dashboard = signIn()
        // Even with no cards, the sign-in must have called the sync endpoint.
        assertTrue(Backend.log.any { it.endsWith("/v02/sync-user-data") })
        assertEquals(0, dashboard.binding.viewPager.adapter!!.itemCount)
        assertFalse(dashboard.binding.tabLayout.isShown)
        // Only the app title and the settings entry are left on screen.
        assertEquals(listOf(app.getString(R.string.appTitle), app.getString(R.string.settings)), texts(dashboard))
    }

    @Test
    fun pullToRefreshShowsACardIssuedSinceTheLastSync() {
        val dashboard = signIn(card("card-1", "Northside College", "qrcode", "S-1001"))
        until { cards(dashboard) == 1 }

        // The card is added on the server after the first sync, so only a refresh can bring it in.
        SyncService.addCard("US", email, card("card-2", "Art Museum", "pdf417", "A-4004"))
        pullToRefresh(dashboard)
        until { cards(dashboard) == 2 }

        assertEquals(2, dashboard.binding.viewPager.adapter!!.itemCount)
        val titles = (0..1).map { page(dashboard, it).text(R.id.tvCardTitle) }
        // The titles are compared as a set because the order of the new card is not fixed.
        assertEquals(setOf("Northside College", "Art Museum"), titles.toSet())
        assertFalse(dashboard.binding.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun aCardTheSyncSendsTwiceShowsOnce() {
        val first = card("card-1", "Northside College", "qrcode", "S-1001")
        // The first card appears twice in the sync answer.
        val dashboard = signIn(first, card("card-2", "City Library", "code128", "L-2002"), card("card-4", "Art Museum", "pdf417", "A-4004"), first)
        until { cards(dashboard) >= 3 }
        // The extra wait lets a late duplicate arrive, if one would.
        idle(5)

        assertEquals(3, cards(dashboard))
        assertEquals(setOf("Northside College", "City Library", "Art Museum"), (0..2).map { page(dashboard, it).text(R.id.tvCardTitle) }.toSet())
    }

    @Test
    fun refreshWhileTheServerIsDownKeepsTheCards() {
        val dashboard = signIn(card("card-1", "Northside College", "qrcode", "S-1001"))
        until { cards(dashboard) == 1 }
        // Both the region's API host and the fallback host refuse requests, so the refresh sync
        // fails.
        Backend.unavailable += listOf("us-api.example", Backend.FALLBACK_API)
        SyncService.addCard("US", email, card("card-2", "Art Museum", "pdf417", "A-4004"))
        pullToRefresh(dashboard)

        // No until here: pullToRefresh has already run 30 steps, and the card count must stay at
        // 1.
        assertEquals(1, dashboard.binding.viewPager.adapter!!.itemCount)
        assertEquals("Northside College", page(dashboard, 0).text(R.id.tvCardTitle))
        assertFalse(dashboard.binding.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun aCardsDetailsAndMediaOpen() {
        val dashboard = signIn(card("card-1", "Northside College", "qrcode", "S-1001") {
            add("card-media", JsonObject().apply { add("files", JsonArray().apply {
                listOf("Campus map" to "map", "House rules" to "rules").forEach { (text, name) ->
                    add(JsonObject().apply { addProperty("url", "https://us-web.example/media/$name.png"); addProperty("display-text", text) })
                }
            }) })
        })
        until { cards(dashboard) == 1 }
        val card = page(dashboard, 0)
        // Expanding the details shows the full field list and the media files.
        card.findViewById<View>(R.id.clAdditionalCardDetails).performClick()
        idle()
        assertEquals(app.getString(R.string.hide_details), card.text(R.id.tvDetails))
        // Biology comes from the major field, which is shown only among the expanded fields.
        assertTrue(card.findViewById<RecyclerView>(R.id.recycleCardFields).texts().contains("Biology"))

        val media = card.findViewById<RecyclerView>(R.id.recycleMediaFile)
        assertEquals(2, media.adapter!!.itemCount)
        // Tapping the second file must open the viewer on that same file.
        media.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imageView).performClick()
        val viewer = open(shadowOf(dashboard).nextStartedActivity) as MediaScreenActivity
        val pager = viewer.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager)
        assertEquals(2, pager.adapter!!.itemCount)
        assertEquals(1, pager.currentItem)
        tap(viewer, R.id.txtClose)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun myCardsKeepsANewOrderAndOpensACard() {
        val dashboard = signIn(card("card-1", "Northside College", "qrcode", "S-1001"), card("card-2", "City Library", "code128", "L-2002"))
        until { cards(dashboard) == 2 }
        openMyCards(dashboard)
        fun myCards() = dashboard.supportFragmentManager.fragments.filterIsInstance<MyCardsFragment>().last()
        // Each read first lets the app run, so the list is current.
        fun listed() = names(dashboard.also { idle() }, R.id.recycler_view, R.id.cardNameId)
        val before = listed()
        assertEquals(2, before.size)

        // The drag handle's move, as the list's touch helper reports it.
        (myCards() as OnItemMovedListener).onItemMoved(0, 1)
        idle()
        // Leaving My cards and opening it again shows that the new order was kept, not just drawn.
        dashboard.supportFragmentManager.popBackStackImmediate()
        tap(dashboard, R.id.table_my_cards)
        until { listed() == before.reversed() }
        assertEquals(before.reversed(), listed())

        val list = myCards().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val detail = dashboard.supportFragmentManager.fragments.filterIsInstance<MyCardsDetailFragment>().last().requireView()
        // The first row is now the card that was second before, so its detail must show that
        // card's name.
        assertEquals(before[1], detail.text(R.id.card_name))
    }

    @Test
    fun aCardDeletedWithTheMailedCodeLeavesTheServer() {
        val dashboard = signIn(card("card-1", "Northside College", "qrcode", "S-1001"), card("card-2", "City Library", "code128", "L-2002"))
        until { cards(dashboard) == 2 }
        openMyCards(dashboard)
        // The row is found by the card-name text that card() builds from the title.
        tapText(dashboard, "City Library card")
        tap(dashboard, R.id.delete_button)
        find(ShadowDialog.getLatestDialog()!!.window!!.decorView) { it is TextView && it.text.toString() == app.getString(R.string.dialog_ok) }!!.performClick()
        var request: Intent? = null
        // The code screen must be started for a result; the loop waits until that request appears.
        until { request = shadowOf(dashboard).nextStartedActivityForResult?.intent?.takeIf { it.component!!.className == EmailVerifyCodeActivity::class.java.name }; request != null }

        // The code the auth service last mailed is typed in, which completes the delete.
        open(request!!).findViewById<EditText>(R.id.verificationInput).setText(AuthService.lastCode(email))
        // Success is judged on the server's account, not on the screen.
        until { SyncService.account("US", email).cards.size == 1 }
        assertEquals(listOf("card-1"), SyncService.account("US", email).cards.map { it.get("card-id").asString })
    }

    @Test
    fun theDeviceRegistersItsPushTokenWithTheServer() {
        // The token is stored before sign-in, so the registration that follows sign-in sends it.
        PreferenceStore().putString(app, "DEVICE_NOTIFICATION_TOKEN", "push-token-7")
        signIn(card("card-1", "Northside College", "qrcode", "S-1001"))
        until { DeviceService.pushTokens.isNotEmpty() }
        // The server keys push tokens by the device's token.
        assertEquals("push-token-7", DeviceService.pushTokens["device-token-1"])
    }
}
