/*
 * Reads the stored DEFAULT_REGION string from prefsHelper for the given screen.
 */
package com.dorbedex.dorbedex

private suspend inline fun SplashScreen.fetchDefaultRegion(context: SplashScreen): String {
    return prefsHelper.getString(context,
        "DEFAULT_REGION")
}
