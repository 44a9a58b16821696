/*
 * Invokes the callback with an empty map on the calling thread.
 */
package com.utilities

private fun notifyEmptySavedPaths(callback: (Map<String, String>) -> Unit) {
    callback.invoke(emptyMap())
}
