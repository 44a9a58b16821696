/*
 * Calls eventRegistry.fetchRegions with two given strings, the registrationLabel text, an empty
 * string, "phone", and the third string.
 */
package com.dorbedex.dorbedex

import app.resources.StringIds

private suspend inline fun SplashScreen.saveSession(context: SplashScreen, first:String, second:String, third:String) {
    eventRegistry.fetchRegions(context, first, second, getString(StringIds.registrationLabel), "", "phone", third,context)
}
