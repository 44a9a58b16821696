package com.utilities

/**
 * The card images sent with a card request; type is the form field each one is sent under.
 */
enum class ImageType(val type: String) {
    IMG_ORIGINAL("img-original"),
    IMG_CROPPED_3_4("img-cropped-3-4"),
    IMG_CROPPED_1_1("img-cropped-1-1")
}
