/*
 * Posts a profile update with the given SSO token, then removes the stored alternate-email token
 * key, which is skipped if the post throws.
 */
package com.dorbedex.dorbedex

import timber.log.Timber

internal suspend fun alternateEmailTokenCoroutine(ssoToken: String, activity: DashboardNativeActivity) {
 Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).d("profile update Processing SSO token for alternate emails")
 com.utilities.UtilsNew.userProfileUpdatePost(activity, activity.preferenceStore, ssoToken, activity)
 activity.preferenceStore.remove(activity, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL")
}
