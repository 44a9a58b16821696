package com.utilities

import android.content.BroadcastReceiver
import android.content.Context
import timber.log.Timber

/** Unregisters broadcast receivers safely: one that was never registered is only logged. */
class ReceiverManager(private val context: Context?) {

    fun init(): ReceiverManager = this

    fun unRegisterReceiver(receiver: BroadcastReceiver) {
        try {
            context?.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Timber.d(e, "Receiver was not registered")
        }
    }
}
