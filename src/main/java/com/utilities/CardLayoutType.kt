package com.utilities

/**
 * A card design's "card-layout" values.
 */
enum class CardLayoutType(val layout: String) {
    CENTER("center"),
    RIGHT("right")
}
