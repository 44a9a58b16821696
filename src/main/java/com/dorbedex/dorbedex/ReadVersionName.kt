package com.dorbedex.dorbedex

import com.utilities.Utils

/**
 * Identical to fetchVersionName: it calls getVersionCodeName with false.
 */
private suspend inline fun SplashScreen.readVersionName(): String {
    return Utils.getVersionCodeName(this, false)
}
