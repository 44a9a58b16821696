/*
 * Shared string constants for field types. Each value is lowercase, and the date-and-time value
 * contains spaces.
 */
package com.utilities

object FieldTypesConstant {

    const val NUMBER_TYPE_FIELD = "number"

    const val NUMERIC_TYPE_FIELD = "numeric"

    const val EMAIL_TYPE_FIELD = "email"

    const val DATE_AND_TIME_TYPE_FIELD = "date and time"

    const val DATE_TYPE_FIELD = "date"

    const val CURRENCY_TYPE_FIELD = "currency"
}
