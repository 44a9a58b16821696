package com.utilities

/**
 * Card activation prompts: the lowercased action labels and the markers found in activation
 * links.
 */
enum class CardActivationEnum(val message: String) {
    SYNC_CARDS("sync cards"),
    ADD_SIGNATURE("add signature"),
    MISSING_SIGNATURE("missing signature"),
    FULL_NAME_MISSING("full name missing"),
    FULL_NAME_REQUIRED("full name required"),
    ACTIVATE_CARDS("activate cards"),
    UPLOAD_PHOTO("upload-photo"),
    UPDATE_CARD("update-card"),
    DEVICE_LIMIT_EXCEEDED("device-limit-exceeded")
}
