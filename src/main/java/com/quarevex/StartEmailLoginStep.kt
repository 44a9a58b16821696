/*
 * Runs checkUser with the given values, the literal "email", this fragment and the stored
 * CURRENT_REGION.
 */
package com.quarevex

import android.content.Context

suspend fun RegisterEmailFragment.startEmailLoginStep(
    value1: String,
    value2: String,
    value3: String,
    value4: String,
    value5: String,
    applicationContext: Context
) {
    loginHelper!!.checkUser(
        requireContext(),
        value1,
        value2,
        value3,
        value4,
        "email",
        value5,
        this,
        sharedPrefs!!.getString(applicationContext, "CURRENT_REGION")
    )
}
