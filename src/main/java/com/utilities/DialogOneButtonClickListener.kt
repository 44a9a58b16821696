package com.utilities

/**
 * Button callback of DialogOneButton.
 */
fun interface DialogOneButtonClickListener {
    fun onButtonClicked()
}
