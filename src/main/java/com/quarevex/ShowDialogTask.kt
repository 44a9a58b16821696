/*
 * Builds and shows a title-less dismiss dialog that can't be canceled, whose dismiss text closes
 * it and opens the dashboard.
 */
package com.quarevex

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.ResourceIds
import com.utilities.UtilsNew

internal fun ShowDialogTask(cardFragment: AddCardFieldsFragment) {
    val dialog = Dialog(cardFragment.requireContext())
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val inflater = LayoutInflater.from(cardFragment.requireContext())
    val view = inflater.inflate(LayoutIds.dialogDismiss, null)
    dialog.setContentView(view)

    val txtDismiss = view.findViewById<TextView>(ResourceIds.txtDismiss)

    // Tapping this text is the only way out, since back presses and outside taps are disabled
    // below.
    txtDismiss.setOnClickListener {
            dialog.dismiss()
        UtilsNew.launchDashboard(cardFragment.requireActivity())
    }

    // A transparent window background leaves the inflated layout to supply what is visible instead
    // of the default dialog frame.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}
