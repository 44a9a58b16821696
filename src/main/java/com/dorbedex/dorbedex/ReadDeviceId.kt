package com.dorbedex.dorbedex

import com.utilities.DeviceID

/**
 * Same lookup as fetchDeviceId: a fresh DeviceID queried with this screen.
 */
private suspend inline fun SplashScreen.readDeviceId(): String {
    return DeviceID().getDeviceId(this)
}
