/*
 * Reports a failed logo download with the exception's message, which may be null.
 */
package com.utilities

fun reportLogoDownloadException(callback: ((isSuccess: Boolean, msg: String?) -> Unit), e: Exception) {
    callback.invoke(false, /*msg=*/e.message)
}
