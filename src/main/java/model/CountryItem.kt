package model

/** One country of the assets' countries.json, with the A-Z index letter the picker sorts it under. */
class CountryItem {
    var name: String = ""
    var code: String = ""
    var dialCode: String = ""
    var flagIcon: String = ""
    var minDigits: String = ""
    var zipType: String = ""
    var region: String = ""

    /** The index letter ("#" or "@" for entries outside A-Z). */
    var key: String = ""

    /** The text the list is grouped by: the index letter, then the name. */
    val sortName: String
        get() = key + name

    fun getCountryName(): String = name

    fun getCountryCode(): String = code

    fun setHeaderLetter(letter: String) {
        key = letter
    }
}
