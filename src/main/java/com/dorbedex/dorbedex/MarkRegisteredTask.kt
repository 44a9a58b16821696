/*
 * Stores two registration-state values in shared preferences for the email verification screen.
 */
package com.dorbedex.dorbedex

internal fun EmailVerifyCodeActivity.markRegisteredTask() {
    sharedPref.putBoolean(applicationContext, "IS_NOT_REGISTERED", true)
    sharedPref.putString(
        applicationContext, "SUCCESS_DASHBOARD",
        "SUCCESS_DASHBOARD"
    )
}
