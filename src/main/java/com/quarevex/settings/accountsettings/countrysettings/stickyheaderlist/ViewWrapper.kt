package com.quarevex.settings.accountsettings.countrysettings.stickyheaderlist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * One row of a [StickyListHeadersListView]: the adapter's row [view], with its section header
 * above it when the row opens a section.
 */
open class ViewWrapper(context: Context?) : LinearLayout(context) {

    /** The adapter's row. */
    var view: View? = null
        private set

    /** The section header shown above the row, or null. */
    var header: View? = null
        private set

    init {
        orientation = VERTICAL
    }

    fun update(item: View, header: View?) {
        if (this.view !== item) {
            (item.parent as? ViewGroup)?.removeView(item)
            this.view?.let { removeView(it) }
            addView(item, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            this.view = item
        }
        if (this.header !== header) {
            this.header?.let { removeView(it) }
            if (header != null) {
                (header.parent as? ViewGroup)?.removeView(header)
                addView(header, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            this.header = header
        }
    }
}
