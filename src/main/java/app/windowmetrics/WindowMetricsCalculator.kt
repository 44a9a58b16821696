package app.windowmetrics

import android.app.Activity
import android.content.Context
import java.lang.reflect.InvocationTargetException

/**
 * Provides [WindowMetrics] for a [Context] or an [Activity].
 */
interface WindowMetricsCalculator {

    /**
     * Computes [WindowMetrics] for the given [Context].
     *
     * @param [context] The [Context] to fetch the [WindowMetrics] for.
     *
     * @return [WindowMetrics] for the [Context]
     */
    @Throws(
        ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class,
        NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class
    )
    fun computeCurrentWindowMetrics(context: Context): WindowMetrics

    /**
     * Computes [WindowMetrics] for the given [Activity].
     *
     * @param [activity] The [Activity] to fetch the [WindowMetrics] for.
     *
     * @return [WindowMetrics] for the [Activity]
     */
    @Throws(
        ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class,
        NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class
    )
    fun computeMaximumWindowMetrics(activity: Activity): WindowMetrics

    /**
     * Holds the default [WindowMetricsCalculator] and the factory applied to it.
     */
    companion object {
        /**
         * Returns the [WindowMetricsCalculator] that the factory produces from the default
         * implementation.
         */
        fun getOrCreate(): WindowMetricsCalculator = factory(defaultCalculator)

        /**
         * Starts as the identity, so getOrCreate hands back the default calculator unchanged;
         * nothing shown reassigns it.
         */
        private var factory: (WindowMetricsCalculator) -> WindowMetricsCalculator = { it }

        /**
         * Built once with the companion and shared by every getOrCreate call.
         */
        private val defaultCalculator = WindowMetricsCalculatorImpl()
    }
}
