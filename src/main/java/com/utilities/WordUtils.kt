package com.utilities

import java.util.Locale

object WordUtils {

    /** "new york" -> "New york": the first letter upper case, the rest as given; null stays null. */
    @JvmStatic
    fun getFirstLatterCapitalized(text: String?): String? {
        if (text.isNullOrEmpty()) return text
        return text.substring(0, 1).uppercase(Locale.getDefault()) + text.substring(1)
    }
}
