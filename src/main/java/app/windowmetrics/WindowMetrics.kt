package app.windowmetrics

import android.graphics.Rect
import geometry.WindowBounds

/**
 * Metrics that describe a window.
 *
 * To get [WindowMetrics] use [WindowMetricsCalculator.computeCurrentWindowMetrics]
 *
 * @param [_bounds] The bounds of the window.
 * @param [density] The logical density of the window.
 */
class WindowMetrics(private val _bounds: WindowBounds, private val density: Float) {
    /**
     * Creates an instance of [WindowMetrics] from a [Rect].
     */
    constructor(bounds: Rect, density: Float) : this(WindowBounds(bounds), density)

    /** The bounds of the window in pixels. */
    val bounds: Rect
        get() = _bounds.toRect()

    /**
     * Two metrics are equal only when both bounds and density match; the class check also rejects
     * null and subclasses.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WindowMetrics

        if (_bounds != other._bounds) return false
        if (density != other.density) return false

        return true
    }

    /**
     * Uses the same two fields as equals, so equal metrics always give the same hash.
     */
    override fun hashCode(): Int {
        var result = _bounds.hashCode()
        result = 31 * result + density.hashCode()
        return result
    }

    override fun toString(): String {
        return "WindowMetrics(_bounds=$_bounds, density=$density)"
    }
}
