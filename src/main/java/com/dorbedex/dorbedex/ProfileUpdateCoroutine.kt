/*
 * Logs the activity's auth status, then posts a profile update with the ID token through the
 * shared utilities; the activity fills two of the arguments.
 */
package com.dorbedex.dorbedex

import com.utilities.UtilsNew
import timber.log.Timber

internal class ProfileUpdateCoroutine(
    private val activity: DashboardNativeActivity,
    private val idToken: String,
) {
    suspend fun run() {
        Timber.tag(DashboardNativeActivity.TAG).d("updating profile update  getAuth: ${activity.authStatus}")

        UtilsNew.userProfileUpdatePost(
            activity,
            activity.preferenceStore,
            idToken,
            activity
        )
    }
}
