package com.quarevex

// Coroutine step: Storing values using SharedPreferences
suspend fun LoginEmailFragment.saveLoginEmailStep(email: String) {
    // These calls run before encryption in registerRegionsCoroutine, even if registration fails.
    sharedPreferenceData.q(activity, "EMAIL_ID", email)
    sharedPreferenceData.i(activity, "IS_FROM_LOGIN_EMAIL", true)
}
