/*
 * Copies one card's display data into a PreferenceStore under fixed ID_CARD_WIDGETS_* keys and
 * then calls Utils.startService, so those keys are the state shared between this class and
 * whatever reads them. updateWidgetForSavedCard reads the card id that an earlier saveCardData
 * stored, finds that card in a fresh list and passes its index to saveCardData. saveCardData
 * writes status flags, colours, banner text, identifiers and the barcode, then scans the card's
 * fields; it asks isSsoDeactivated which deactivation value and banner text to use. Partway
 * through, saveCardData starts a second thread that rewrites the barcode key.
 */
package app.widget

import android.app.Activity
import android.content.Context
import app.prefs.PreferenceStore
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.utilities.Utils
import timber.log.Timber

/**
 * Holds no fields; all state lives in the PreferenceStore that each call receives or creates.
 */
class CardWidgetUpdater {
    /**
     * Saves the barcode bitmap to shared preferences in a background thread.
     */
    private fun saveBarcodeInBackground(sharedPreferenceData: PreferenceStore) {
        // Runs on the thread that saveCardData starts. It takes its context from the
        // Id123Application instance instead of the caller's, and its catch block logs the error
        // and repeats the same write.
        try {
            sharedPreferenceData.putString(
                Id123Application.getInstance()!!.applicationContext, "ID_CARD_WIDGETS_BARCODE",
                Utils.convertBitmapToBase64(null)
            )
        } catch (e: Exception) {
            Timber.d(e)
            sharedPreferenceData.putString(
                Id123Application.getInstance()!!.applicationContext, "ID_CARD_WIDGETS_BARCODE",
                Utils.convertBitmapToBase64(null)
            )
        }
    }

    /**
     * Returns true only when the card has ssoSettings, forceSso's string form reads as true, and
     * the token looked up for the card's instituteId, sourceIdp and ssoEnabledEmail is not among
     * allSSOTokens. String.toBoolean accepts only "true", ignoring case, so a null flag reads as
     * false. Any exception during the lookup is logged and counts as not deactivated.
     */
    private fun isSsoDeactivated(card: Card, context: Context?): Boolean {
        try {
            if (card.ssoSettings != null && card.ssoSettings!!.forceSso.toString().toBoolean()) {
                val databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(
                    context
                )
                val ssoEnabledEmail = card.ssoSettings!!.ssoEnabledEmail
                val sourceIdp = card.ssoSettings!!.sourceIdp
                if (!databaseHelperDashBoardInfo.allSSOTokens.contains(
                        databaseHelperDashBoardInfo.getToken(card.instituteId, sourceIdp, ssoEnabledEmail)
                    )
                ) {
                    return true
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
        return false
    }

    /**
     * Saves the card data to shared preferences.
     * @param position The position of the card in the list.
     */
    fun saveCardData(
        context: Context?, position: Int, mCardNameArrayList: MutableList<Card>,
        sharedPreferenceData: PreferenceStore
    ) {
        // The cast needs context to be an Activity or null; any other Context throws
        // ClassCastException here, before anything is written, and updateWidgetForSavedCard's
        // catch logs it.
        val activity = context as Activity?
        var isPrimary1Exists = false
        // The field loop below sets these two flags; when one stays false, its four keys are
        // blanked after the loop.
        var isSecId1Exists = false
        // The list is indexed directly here and in most later reads, so position must be a valid
        // index; an out-of-range value throws on this line.
        sharedPreferenceData.putBoolean(
            context, "ID_CARD_WIDGETS_EXPIRED",
            java.lang.Boolean.valueOf(mCardNameArrayList[position].expired)
        )
        // A card counted as SSO-deactivated stores false under ID_CARD_DEACTIVATED. Any other card
        // stores whether cardDesign.cardActive is true, so a missing design or a null flag also
        // stores false.
        if (isSsoDeactivated(mCardNameArrayList[position], context)) {
            sharedPreferenceData.putBoolean(
                context,
                "ID_CARD_DEACTIVATED",
                false
            )
        } else {
            sharedPreferenceData.putBoolean(
                context,
                "ID_CARD_DEACTIVATED",
                mCardNameArrayList[position].cardDesign?.cardActive == true
            )
        }
        try {
            // Color text details - Check if position is valid
            if (position >= 0 && position < mCardNameArrayList.size) {
                val design = mCardNameArrayList[position].cardDesign
                // When the design is null, the colour keys are left untouched and keep whatever an
                // earlier call wrote for another card.
                if (design != null) {
                    // Each null colour falls back to a fixed default; for example, a design with a
                    // null cardBgColor stores "#ffffff" as the card colour.
                    sharedPreferenceData.putString(
                        context, "ID_CARD_WIDGETS_CARD_COLOR", design.cardBgColor ?: "#ffffff"
                    )
                    sharedPreferenceData.putString(
                        context, "ID_CARD_WIDGETS_CARD_LABEL_COLOR", design.cardLabelColor
                            ?: "#000000"
                    )
                    sharedPreferenceData.putString(
                        context, "ID_CARD_WIDGETS_CARD_BODY_COLOR", design.cardBodyviewBgColor
                            ?: "#cccccc"
                    )
                    sharedPreferenceData.putString(
                        context, "ID_CARD_WIDGETS_BANNER_COLOR", design.bannerBgColor ?: "#ee0505"
                    )
                    sharedPreferenceData.putString(
                        context, "ID_CARD_WIDGETS_BANNER_LABEL_COLOR",
                        design.bannerLabelColor ?: "#ffffff"
                    )
                } else {
                    Timber.tag("CardDataSave").e("Card design is null for position: $position")
                }
            } else {
                Timber.tag("CardDataSave").e("Invalid position: $position")
            }
        } catch (e: Exception) {
            Timber.tag("CardDataSave").e(e, "Error saving card data: " + e.message)
        }

        // The banner text for a deactivated card comes from the SSO invalid template and may be
        // null. Otherwise the card's own banner text is written, or null when it has none.
        if (isSsoDeactivated(mCardNameArrayList[position], context)) {
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED", mCardNameArrayList[position].ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.bannerText
            )
        } else {
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED",
                mCardNameArrayList[position].cardDesign?.bannerText
            )
        }

        val cardTitle = mCardNameArrayList[position].cardTitle
        sharedPreferenceData.putString(
            context, "ID_CARD_WIDGETS_INSTITUTE_NAME", cardTitle
        )

        // Update the isCached value on the SessionState instance, if one exists
        val sessionState = SessionState.getInstance()
        sessionState?.setCached(java.lang.Boolean.valueOf(mCardNameArrayList[position].expirationTimeZone))

        // updateWidgetForSavedCard later reads this stored id back to find the same card again.
        sharedPreferenceData.putString(
            context, "ID_CARD_WIDGETS_CARD_ID", mCardNameArrayList[position].cardId
        )
        sharedPreferenceData.putString(
            context, "ID_CARD_WIDGETS_CARD_NAME", mCardNameArrayList[position].cardName
        )
        sharedPreferenceData.putString(
            context, "ID_CARD_WIDGETS_CARD_TYPE", mCardNameArrayList[position].cardType
        )
        // The barcode key is written here on the calling thread and again by
        // saveBarcodeInBackground with the same expression.
        sharedPreferenceData.putString(
            context, "ID_CARD_WIDGETS_BARCODE", Utils.convertBitmapToBase64(
                null
            )
        )
        // The thread is started but never joined, so the remaining writes and the service start
        // may run before or after its write.
        val saveBarcodeThread = Thread { saveBarcodeInBackground(sharedPreferenceData) }
        saveBarcodeThread.start()

        sharedPreferenceData.putString(
            context, "ID_CARD_WIDGETS_BARCODE_TYPE", mCardNameArrayList[position].barcodeType
        )

        // Only fields keyed thumb, primary-1, barcode-id or sec-1 are stored; other keys and null
        // keys are skipped. With duplicate keys the later field wins: fields [primary-1 "A", sec-1
        // "B", primary-1 "C"] leave "C" under ID_CARD_WIDGETS_PRIMARY_1.
        val size: Int = mCardNameArrayList[position].cardFieldsList.size
        var i = 0
        while (i < size) {
            if (mCardNameArrayList[position].cardFieldsList[i].fieldKey != null) {
                when (mCardNameArrayList[position].cardFieldsList[i].fieldKey) {
                    "thumb" ->
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_URL_PHOTO",
                            mCardNameArrayList[position].cardFieldsList[i].fieldValue
                        )

                    "primary-1" -> {
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL",
                            mCardNameArrayList[position].cardFieldsList[i].fieldLabel
                        )
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_PRIMARY_1",
                            mCardNameArrayList[position].cardFieldsList[i].fieldValue
                        )
                        sharedPreferenceData.putString(
                            context,
                            "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT",
                                mCardNameArrayList.get(position).cardFieldsList.get(i).fieldFormat
                        )
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_PRIMARY_1_TYPE",
                            mCardNameArrayList.get(position).cardFieldsList.get(i).fieldType
                        )
                        isPrimary1Exists = true
                    }

                    "barcode-id" -> {
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_BARCODE_ID_LABEL",
                            mCardNameArrayList[position].cardFieldsList[i].fieldLabel
                        )
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_BARCODE_ID",
                            mCardNameArrayList[position].cardFieldsList[i].fieldValue
                        )
                    }

                    "sec-1" -> {
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_SEC_ID_LABEL",
                            mCardNameArrayList[position].cardFieldsList[i].fieldLabel
                        )
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_BARCODE_SEC_ID",
                            mCardNameArrayList[position].cardFieldsList.get(i).fieldValue
                        )
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT",
                                mCardNameArrayList.get(position).cardFieldsList.get(i).fieldFormat
                        )
                        sharedPreferenceData.putString(
                            context, "ID_CARD_WIDGETS_SEC_ID_TYPE",
                            mCardNameArrayList.get(position).cardFieldsList.get(i).fieldType
                        )
                        isSecId1Exists = true
                    }
                }
            }
            i++
        }

        // Blanking these four keys stops a previous card's sec-1 values from staying in the store
        // when this card has no sec-1 field. The thumb and barcode-id keys get no such reset and
        // keep their old values when absent.
        if (!isSecId1Exists) {
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_SEC_ID_LABEL", ""
            )
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_BARCODE_SEC_ID", ""
            )
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", ""
            )
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_SEC_ID_TYPE", ""
            )
        }

        // The same reset for the four primary-1 keys, driven by isPrimary1Exists.
        if (!isPrimary1Exists) {
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL", ""
            )
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_PRIMARY_1", ""
            )
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", ""
            )
            sharedPreferenceData.putString(
                context, "ID_CARD_WIDGETS_PRIMARY_1_TYPE", ""
            )
        }


        // Called only after every synchronous write above has been issued; the background barcode
        // write may still be pending.
        Utils.startService(activity)
    }

    /**
     * Updates the widget for the saved card by finding the corresponding card in the list.
     * This method assumes the cardId is already saved in SharedPreferences.
     *
     * @param context The activity context.
     * @param cardList The list of cards to search for the saved card.
     */
    fun updateWidgetForSavedCard(context: Context, cardList: MutableList<Card>?) {
        // Returns early on a null or empty list, so saveCardData is never called with nothing to
        // index.
        if (cardList == null || cardList.isEmpty()) {
            Timber.w("Card list is null or empty, skipping widget update.")
            return
        }
        try {
            // One new store is created here and passed on, so the read below and the writes in
            // saveCardData go through the same instance.
            val sharedPreferences = PreferenceStore()
            val savedCardId: String =
                sharedPreferences.getSecureString(context, "ID_CARD_WIDGETS_CARD_ID") ?: ""

            // Find the card with matching savedCardId
            var matchingCard: Card? = null
            // The comparison ignores case and stops at the first match, so when ids differ only in
            // case, the earliest card in the list is chosen.
            for (card in cardList) {
                if (card.cardId.equals(savedCardId, ignoreCase = true)) {
                    matchingCard = card
                    break
                }
            }

            if (matchingCard != null) {
                // indexOf finds the position through Card equality, and saveCardData then reads
                // the list at that index.
                val position = cardList.indexOf(matchingCard)
                saveCardData(context, position, cardList, sharedPreferences)
            } else {
                // With no match, every stored widget key keeps its previous value.
                Timber.w("No matching card found for the savedCardId: $savedCardId")
            }

        } catch (e: Exception) {
            // This catch also covers exceptions thrown inside saveCardData, but not those raised
            // on its background barcode thread.
            Timber.e(e, "Error updating widget shared preferences.")
        }
    }
}
