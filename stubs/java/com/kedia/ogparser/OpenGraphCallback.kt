// Stand-in for com.kedia.ogparser.OpenGraphCallback of the Open Graph parser library
// (com.github.Priyansh-Kedia:OpenGraphParser), which is not served here.
package com.kedia.ogparser

/** Receives the parse result on the main thread. */
interface OpenGraphCallback {
    fun onPostResponse(openGraphResult: OpenGraphResult)

    fun onError(error: String)
}
