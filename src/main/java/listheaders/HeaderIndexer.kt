package listheaders

import android.view.View
import android.view.ViewGroup

/**
 * An adapter whose rows fall into sections: rows with the same header id share one header view,
 * which the list shows above the section's first row and keeps pinned while the section scrolls.
 */
interface HeaderIndexer {
    fun getHeaderId(i: Int): Long

    fun renderView(i: Int, view: View?, group: ViewGroup): View
}
