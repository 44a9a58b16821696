/*
 * Returns the user token stored for the default region, which is read from secure storage; the
 * result may be null.
 */
package com.dorbedex.dorbedex

internal fun userTokenCoroutine(activity: DashboardNativeActivity) : Any? {
 var value: Any? = activity.preferenceStore.getRegionString(activity,
 "USER_TOKEN",
 activity.preferenceStore.getSecureString(activity, "DEFAULT_REGION"))
 return value
}
