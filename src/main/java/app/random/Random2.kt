package app.random

import java.io.Serializable
import platform.PlatformRandomFactory

/**
 * Random number source built on the [nextBits] method.
 * The [Default] companion delegates to the platform generator.
 */
public abstract class Random2 {

    /**
     * Returns an Int holding bitCount random bits; the range of bitCount accepted is left to each
     * implementation.
     */
    public abstract fun nextBits(bitCount: Int): Int

    public companion object Default : Random2(), Serializable {
        /**
         * Created once, when the companion is first used; every call on Default forwards here.
         */
        private val defaultRandom: Random2 =
            PlatformRandomFactory.instance.create()

        override fun nextBits(bitCount: Int): Int {
            return defaultRandom.nextBits(bitCount)
        }
    }
}
