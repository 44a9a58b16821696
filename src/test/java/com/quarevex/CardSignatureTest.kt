/*
 * Tests the card signature flow on the dashboard under Robolectric. Each test signs in with one
 * card whose design has the signature flag set. It then opens the card's details, taps the
 * missing-signature prompt, and types, draws, saves or removes a signature. Whether a signature is
 * stored is read through SignatureHelper, keyed by the card id and the template id. signatureShown
 * reopens the dashboard and replaces the `dashboard` field, so any later shown() call searches the
 * new instance. The last test checks that the help page lists the issuer's contacts.
 */
package com.quarevex

import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import signature.SignatureHelper

/**
 * Jobs 3.5, 3.7 and 9.4: a card that asks for the holder's signature, typed or drawn, shows it once signed (the
 * dashboard as opened next); the card's help page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CardSignatureTest : AppScreens() {
    /**
     * Set in openSignature before every test and replaced by signatureShown; shown() always
     * searches whichever instance this holds.
     */
    private lateinit var dashboard: DashboardNativeActivity

    /** A card as the server sends it, whose design shows the holder's signature, with its issuer's support contact. */
    private fun card() = JsonObject().apply {
        // The card id and the template id must match the keys that signatureSaved and the removal
        // test pass to SignatureHelper.
        listOf("card-id" to "card-7", "card-name" to "Staff ID", "card-title" to "Staff ID", "card-template-id" to "tpl-staff",
            "organization" to "Riverside University", "expired" to "false").forEach { (key, value) -> addProperty(key, value) }
        add("card-design", JsonObject().apply {
            addProperty("card-active", true)
            // The design's signature flag; the tests expect the card to offer the
            // missing-signature prompt with it set.
            addProperty("signature", true)
            addProperty("card-layout", "center")
        })
        // theHelpPageShowsTheIssuersContacts looks for these three contact values verbatim.
        add("contacts", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("name", "ID card office")
                addProperty("email", "idcards@riverside.example")
                addProperty("phone", "2125550100")
            })
        })
        add("fields", JsonArray().apply {
            add(JsonObject().apply { addProperty("field-key", "primary-1"); addProperty("field-type", "text"); addProperty("field-value", "Ana Lima") })
        })
    }

    @Before
    fun openSignature() {
        // The details must be expanded first, because shown() only matches views that are on
        // screen, and the prompt sits under the details.
        dashboard = signIn(card())
        showDetails()
        shown(R.id.tvMissingSignature).performClick()
        idle()
    }

    /** The card's "Show details", under which the signature stands. */
    private fun showDetails() {
        shown(R.id.clAdditionalCardDetails).performClick()
        idle()
    }

    /**
     * Walks the decor view tree for a view with this id that is on screen; if none is found, the
     * error names the resource entry and lists the visible texts.
     */
    private fun shown(id: Int): View = AppScreens.find(dashboard.window.decorView) { it.id == id && it.isShown }
        ?: error("no view ${dashboard.resources.getResourceEntryName(id)} shown among ${texts(dashboard)}")

    /**
     * Reads the stored signature directly, so the result does not depend on which screen is
     * showing.
     */
    private fun signatureSaved() = SignatureHelper().hasSignature(app, "card-7", "tpl-staff")

    private fun signatureShown(): Boolean {
        // A new dashboard instance shows that the signature outlived the screen it was saved on;
        // its details are expanded again before looking.
        dashboard = open(Intent(app, DashboardNativeActivity::class.java)) as DashboardNativeActivity
        showDetails()
        return shown(R.id.ivSignature).isShown && !texts(dashboard).contains(dashboard.getString(R.string.card_requires_signature))
    }

    @Test
    fun aTypedSignatureIsSavedAndShownOnTheCard() {
        // The typed field is used without switching tabs, whereas the drawing tests tap ll_tab_one
        // first.
        dashboard.findViewById<EditText>(R.id.et_signature).setText("Ana Lima")
        idle()
        tap(dashboard, R.id.btn_save_signature)

        assertTrue(signatureSaved())
        // Checked on the current dashboard, before signatureShown replaces it with a new one.
        assertTrue(shown(R.id.ivSignature).isShown)
        assertTrue(signatureShown())
    }

    @Test
    fun aDrawnSignatureIsSaved() {
        tap(dashboard, R.id.ll_tab_one)
        val canvas = shown(R.id.signatureCanvas)
        val start = SystemClock.uptimeMillis()
        // One stroke of four events: down at x=40, moves to 120 and 200, up at 200. Event i is
        // timed at start + i*20 ms and placed at y = 60 + i*10, giving y = 60, 70, 80, 90.
        listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)
            .forEachIndexed { i, (action, x) -> canvas.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20L, action, x, 60f + i * 10, 0)) }
        tap(dashboard, R.id.saveButton)
        idle()

        assertTrue(signatureSaved())
        assertTrue(signatureShown())
    }

    @Test
    fun anEmptyPadSavesNothing() {
        tap(dashboard, R.id.ll_tab_one)
        // Saves with no stroke drawn on the pad.
        tap(dashboard, R.id.saveButton)

        assertFalse(signatureSaved())
        // The visible texts are the failure message, so a miss shows what the screen held instead.
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains(dashboard.getString(R.string.signature_empty_message)))
    }

    /** Remove on the pad, confirmed, deletes the signature that the card had saved. */
    @Test
    fun removingTheSavedSignatureDeletesIt() {
        // Stores a blank 40×20 bitmap under the same keys, so the removal has a saved signature to
        // delete.
        SignatureHelper().saveSignature(app, "card-7", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "tpl-staff")
        tap(dashboard, R.id.ll_tab_one)
        tap(dashboard, R.id.removeButton)
        // button1 is the dialog's positive button, which confirms the removal.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        idle()

        assertFalse(signatureSaved())
    }

    @Test
    fun theHelpPageShowsTheIssuersContacts() {
        tap(dashboard, R.id.btn_support)

        assertTrue(texts(dashboard).toString(), texts(dashboard).containsAll(listOf("ID card office", "idcards@riverside.example", "2125550100")))
    }
}
