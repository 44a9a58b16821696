package app.random

import java.util.Random

/**
 * Implements default Random by using system [ThreadLocal].
 */
class ThreadLocalPlatformRandom : PlatformRandom() {
    private val implStorage = RandomThreadLocal()

    /**
     * Each thread gets its own Random from the thread-local storage, so callers never share one
     * instance across threads.
     */
    override val impl: Random
        get() = implStorage.get()
}
