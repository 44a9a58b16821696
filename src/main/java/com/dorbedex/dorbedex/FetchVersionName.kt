/*
 * Gets the version name from Utils.getVersionCodeName, passing false as its flag.
 */
package com.dorbedex.dorbedex

import com.utilities.Utils

private suspend inline fun SplashScreen.fetchVersionName(): String {
    return Utils.getVersionCodeName(this, false)
}
