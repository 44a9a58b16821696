/*
 * Wraps one card-issue call as a suspend step: the caller supplies the text values and card list,
 * and invoke forwards them to issueCardWithImages along with a few fixed arguments.
 */
package com.dorbedex.dorbedex

import android.content.Context
import app.cardissue.CardRequestManager

class CardIssueRequest(
    private val cardRequestManager: CardRequestManager,
    private val context: Context,
    private val text1: String,
    private val text2: String,
    private val text3: String,
    private val text4: String,
    private val text5: String,
    private val text6: String,
    private val text7: String,
    private val text8: String,
    private val cards: ArrayList<String>,
    private val text9: String,
    private val text10: String,
    private val activity: DashboardNativeActivity,
    private val text11: String
) {
    suspend fun invoke() {
        // An empty LinkedHashMap, true and null go in fixed positions. The region is read from
        // secure preferences each time invoke runs, not when the object is built.
        cardRequestManager.issueCardWithImages(context, text1, text2, text3, text4, text5, text6, text7, text8,
            cards,
            LinkedHashMap(),
            true,
            null,
            text9,
            text10,
            activity,
            activity.preferenceStore.getSecureString(context, "DEFAULT_REGION"),
            text11
        )
    }
}
