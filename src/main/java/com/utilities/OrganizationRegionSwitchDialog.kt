package com.utilities

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.dorbedex.dorbedex.R

/**
 * Asks before an organisation's card is requested in another region: go on with [email], choose
 * another email, or cancel. Every button closes the dialog and is handed to [onOptionClicked].
 */
class OrganizationRegionSwitchDialog(
    context: Context,
    private val message: String,
    private val email: String?,
    private val onOptionClicked: View.OnClickListener
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_region_switch)
        findViewById<TextView>(R.id.tv_region_switch_message).text = message
        findViewById<TextView>(R.id.btn_continue).text = context.getString(R.string.continue_with_email, email.orEmpty())
        findViewById<TextView>(R.id.btn_choose_email).setText(R.string.choose_another_email)
        findViewById<TextView>(R.id.btn_cancel).setText(R.string.cancel)
        for (id in intArrayOf(R.id.btn_continue, R.id.btn_choose_email, R.id.btn_cancel)) {
            findViewById<View>(id).setOnClickListener {
                dismiss()
                onOptionClicked.onClick(it)
            }
        }
    }
}
