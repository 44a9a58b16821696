/*
 * Reads the stored USER_TOKEN string from prefsHelper for the given screen.
 */
package com.dorbedex.dorbedex

private suspend inline fun SplashScreen.fetchUserToken(context: SplashScreen): String {
    return prefsHelper.getString(context, "USER_TOKEN")
}
