/*
 * onDateChanged lets the base class react first, then writes the stored title both to the dialog
 * and to the titleText view of the custom title, so the text set through setPermanentTitle shows
 * again after each change. Both constructors turn off the calendar view before attaching the
 * title.
 */
package com.utilities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.ResourceIds

/**
 * Date picker dialog with a custom title view that keeps the title set through setPermanentTitle.
 *
 * One constructor takes the theme resource id of the dialog, the other uses a fixed theme.
 */
class DatePickerSpinnerDialog : DatePickerDialog {
    private var titleView: View
    private var title: CharSequence? = null

    @SuppressLint("InflateParams")
    constructor(context: Context?, callBack: OnDateSetListener?, year: Int, monthOfYear: Int, dayOfMonth: Int) : super(context!!, AlertDialog.THEME_HOLO_LIGHT, callBack, year, monthOfYear, dayOfMonth) {
        // Inflated with no parent view, which is what the InflateParams suppression covers.
        titleView = layoutInflater.inflate(LayoutIds.datePickerDialogTitle, null)
        (datePicker as DatePicker).calendarViewShown = false
        setCustomTitle(titleView)
    }

    @SuppressLint("InflateParams")
    constructor(context: Context?, callBack: OnDateSetListener?, year: Int, monthOfYear: Int, dayOfMonth: Int, themeResId: Int) : super(context!!, themeResId, callBack, year, monthOfYear, dayOfMonth) {
         titleView = layoutInflater.inflate(LayoutIds.datePickerDialogTitle, null)
         (datePicker as DatePicker).calendarViewShown = false
         setCustomTitle(titleView)
    }

    override fun onDateChanged(view: DatePicker, year: Int, month: Int, day: Int) {
        super.onDateChanged(view, year, month, day)
        // Until setPermanentTitle is called, title is null, so a date change sets a null title in
        // both places.
        setTitle(title)
        val viewTitle = titleView.findViewById<TextView>(ResourceIds.titleText)
        viewTitle.text = title
    }

    /**
     * titleView exists after either constructor, so this can be called at any time; the text stays
     * until the next call.
     */
    fun setPermanentTitle(title: CharSequence?) {
        this.title = title
        val viewTitle = titleView.findViewById(ResourceIds.titleText) as TextView
        viewTitle.setText(title)
    }
}
