package app.dashboard.ui

import android.widget.ImageView
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Retrieves the card logo bytes from the database and then
 * applies them to the view via `applyLogoToView` on the Main dispatcher.
 */
private suspend fun loadCardLogo(
    info: DatabaseHelperDashBoardInfo,
    cardId: String,
    logoName: String,
    view: ImageView,
    tag: String,
    resId: Int
) {
    // Read on the caller's dispatcher; only the view update below is moved to Main.
    val ba = info.getCardLogoByteArray(cardId, logoName)

    // Views may only be touched on the main thread.
    withContext(Dispatchers.Main) {
        applyLogoToView(view, tag, ba, resId)
    }
}
