/*
 * Reports a failed logo download to the callback with a fixed message.
 */
package com.utilities

fun reportLogoDownloadFailure(callback: ((isSuccess: Boolean, msg: String?) -> Unit)) {
    callback.invoke(false, /*msg=*/"Download failed")
}
