/*
 * Authenticates a user by phone through the login helper, passing the fragment's app and device
 * fields and the stored current region.
 */
package com.quarevex

internal fun RegisterEmailFragment.sendSessionInfo(phone: String) {
    loginHelper!!.authenticateUser(
        requireContext(),
        appName,
        appVersion,
        appType,
        authToken,
        action,
        deviceId,
        "Android",
        deviceModel,
        "Android",
        this,
        phone,
        sharedPrefs!!.getString(requireContext(), "CURRENT_REGION")
    )
}
