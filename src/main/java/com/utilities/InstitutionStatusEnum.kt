package com.utilities

/**
 * An organisation's "institution-status" values.
 */
enum class InstitutionStatusEnum(val status: String) {
    ACTIVE("active")
}
