/*
 * Returns the constant string "id123" for every call, with no stored lookup.
 */
package com.dorbedex.dorbedex

private suspend inline fun SplashScreen.getFixedId(): String {
    return "id123"
}
