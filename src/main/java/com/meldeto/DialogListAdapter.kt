/*
 * Adapts ArrayAdapter to show each DialogListModel's text and start-side icon, reusing the
 * platform's one-line list row.
 */
package com.meldeto

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.utilities.DialogListModel

/** Rows of a list dialog: each option's text with its icon in front. */
class DialogListAdapter(context: Context, private val items: ArrayList<DialogListModel>) :
    ArrayAdapter<DialogListModel>(context, android.R.layout.simple_list_item_1, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because simple_list_item_1's root view is a TextView; super also reuses
        // convertView when one is given.
        val view = super.getView(position, convertView, parent) as TextView
        val item = items[position]
        view.text = item.text
        // Relative means the start side, so the icon moves to the right in right-to-left layouts;
        // its bounds come from its intrinsic size.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null)
        // Turns 16 dp into pixels: at density 2.0 this is 32 px, and the result is truncated
        // toward zero.
        view.compoundDrawablePadding = (16 * context.resources.displayMetrics.density).toInt()
        return view
    }
}
