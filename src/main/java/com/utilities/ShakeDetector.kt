/*
 * Turns accelerometer readings into counted shakes. Strong readings count, a reading too soon
 * after the last count is skipped, and a long pause starts the count over.
 */
package com.utilities

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/** Counts shakes of the device from accelerometer events and reports each one with its count. */
class ShakeDetector : SensorEventListener {

    fun interface OnShakeListener {
        fun onShake(count: Int)
    }

    private var listener: OnShakeListener? = null
    private var shakeTimestamp = 0L
    private var shakeCount = 0

    fun setOnShakeListener(listener: OnShakeListener) {
        this.listener = listener
    }

    override fun onSensorChanged(event: SensorEvent) {
        val listener = listener ?: return
        // For example, 20, 15 and 10 m/s² give about 2.04, 1.53 and 1.02 g, a magnitude of 2.75.
        // That is just over 2.7, so the reading counts.
        val gX = event.values[0] / SensorManager.GRAVITY_EARTH
        val gY = event.values[1] / SensorManager.GRAVITY_EARTH
        val gZ = event.values[2] / SensorManager.GRAVITY_EARTH
        // Near 1 g the device is at rest; a shake goes well above it.
        if (sqrt(gX * gX + gY * gY + gZ * gZ) <= SHAKE_THRESHOLD_GRAVITY) return
        val now = System.currentTimeMillis()
        // Counts at 0, 400 and 1000 ms give 1, skipped and 2; a count at 4500 ms starts again at
        // 1. The first reading always resets the count because the timestamp starts at 0.
        if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) return
        if (shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) shakeCount = 0
        shakeTimestamp = now
        shakeCount++
        listener.onShake(shakeCount)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private companion object {
        const val SHAKE_THRESHOLD_GRAVITY = 2.7f
        const val SHAKE_SLOP_TIME_MS = 500
        const val SHAKE_COUNT_RESET_TIME_MS = 3000
    }
}
