package com.utilities

/**
 * The app-lock kinds (none, the app's own PIN, the device lock) and the pending changes between
 * them.
 */
enum class PassTypeEnum {
    NONE,
    CUSTOM,
    DEVICE,
    DISABLE_CUSTOM,
    DISABLE_DEVICE,
    CUSTOM_FROM_DEVICE,
    DEVICE_FROM_CUSTOM,
    CHANGE_PIN,
    CANCELLED
}
