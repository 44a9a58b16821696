/*
 * Reloads the dashboard, clears both SessionState flags, and returns that session, or null when no
 * instance exists.
 */
package com.dorbedex.dorbedex

/**
 * Coroutine to reset SSO state
 */
internal class ResetSsoStateCoroutine(private val activity: DashboardNativeActivity) {

    suspend fun execute(): SessionState? {
        this.activity.reloadDashboard()
        return SessionState.getInstance()?.apply {
            setTranslated(false)
            setSharpened(false)
        }
    }
}
