package com.quarevex

/**
 * Sends the session details with the given phone and the stored CURRENT_REGION, so the region
 * should be saved before this runs.
 */
internal fun LoginEmailFragment.sendSessionInfo(phone: String) {
    loginApiHelper.authenticateUser(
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
        this,
        phone,
        sharedPreferenceData.getString(requireContext(), "CURRENT_REGION")
    )
}
