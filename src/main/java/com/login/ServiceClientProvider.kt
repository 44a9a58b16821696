package com.login

import org.greenrobot.eventbus.EventBus

/**
 * Gives the one event bus on which the repositories post their results and the screens
 * register their @Subscribe handlers.
 */
class ServiceClientProvider {
    companion object {
        @get:JvmName("client")
        val client: EventBus
            get() = EventBus.getDefault()

        fun getClient(): EventBus = EventBus.getDefault()
    }
}
