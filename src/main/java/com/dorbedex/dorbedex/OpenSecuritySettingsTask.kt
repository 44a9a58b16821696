package com.dorbedex.dorbedex

import android.content.Context
import app.prefs.PreferenceStore

/**
 * Run when the user chooses to set an app PIN from the security tip: the "PIN not set" reminder
 * is turned off, as the dashboard's own set-PIN dialog does.
 */
internal class OpenSecuritySettingsTask(context: Context) {
    init {
        PreferenceStore().putBoolean(context, "IS_PIN_NOT_SET", false)
    }
}
