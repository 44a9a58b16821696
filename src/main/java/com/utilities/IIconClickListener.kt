package com.utilities

/**
 * Told when the icon of the item at [position] is tapped.
 */
interface IIconClickListener {
    fun iconClick(position: Int)
}
