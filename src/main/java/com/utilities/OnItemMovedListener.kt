package com.utilities

/**
 * Told when a list item is dragged to a new position (see ItemTouchHelperCallback).
 */
interface OnItemMovedListener {
    fun onItemMoved(fromPosition: Int, toPosition: Int)
}
