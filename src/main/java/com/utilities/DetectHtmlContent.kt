package com.utilities

/** Tells HTML markup apart from plain text. */
object DetectHtmlContent {

    private val htmlTag = Regex("<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?\\s*>")

    fun isHtml(text: String?): Boolean = text != null && htmlTag.containsMatchIn(text)
}
