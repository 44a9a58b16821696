/*
 * Returns the constant string "id123", the same value that getFixedId returns.
 */
package com.dorbedex.dorbedex

private suspend inline fun SplashScreen.getPlaceholderId(): String {
    return "id123"
}
