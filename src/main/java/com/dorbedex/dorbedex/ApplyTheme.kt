/*
 * Applies the app theme to the splash screen through ThemeUtil.
 */
package com.dorbedex.dorbedex

import com.utilities.ThemeUtil

private suspend inline fun SplashScreen.applyTheme() {
    ThemeUtil.applyTheme(this)
}
