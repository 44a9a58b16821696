// Stand-in for com.kedia.ogparser.OpenGraphCacheProvider of the Open Graph parser library
// (com.github.Priyansh-Kedia:OpenGraphParser), which is not served here.
package com.kedia.ogparser

import android.content.Context
import com.google.gson.Gson

/** Keeps parsed results in the app's shared preferences, keyed by page URL. */
class OpenGraphCacheProvider(context: Context) {

    private val preferences = context.getSharedPreferences("og_parser_cache", Context.MODE_PRIVATE)
    private val gson = Gson()

    internal fun getOg(url: String): OpenGraphResult? =
        preferences.getString(url, null)?.let { gson.fromJson(it, OpenGraphResult::class.java) }

    internal fun setOg(url: String, result: OpenGraphResult) {
        preferences.edit().putString(url, gson.toJson(result)).apply()
    }
}
