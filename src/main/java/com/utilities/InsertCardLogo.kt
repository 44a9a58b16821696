/*
 * Fetches a card logo's bytes from its URL, stores them with the card id and type, and reports the
 * outcome through a callback run on the main dispatcher.
 */
package com.utilities

import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun insertCardLogo(
    cardLogoUrl: String,
    databaseHelper: DatabaseHelperDashBoardInfo,
    cardId: String,
    cardLogoType: String,
    callback: (Boolean, Exception?) -> Unit
) {
    try {
        val imageBytes = UtilsNew.getImageBytesFromUrl(cardLogoUrl)
        // A null fetch reports (false, null), while a thrown exception reports (false, e), so
        // callers can tell the two apart.
        if (imageBytes != null) {
            databaseHelper.insertIntoCardLogo(cardId, cardLogoUrl, imageBytes, cardLogoType, cardLogoUrl)
            withContext(Dispatchers.Main) { callback.invoke(true, null) }
        } else {
            withContext(Dispatchers.Main) { callback.invoke(false, null) }
        }
    } catch (e: Exception) {
        Timber.e(e,"Insert failed")
        withContext(Dispatchers.Main) { callback.invoke(false, e) }
    }
}
