package com.utilities

import android.content.Context
import app.prefs.PreferenceStore

/** Keeps the app-launch statistics that Utils.mGetAppOpenedCount counts. */
class RateTheApp {

    /** Starts the launch count again from this moment. */
    fun resetCounter(context: Context?, preferences: PreferenceStore) {
        preferences.putInt(context, "COUNTER", 0)
        preferences.putString(context, "LAST_LAUNCH", DateFormats().getCurrentDate())
        preferences.putLong(context, "LAST_LAUNCH_DATE_TIMESTAMP", System.currentTimeMillis())
    }
}
