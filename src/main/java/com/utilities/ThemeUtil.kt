/*
 * Reads two stored flags and sets the app-wide night mode from them. Any error is logged and the
 * current mode is left unchanged.
 */
package com.utilities

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import app.prefs.PreferenceStore
import timber.log.Timber

object ThemeUtil {
    fun applyTheme(context: Context) {
        try {
            val sharedPreferenceData = PreferenceStore()
            val isSystemDefault = sharedPreferenceData.getBoolean(
                context,
                "DARK_MODE_SYSTEM_DEFAULT"
            )
            val isDarkMode = sharedPreferenceData.getBoolean(
                context,
                "DARK_MODE"
            )
            Timber.d("applyTheme: isSystemDefault = $isSystemDefault, isDarkMode = $isDarkMode")
            // The system flag takes priority, so system-default true with dark true follows the
            // system, false with true forces night, and false with false forces day.
            val mode = when {
                isSystemDefault -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                isDarkMode -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_NO
            }
            AppCompatDelegate.setDefaultNightMode(mode)
        } catch (e: Exception) {
            Timber.e(e, "Error applying theme")
        }
    }
}
