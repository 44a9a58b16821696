package com.utilities

/**
 * A card action handed from a deep link to the dashboard.
 */
enum class AddCardEnum {
    NONE,
    INSTALL_CARD
}
