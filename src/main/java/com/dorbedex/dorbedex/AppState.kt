package com.dorbedex.dorbedex

/**
 * Process-wide screen state: whether a help screen is currently the active one.
 */
object AppState {
    @JvmStatic
    var isActive: Boolean = false
        private set

    @JvmStatic
    fun setActive(active: Boolean) {
        isActive = active
    }
}
