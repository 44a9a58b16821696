package com.login

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Gives the one event bus on which the repositories post their results and the screens
 * register their @Subscribe handlers.
 */
class ServiceClientProvider {
    companion object {
        /**
         * EventBus, registering as the Otto bus these screens were written for did: BaseActivity
         * registers every screen, and one with no @Subscribe method (EventBus would throw) is left
         * unregistered.
         */
        private val bus = object : EventBus() {
            override fun register(subscriber: Any) {
                val subscribes = generateSequence<Class<*>>(subscriber.javaClass) { it.superclass }
                    .takeWhile { !it.name.startsWith("java.") && !it.name.startsWith("android") }
                    .any { type -> type.declaredMethods.any { it.isAnnotationPresent(Subscribe::class.java) } }
                if (subscribes) super.register(subscriber)
            }
        }

        @get:JvmName("client")
        val client: EventBus
            get() = bus

        fun getClient(): EventBus = bus
    }
}
