package com.quarevex

import android.content.Context

/**
 * The five values are forwarded in order, with "email" inserted before value5.
 */
suspend fun LoginEmailFragment.startEmailLoginStep(
    value1: String,
    value2: String,
    value3: String,
    value4: String,
    value5: String,
    applicationContext: Context
) {
    // requireContext throws if the fragment is detached.
    loginApiHelper.checkUser(
        requireContext(),
        value1,
        value2,
        value3,
        value4,
        "email",
        value5,
        this,
        sharedPreferenceData.k(applicationContext, "CURRENT_REGION")
    )
}
