/*
 * Passes the given map to the callback unchanged, on the calling thread.
 */
package com.utilities

private fun notifySavedPaths(callback: (Map<String, String>) -> Unit, paths: Map<String, String>) {
    callback.invoke(paths)
}
