package com.quarevex

import app.resources.StringIds
import com.utilities.DeviceID
import com.utilities.Utils

/**
 * Asks the login service to check the user with the app version, device id and saved region.
 */
suspend fun CardIssueFragment.sendDeviceInfo(
    countryCode: String
) {
    // Must run while attached: requireContext throws otherwise, and getActivity would be null for
    // the version and device id lookups.
    loginService.checkUser(
        requireContext(),
        "id123",
        Utils.getVersionCodeName(getActivity(), false),
        getString(StringIds.app_name),
        countryCode,
        "token",
        DeviceID().getDeviceId(getActivity()),
        this@sendDeviceInfo,
        prefs.getSecureString(getContext(), "CURRENT_REGION")
    )
}
