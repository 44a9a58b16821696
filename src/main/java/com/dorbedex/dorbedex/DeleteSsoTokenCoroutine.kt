/*
 * Deletes stored SSO tokens by source, using the activity's region code as that source.
 */
package com.dorbedex.dorbedex

internal fun deleteSsoTokenCoroutine(activity: DashboardNativeActivity) {
 activity.databaseHelperDashBoardInfo.deleteSsoTokenBySourceIdp(activity.getRegionCode())
}
