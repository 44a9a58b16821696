/*
 * Builds a blocking alert with one action button from texts passed to the constructor. onCreate
 * inflates the ScannerView binding and fills it. A button press closes the dialog and then calls
 * the listener.
 */
package com.utilities

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import databinding.ScannerView
import app.resources.ColorIds

class DialogOneButton(
    private val activity: Activity,
    private val title: String,
    private val subTitle: String,
    private val actionText: String,
    private val listener: DialogOneButtonClickListener,
) : androidx.appcompat.app.AlertDialog(activity) {

    private lateinit var binding: ScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ScannerView.inflate(layoutInflater, null, false)
        setContentView(binding.root)

        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // With cancelling turned off, back presses and outside touches do not close the dialog, so
        // the button is the user's only way out.
        setCancelable(false)
        binding.titleText.setTextColor(ContextCompat.getColor(activity, ColorIds.dialogTitleText))

        // An empty title removes the title row with GONE.
        if (title.isNotEmpty()) {
            binding.titleText.visibility = View.VISIBLE
            binding.titleText.text = title
        } else {
            binding.titleText.visibility = View.GONE
        }

        binding.subTitleText.text = subTitle
        binding.actionButton.text = actionText
        binding.actionButton.setOnClickListener {
            dismiss()
            listener.onButtonClicked()
        }
    }
}
