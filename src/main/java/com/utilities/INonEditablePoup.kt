package com.utilities

/**
 * Callbacks of Utils.nonEditablePopup: the card has nothing editable, and the popup was dismissed.
 */
interface INonEditablePoup {
    fun onCardNothingEditable(isNothingEditable: Boolean)
    fun onShowForDialogBox(isShown: Boolean)
}
