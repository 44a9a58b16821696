package com.utilities

/**
 * The "field-key" values of card fields that get their own place on a card.
 */
enum class CardFieldKeyEnum(val key: String) {
    THUMB("thumb"),
    LOGO("logo"),
    BARCODE_ID("barcode-id"),
    PRIMARY_1("primary-1"),
    SEC("sec-1")
}
