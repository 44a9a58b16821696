/*
 * Reports true only when the stored SUCCESS_DASHBOARD string is not empty.
 */
package com.dorbedex.dorbedex

private suspend inline fun SplashScreen.isDashboardSuccess(): Boolean {
    return prefsHelper.getString(this, "SUCCESS_DASHBOARD").isNotEmpty()
}
