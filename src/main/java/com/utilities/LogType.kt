package com.utilities

/**
 * Prefixes that group log lines by subject.
 */
enum class LogType(val logName: String) {
    LIFECYCLE_METHODS("LIFECYCLE_METHODS"),
    ONE_TAP_SIGN_IN("ONE_TAP_SIGN_IN"),
    CARD_UPDATED("CARD_UPDATED");

    /** Joins the prefix and a message, as in `LogType.LIFECYCLE_METHODS + " onPause"`. */
    operator fun plus(text: String): String = logName + text
}
