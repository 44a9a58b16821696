// Stand-in for com.kedia.ogparser.OpenGraphResult of the Open Graph parser library
// (com.github.Priyansh-Kedia:OpenGraphParser), which is not served here.
package com.kedia.ogparser

/** The Open Graph fields of one page. */
data class OpenGraphResult(
    var title: String? = null,
    var description: String? = null,
    var url: String? = null,
    var image: String? = null,
    var siteName: String? = null,
    var type: String? = null
)
