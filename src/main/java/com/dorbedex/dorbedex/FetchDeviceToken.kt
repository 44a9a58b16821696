/*
 * Reads the stored DEVICE_TOKEN string from prefsHelper for the given screen.
 */
package com.dorbedex.dorbedex

private suspend inline fun SplashScreen.fetchDeviceToken(context: SplashScreen): String {
    return prefsHelper.getString(context, "DEVICE_TOKEN")
}
