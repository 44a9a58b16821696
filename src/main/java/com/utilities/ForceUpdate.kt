/*
 * Shows an app-update dialog for non-forced updates, gated by the LAST_LAUNCH_DATE preference.
 * checkPopupOneTimeInOneDay compares that stored date with the current date through DateFormats.
 * When isDatesCompared returns false, it calls setForceUpdatePopup and then writes today's date,
 * so the date is saved even when the message is blank and no dialog appears.
 */
package com.utilities

import android.app.Activity
import android.content.Context
import app.prefs.PreferenceStore
import app.resources.StringIds

class ForceUpdate {

    var mUrl = "market://details?id=io.id123.id123app"

    //To Show popup
    private fun setForceUpdatePopup(mContext: Context, mAppNotificationMessage: String?) {
        // The context must be an Activity, or this cast throws ClassCastException.
        val mActivity = mContext as Activity
        // A null, empty or literal "null" message builds no dialog.
        if (null != mAppNotificationMessage && 0 < mAppNotificationMessage.length && "null" != mAppNotificationMessage) {
            val mTitle = mContext.resources.getString(StringIds.app_update)
            val mOK = mContext.resources.getString(android.R.string.ok)
            val mCancel = mContext.resources.getString(StringIds.cancel)

            val mButtonClickListeners = ForceUpdatePopupListener(mActivity, this)
            DialogBox(mContext, mTitle, mAppNotificationMessage, mOK, mCancel, mButtonClickListeners)
        }
    }

    fun checkPopupOneTimeInOneDay(mContext: Context, sharedPreferenceData: PreferenceStore, isForceUpdate: Boolean, mAppNotificationMessage: String?) {
        if (!isForceUpdate) {
            if (!DateFormats().isDatesCompared(sharedPreferenceData.getSecureString(mContext, "LAST_LAUNCH_DATE"), DateFormats().getCurrentDate())) {
                setForceUpdatePopup(mContext, mAppNotificationMessage)
                sharedPreferenceData.putString(mContext, "LAST_LAUNCH_DATE", DateFormats().getCurrentDate())
            }
        }
    }
}
