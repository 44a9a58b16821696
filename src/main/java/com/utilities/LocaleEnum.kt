/*
 * Seven languages mapped to two-letter codes. from does a linear, case-sensitive lookup and
 * returns null for unknown codes such as "EN".
 */
package com.utilities

enum class LocaleEnum(val locale: String) {
    ENGLISH(locale = "en"),
    ARABIC(locale = "ar"),
    FRENCH(locale = "fr"),
    SPANISH(locale = "es"),
    GERMAN(locale = "de"),
    ITALIAN(locale = "it"),
    PORTUGUESE(locale = "pt");

    companion object {
        fun from(value: String): LocaleEnum? {
            for (localeType in values()) if (localeType.locale == value) return localeType
            return null
        }
    }
}
