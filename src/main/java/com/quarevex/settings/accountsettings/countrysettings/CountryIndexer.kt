package com.quarevex.settings.accountsettings.countrysettings

import java.text.Normalizer
import java.util.Locale

/**
 * Gives a country name the key the picker files it under: the name with its accents removed and
 * upper-cased, or "#" when it does not start with a letter A-Z.
 */
class CountryIndexer private constructor() {

    fun getSortKey(name: String?): String {
        val plain = Normalizer.normalize(name.orEmpty().trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .uppercase(Locale.ROOT)
        return if (plain.isNotEmpty() && plain[0] in 'A'..'Z') plain else "#"
    }

    companion object {
        private val instance = CountryIndexer()

        @JvmStatic
        fun getInstance(): CountryIndexer = instance
    }
}
