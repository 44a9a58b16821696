package com.utilities

/**
 * Card status texts.
 */
enum class CardStatusType(val status: String) {
    DEACTIVATED("deactivated")
}
