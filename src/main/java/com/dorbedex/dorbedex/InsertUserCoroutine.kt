/*
 * Stores the response's user with the given institute id and no second value; a null user stores
 * nothing.
 */
package com.dorbedex.dorbedex

import com.telsanor.model.DashboardDataResponse

internal fun insertUserCoroutine(response: DashboardDataResponse, activity: DashboardNativeActivity, instituteId: String?) {
 val user = response.getUser()
 if (user !== null) {
  activity.databaseHelperDashBoardInfo.insertUserInfo(user, null, instituteId)
 }
}
