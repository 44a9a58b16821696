/*
 * Gets this screen's device id from a new DeviceID instance.
 */
package com.dorbedex.dorbedex

import com.utilities.DeviceID

private suspend inline fun SplashScreen.fetchDeviceId(): String {
    return DeviceID().getDeviceId(this)
}
