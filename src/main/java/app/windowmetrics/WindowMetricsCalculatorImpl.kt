/*
 * Serves as the default window metrics calculator by handing both queries to the shared
 * WindowExtensionsLoader, together with a DensityCompatHelper that defaults to its shared instance
 * unless one is passed in. Any of the declared reflection exceptions thrown by the loader reach
 * the caller unchanged.
 */
package app.windowmetrics

import android.app.Activity
import android.content.Context
import androidx.core.view.C0_2
import java.lang.reflect.InvocationTargetException
import windowcompat.DensityCompatHelper
import windowcompat.WindowExtensionsLoader

/**
 * Default implementation of [WindowMetricsCalculator].
 */
internal class WindowMetricsCalculatorImpl(
    private val densityCompatHelper: DensityCompatHelper = DensityCompatHelper.getInstance()
) : WindowMetricsCalculator {
    private val windowFeatures: ArrayList<Int> =
        arrayListOf(
            C0_2.m_2.g(),
            C0_2.m_2.f(),
            C0_2.m_2.a(),
            C0_2.m_2.c(),
            C0_2.m_2.i(),
            C0_2.m_2.e(),
            C0_2.m_2.j(),
            C0_2.m_2.b()
        )

    @Throws(
        ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class,
        NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class
    )
    /**
     * Current metrics are computed from any Context through the loader.
     */
    override fun computeCurrentWindowMetrics(context: Context): WindowMetrics =
        WindowExtensionsLoader.getInstance().loadCurrentWindowMetrics(context, densityCompatHelper)

    @Throws(
        ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class,
        NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class
    )
    /**
     * Maximum metrics require an Activity and use the same density helper.
     */
    override fun computeMaximumWindowMetrics(activity: Activity): WindowMetrics =
        WindowExtensionsLoader.getInstance().loadMaximumWindowMetrics(activity, densityCompatHelper)
}
