/*
 * Shows a dashboard error whose message is looked up by code and source. A known error with a
 * non-empty SSO token unlinks the device instead of showing the message, while other known errors
 * and all unknown errors show it.
 */
package com.dorbedex.dorbedex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal fun CoroutineScope.showErrorCoroutine(activity: DashboardNativeActivity, errorCode: String, errorSource: String, isKnownError: Boolean, ssoToken: String) {
 var errorMsg: String = com.utilities.ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(activity, errorCode, errorSource)

 if (isKnownError) {
  Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).d("Known error: " + errorCode)
  if (ssoToken.length > 0) {
   Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).d("Unlinking device due to error")
   com.utilities.Utils.unLinkDeviceFromOtherDevice(activity, activity.preferenceStore, errorCode, errorSource, activity.binding.coordinatorLayout)
  } else {
   Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).d("Showing error message")
   com.utilities.Utils.showMessage(errorMsg, activity, true)
  }
 } else {
  Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).d("Unknown error: " + errorCode)
  com.utilities.Utils.showMessage(errorMsg, activity, true)
  // An unknown E208 also deletes the stored SSO token.
  if ("E208" == errorCode) {
   Timber.tag(DashboardNativeActivity.DASHBOARD_TAG).d("Deleting SSO token for cardInstituteId: " + activity.getRegionCode())
   // This is launched in the receiver scope on the IO dispatcher, so the caller does not wait for
   // it and cancelling the scope cancels the deletion.
   launch(kotlinx.coroutines.Dispatchers.IO) { deleteSsoTokenCoroutine(activity) }
  }
 }
}
