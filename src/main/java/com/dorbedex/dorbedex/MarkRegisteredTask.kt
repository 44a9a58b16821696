package com.dorbedex.dorbedex

internal fun EmailVerifyCodeActivity.markRegisteredTask() {
    // Stores IS_NOT_REGISTERED as true, and SUCCESS_DASHBOARD with its own key as value.
    EmailVerifyCodeActivity.getSharedPrefs(this)
        .putBoolean(applicationContext, "IS_NOT_REGISTERED", true)
    EmailVerifyCodeActivity.getSharedPrefs(this).putString(
        applicationContext, "SUCCESS_DASHBOARD",
        "SUCCESS_DASHBOARD"
    )
}
