/*
 * Reacts to a broadcast by asking NetworkUtil for a status string and, when it equals the
 * no-internet status text, opening NoInternetConnectionActivity with that status attached.
 */
package com.utilities.nointernetconnection

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.resources.StringIds
import com.dorbedex.dorbedex.NoInternetConnectionActivity

class NetworkChangeReceiver : BroadcastReceiver() {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent) {
        val status: String = NetworkUtil.getConnectivityStatusString(context)
        // Comparison ignores letter case, so the status only has to match the string resource
        // apart from case; any other status leaves the receiver doing nothing.
        if (status.equals(context.resources.getString(StringIds.noInternetStatus), ignoreCase = true)) {
            val intent = Intent(context, NoInternetConnectionActivity::class.java)
            // Required because a receiver's context is not an Activity, and starting an activity
            // from a non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("CONNECTION_STATUS", status)
            context.startActivity(intent)
        }
    }
}
