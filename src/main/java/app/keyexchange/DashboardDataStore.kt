package app.keyexchange

import android.content.Context
import app.prefs.PreferenceStore
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.telsanor.model.submodel.Card
import com.utilities.UtilsNew

/** The identity request screen's handle on the stored dashboard data. */
class DashboardDataStore {

    /** The signed-in user's cards of the default region, in their dashboard order, as the last sync stored them. */
    fun cards(context: Context): ArrayList<Card> =
        UtilsNew.getCardFieldsData(context, DatabaseHelperDashBoardInfo.getInstance(context), ArrayList(), PreferenceStore())
}
