package com.utilities.nointernetconnection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.resources.StringIds

/** Tells what kind of network the device is on, in the words the no-internet screen shows. */
object NetworkUtil {

    fun getConnectivityStatusString(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return when {
            capabilities == null -> context.getString(StringIds.noInternetStatus)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> context.getString(StringIds.wifiEnabledStatus)
            else -> context.getString(StringIds.mobileDataEnabledStatus)
        }
    }
}
