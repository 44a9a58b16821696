// Stand-in for com.kedia.ogparser.OpenGraphParser of the Open Graph parser library
// (com.github.Priyansh-Kedia:OpenGraphParser), which is not served here. It fetches the page with
// OkHttp and reads its Open Graph meta tags (og:title, og:description, og:url, og:image,
// og:site_name, og:type), falling back to <title> and the meta description.
package com.kedia.ogparser

import android.text.Html
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Parses the page at a URL and reports its Open Graph data to [listener] on the main thread.
 * With [showNullOnEmpty] false, a page without title and image is reported as an error.
 */
class OpenGraphParser(
    private val listener: OpenGraphCallback,
    private val showNullOnEmpty: Boolean = false,
    private val cacheProvider: OpenGraphCacheProvider? = null
) {

    fun parse(url: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = try {
                cacheProvider?.getOg(url) ?: fetch(url)?.also { cacheProvider?.setOg(url, it) }
            } catch (e: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                if (result == null || (!showNullOnEmpty && result.title.isNullOrEmpty() && result.image.isNullOrEmpty())) {
                    listener.onError("Null or empty response from the server")
                } else {
                    listener.onPostResponse(result)
                }
            }
        }
    }

    private fun fetch(url: String): OpenGraphResult? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val html = response.body?.string() ?: return null
            val pageUrl = response.request.url
            val result = OpenGraphResult(
                title = meta(html, "og:title") ?: titleTag(html),
                description = meta(html, "og:description") ?: meta(html, "description"),
                url = meta(html, "og:url") ?: pageUrl.toString(),
                image = meta(html, "og:image")?.let { pageUrl.resolve(it)?.toString() ?: it },
                siteName = meta(html, "og:site_name"),
                type = meta(html, "og:type")
            )
            return result
        }
    }

    /** The content of the first <meta> tag whose property or name is [key]. */
    private fun meta(html: String, key: String): String? {
        for (tag in META_TAG.findAll(html)) {
            val attributes = tag.value
            val name = attribute(attributes, "property") ?: attribute(attributes, "name")
            if (name.equals(key, ignoreCase = true)) {
                return attribute(attributes, "content")?.let { decode(it) }?.takeIf { it.isNotBlank() }
            }
        }
        return null
    }

    private fun attribute(tag: String, name: String): String? {
        val match = Regex("""\b$name\s*=\s*("([^"]*)"|'([^']*)')""", RegexOption.IGNORE_CASE).find(tag)
            ?: return null
        return match.groupValues[2].ifEmpty { match.groupValues[3] }
    }

    private fun titleTag(html: String): String? =
        TITLE_TAG.find(html)?.groupValues?.get(1)?.let { decode(it).trim() }?.takeIf { it.isNotEmpty() }

    private fun decode(text: String): String = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()

    private companion object {
        const val USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36"
        val META_TAG = Regex("""<meta\b[^>]*>""", RegexOption.IGNORE_CASE)
        val TITLE_TAG = Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
