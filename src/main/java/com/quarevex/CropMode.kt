package com.quarevex

/**
 * How the crop screen frames the picture; only the default frame is used.
 */
enum class CropMode {
    DEFAULT
}
