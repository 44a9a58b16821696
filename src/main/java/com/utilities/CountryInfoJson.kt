/*
 * Looks up country data in JSON arrays bundled as app assets. Each lookup opens an asset, reads it
 * into one UTF-8 string, parses it as a JSONArray and scans the objects for a match on "code",
 * "dial_code" or "name". loadJSONFromAssetsFolder instead turns every entry into a CountryItem,
 * and the two instance lookups by name search such a list rather than the file. Read errors return
 * null, "" or an empty list depending on the method. JSON errors are logged and end the scan with
 * whatever was found so far.
 */
package com.utilities

import model.CountryItem
import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import timber.log.Timber
import java.io.IOException
import java.nio.charset.Charset

class CountryInfoJson {

    /**
     * Returns country phone code based on the passed country name
     * @param countryName     Country Name
     * @return country phone code
     */

    fun getCountryPhoneCode(countryName: String, mCountryList: ArrayList<CountryItem>): String {
        // The match ignores case and the loop does not stop, so when two entries share a name the
        // last one's dial code wins; with no match "" is returned.
        var countryCode = ""
        for (i in mCountryList.indices) {

            if (countryName.equals(mCountryList[i].name, true)) {
                countryCode = mCountryList[i].dialCode
            }
        }
        return countryCode
    }

    fun getCountryPhoneMinimumDigit(countryName: String, mCountryList: ArrayList<CountryItem>): String {
        // Same scan as getCountryPhoneCode, returning the last matching entry's minDigits string,
        // or "".
        var minimumDigit = ""
        for (i in mCountryList.indices) {

            if (countryName.equals(mCountryList[i].name, true)) {
                minimumDigit = mCountryList[i].minDigits
            }

        }
        return minimumDigit
    }

    /**
     * This is used to get return default region short code such as US, UK, MX etc.
     */
    fun getDefaultRegionShortCode(context: Context, countryAbbr: String?): String? {
        var json: String? = null
        try {
            // This lookup reads a different asset from the other methods, one under a config
            // folder.
            val `is` = context.assets.open("id123-vertical-apps-configfile/countries.json")
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            json = String(buffer, Charset.forName("UTF-8"))
        } catch (e: IOException) {
            Timber.d(e)
            return null
        }

        var shortCode: String? = null
        try {
            val obj = JSONArray(json)

            for (i in 0 until obj.length()) {
                val tempObj = obj.getJSONObject(i)

                val tempObjStr = tempObj.getString("code")
                // A null countryAbbr never equals a code, so null is returned; otherwise the first
                // entry that matches ignoring case ends the loop.
                if (tempObjStr.equals(countryAbbr, true)) {
                    // If the matching entry lacks this key, getString throws, the JSONException is
                    // caught and shortCode stays null.
                    shortCode = tempObj.getString("region_short_code")
                    break
                }
            }
        } catch (e: JSONException) {
            Timber.d(e)
        }

        return shortCode
    }

    fun loadJSONFromAssetsFolder(context: Context): ArrayList<CountryItem> {
        val mCountryList = ArrayList<CountryItem>()
        var json: String? = null
        try {
            context.assets.open("countries.json").use { `is` ->
                val size = `is`.available()
                val buffer = ByteArray(size)
                `is`.read(buffer)
                json = String(buffer, Charset.forName("UTF-8"))
            }
        } catch (e: IOException) {
            Timber.d(e)
            return mCountryList
        }

        try {
            val obj = JSONArray(json)

            for (i in 0 until obj.length()) {
                val userDetail = obj.getJSONObject(i)

                val country = CountryItem()
                // optString fills missing keys with "", so an incomplete entry is still added; a
                // non-object element throws and ends the loop, keeping the entries already added.
                country.name = userDetail.optString("name", "")
                country.code = userDetail.optString("code", "")
                country.dialCode = userDetail.optString("dial_code", "")
                country.flagIcon = userDetail.optString("flag-icon", "")
                country.minDigits = userDetail.optString("min-digits", "")
                country.zipType = userDetail.optString("zip-type", "")

                mCountryList.add(country)
            }
        } catch (e: JSONException) {
            Timber.d(e)
        }

        return mCountryList
    }

    companion object {

        /**
         * With isMinimumDigit, returns the minimum digit count for the passed dial code.
         * Otherwise returns the country name for a passed short code (IN, US, JP, GB etc),
         * or the short code for a passed dial code.
         */
        fun getCountryNameMinimumDigitFromJson(context: Context, countryNumericCode: String?, isMinimumDigit: Boolean): String {
            var json: String? = null
            try {
                context.assets.open("countries.json").use { `is` ->
                    val size = `is`.available()
                    val buffer = ByteArray(size)
                    `is`.read(buffer)
                    json = String(buffer, Charset.forName("UTF-8"))
                }
            } catch (e: IOException) {
                Timber.e(e)
                return ""
            }

            // value is overwritten on each match, so the last matching entry wins. Without
            // isMinimumDigit, a "code" match takes priority over a "dial_code" match within one
            // entry: for an entry with code "US", passing "us" yields that entry's "name".
            var value = ""
            try {
                val obj = JSONArray(json)

                for (i in 0 until obj.length()) {
                    val country = obj.getJSONObject(i)
                    if (isMinimumDigit) {
                        val countryCodeStr = country.optString("dial_code", "")
                        if (countryCodeStr.equals(countryNumericCode, true)) {
                            value = country.optString("min-digits", "")
                        }
                    } else {
                        val countryCodeStr = country.optString("code", "")
                        val countryCodeStr1 = country.optString("dial_code", "")
                        if (countryCodeStr.equals(countryNumericCode, true)) {
                            value = country.optString("name", "")
                        } else if (countryCodeStr1.equals(countryNumericCode, true)) {
                            value = country.optString("code", "")
                        }
                    }
                }
            } catch (e: JSONException) {
                Timber.e(e)
            }

            // A read failure also returns "", so to callers it looks the same as no match.
            return value
        }

        /**
         * This is used to return the country dial code based on the passed country short code.
         *
         * @param context Context
         * @param countryShortName Eg: US, MX etc
         */
        fun getCountryPhoneShortCode(context: Context, countryShortName: String?): String? {
            var json: String? = null
            try {
                val `is` = context.assets.open("countries.json")
                val size = `is`.available()
                val buffer = ByteArray(size)
                `is`.read(buffer)
                `is`.close()
                json = String(buffer, Charset.forName("UTF-8"))
            } catch (e: IOException) {
                Timber.d(e)
                return null
            }

            try {
                val obj = JSONArray(json)

                for (i in 0 until obj.length()) {
                    val userDetail = obj.getJSONObject(i)

                    val tempObjStr = userDetail.getString("code")
                    // The first entry whose "code" equals countryShortName, ignoring case, returns
                    // its "dial_code" at once; no match gives "", while a read failure gives null.
                    if (tempObjStr.equals(countryShortName, true)) {
                        return userDetail.getString("dial_code")
                    }
                }
            } catch (e: JSONException) {
                Timber.d(e)
            }

            return ""
        }

        /**
         * Same lookup as getCountryPhoneShortCode but returns the "zip-type" string. The first
         * case-insensitive "code" match wins, "" is returned when nothing matches or a matching
         * entry lacks the key, and null when the asset cannot be read.
         */
        fun getCountryZipTypeKeyboard(context: Context, countryShortName: String?): String? {
            var json: String? = null
            try {
                val `is` = context.assets.open("countries.json")
                val size = `is`.available()
                val buffer = ByteArray(size)
                `is`.read(buffer)
                `is`.close()
                json = String(buffer, Charset.forName("UTF-8"))
            } catch (e: IOException) {
                Timber.d(e)
                return null
            }

            try {
                val obj = JSONArray(json)

                for (i in 0 until obj.length()) {
                    val userDetail = obj.getJSONObject(i)

                    val tempObjStr = userDetail.getString("code")
                    if (tempObjStr.equals(countryShortName, true)) {
                        return userDetail.getString("zip-type")
                    }
                }
            } catch (e: JSONException) {
                Timber.d(e)
            }

            return ""
        }
    }
}
