package com.quarevex.settings.accountsettings.countrysettings.stickyheaderlist

import android.content.Context
import android.widget.Checkable

/**
 * This class is designed to handle a [View] that wraps another. It passes through calls to
 * functions of [Checkable] on to the wrapped view, assuming it is of type [Checkable].
 */
class CheckableLayout(context: Context?) : ViewWrapper(context), Checkable {
    override fun isChecked(): Boolean {
        // The cast throws ClassCastException if the wrapped view does not implement Checkable.
        return (view as Checkable).isChecked
    }

    override fun setChecked(checked: Boolean) {
        (view as Checkable).setChecked(checked)
    }

    override fun toggle() {
        // Routes through setChecked, so toggling also updates the wrapped view.
        isChecked = !isChecked
    }
}
