/*
 * Returns the device token stored for the default region, which is itself read from secure
 * storage; the result may be null.
 */
package com.dorbedex.dorbedex

fun deviceTokenCoroutine(activity: DashboardNativeActivity): String? {
    return activity.preferenceStore.getRegionString(
        activity,
        "DEVICE_TOKEN",
        activity.preferenceStore.getSecureString(activity, "DEFAULT_REGION")
    )
}
