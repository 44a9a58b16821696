package com.utilities

/**
 * Button callbacks of DialogTwoButton.
 */
interface DialogTwoButtonClickListener {
    fun onPositiveClicked()
    fun onNegativeClicked()
}
