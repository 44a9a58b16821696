/*
 * Drives a card holder's countdown display: each tick writes the remaining whole seconds and a
 * percentage of the total into the timer layout and tints the progress bar, and on finish it
 * zeroes the display and asks the adapter to toggle barcode enlargement for the same holder.
 */
package app.dashboard.ui

import android.content.res.ColorStateList
import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import app.resources.ColorIds

/**
 * Countdown timer bound to a CardViewHolder.
 * Updates progress, countdown text and progress tint on tick, toggles barcode on finish.
 */
internal class CardCountdownTimer(
    private val totalMillis: Long,
    interval: Long,
    private val holder: CardDashboardAdapter.CardViewHolder,
    private val adapter: CardDashboardAdapter
) : CountDownTimer(totalMillis, interval) {

    override fun onTick(millisUntilFinished: Long) {
        val seconds = (millisUntilFinished / 1000).toInt()
        // Multiplying before dividing keeps integer precision, e.g. 7500 ms left of 30000 gives
        // 25.
        val progress = (millisUntilFinished * 100 / totalMillis).toInt()

        val layoutBind = holder.getBinding().timerLayout

        layoutBind.progressBar.progress = progress
        layoutBind.tvTimer.text = seconds.toString().padStart(2, '0')

        // Seconds are truncated, so 5999 ms reads as 5 and already gets the warning tint.
        val colorId = if (seconds <= 5) ColorIds.timerWarning else ColorIds.timerNormal
        layoutBind.progressBar.progressTintList = ColorStateList.valueOf(
            ContextCompat.getColor(layoutBind.progressBar.context, colorId)
        )
    }

    override fun onFinish() {
        val layoutBind = holder.getBinding().timerLayout
        layoutBind.progressBar.progress = 0
        layoutBind.tvTimer.text = "00"

        adapter.toggleBarcodeEnlarged(holder, holder.getBinding().clCardBody)
    }
}
