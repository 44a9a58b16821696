/*
 * Forwards a two-button dialog's clicks to the DialogViewModel, so the view model decides what the
 * positive and negative actions do.
 */
package com.utilities

import dialog.DialogViewModel

class UnsavedChangesDialogListener(
    private val dialogViewModel: DialogViewModel
) : DialogTwoButtonClickListener {

    override fun onPositiveClicked() {
        dialogViewModel.onPositiveAction()
    }

    override fun onNegativeClicked() {
        dialogViewModel.onNegativeAction()
    }
}
