package com.quarevex

/**
 * Sends the stored app and device details of the fragment to the login service.
 */
suspend fun CardIssueFragment.sendAppInfo(
    productId: String,
    cardInfo: String
) {
    // Argument order must match authenticateUser's parameters; requireContext throws if the
    // fragment is detached.
    loginService.authenticateUser(
        requireContext(),
        mApp,
        mAppVersion,
        mAppType,
        mAuthToken,
        mAction,
        mDeviceId,
        "Android",
        mDeviceModel,
        "Android",
        this@sendAppInfo,
        productId,
        cardInfo
    )
}
