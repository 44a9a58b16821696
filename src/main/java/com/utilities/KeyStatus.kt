/*
 * Two key states, each paired with its lowercase text in status.
 */
package com.utilities

enum class KeyStatus(val status: String) {
    INSTALLED("installed"),
    PENDING("pending")
}
