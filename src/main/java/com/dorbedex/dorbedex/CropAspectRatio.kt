package com.dorbedex.dorbedex

/**
 * Aspect ratio the cropper starts with.
 */
enum class CropAspectRatio {
    DEFAULT
}
