/*
 * Adapts a two-button dialog to two lambdas: the positive button runs onRetry and the negative
 * button runs onCancel.
 */
package com.utilities

class IncorrectEmailDialogListener(
    private val onRetry: () -> Unit,
    private val onCancel: () -> Unit
) : DialogTwoButtonClickListener {

    override fun onPositiveClicked() {
        onRetry.invoke()
    }

    override fun onNegativeClicked() {
        onCancel.invoke()
    }
}
