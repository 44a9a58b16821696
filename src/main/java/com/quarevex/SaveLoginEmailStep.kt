package com.quarevex

// Coroutine step: Storing values using SharedPreferences
suspend fun RegisterEmailFragment.saveLoginEmailStep(email: String) {
    // These calls run before encryption in registerRegionsCoroutine, even if registration fails.
    sharedPrefs!!.putString(activity, "EMAIL_ID", email)
    sharedPrefs!!.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)
}
