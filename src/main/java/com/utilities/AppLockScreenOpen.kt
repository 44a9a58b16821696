package com.utilities

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.PassCodeActivity

/** Decides when a screen that comes to the front must first show the app's pass code lock. */
object AppLockScreenOpen {

    /** The class name of the activity that [context] belongs to ("" when there is none). */
    fun getCurrentActivityName(context: Context): String {
        var current: Context? = context
        while (current is ContextWrapper && current !is Activity) current = current.baseContext
        return (current as? Activity)?.javaClass?.name ?: ""
    }

    /**
     * Opens the lock screen over [activity] when [isLocked] asks for it and a pass code is set,
     * unless the lock screen itself is in front. Returns the lock flag for the next start.
     */
    fun getOpenAppLockScreenInOnStart(
        activity: Activity, currentActivityName: String, preferences: PreferenceStore, isLocked: Boolean
    ): Boolean {
        val passCodeSet = preferences.getString(activity, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true)
        if (isLocked && passCodeSet && currentActivityName != PassCodeActivity::class.java.name) {
            activity.startActivity(Intent(activity, PassCodeActivity::class.java))
            return false
        }
        return isLocked
    }
}
