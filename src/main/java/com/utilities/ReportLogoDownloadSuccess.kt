/*
 * Reports a successful logo download to the callback with a null message.
 */
package com.utilities

fun reportLogoDownloadSuccess(callback: ((isSuccess: Boolean, msg: String?) -> Unit)) {
    callback.invoke(true, null)
}
