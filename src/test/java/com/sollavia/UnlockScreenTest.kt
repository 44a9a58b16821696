/*
 * Checks the home screen's lock cycle and its help link at a fixed screen size, using the activity
 * helpers the test inherits. The first test expects the lock indicator shown and the countdown
 * hidden, slides the motion layout to its end, and then reads a countdown of 1 to 10. After more
 * idling it expects the countdown hidden and the lock indicator back. The second test taps "Need
 * Assistance?", opens the activity the home screen started, and expects its back button to finish
 * it.
 */
package com.sollavia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.dorbedex.dorbedex.R
import com.quarevex.AppScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 2.7: the access-control screen unlocks on a slide, counts down and locks again; "Need Assistance?" opens help. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UnlockScreenTest : AppScreens() {
    /** The slide to the end, with the frames Android draws while the motion runs (the motion advances as it draws). */
    private fun slide(motion: MotionLayout) {
        motion.transitionToEnd()
        // The bitmap takes the layout's measured size, so the layout must already be laid out;
        // createBitmap throws on a zero width or height.
        val frame = Canvas(Bitmap.createBitmap(motion.width, motion.height, Bitmap.Config.ARGB_8888))
        // Thirty draw-and-idle rounds let the transition reach its end before the caller asserts.
        repeat(30) {
            motion.draw(frame)
            idle(1)
        }
    }

    @Test
    fun slideUnlocksForTenSecondsThenLocksAgain() {
        val home = open(Intent(app, SollaviaHomeActivity::class.java))
        val countdown = home.findViewById<TextView>(R.id.countdownText)
        assertTrue(home.findViewById<View>(R.id.lockIndicator).isShown)
        assertFalse(countdown.isShown)

        slide(home.findViewById(R.id.motionLayout))
        assertTrue(countdown.isShown)
        // toInt throws on text that is not a number. The range allows for ticks that pass during
        // the slide, such as 10 falling to 9.
        assertTrue(countdown.text.toString(), countdown.text.toString().toInt() in 1..10)

        // This idle must outlast the countdown, or the lock indicator is not back yet.
        idle(100)
        assertFalse(countdown.isShown)
        assertTrue(home.findViewById<View>(R.id.lockIndicator).isShown)
    }

    @Test
    fun needAssistanceOpensHelpAndBackCloses() {
        val home = open(Intent(app, SollaviaHomeActivity::class.java))
        tapText(home, "Need Assistance?")
        // nextStartedActivity is the intent the tap started on the home activity, and open
        // launches it.
        val help = open(shadowOf(home).nextStartedActivity)
        assertEquals(SollaviaHelpActivity::class.java, help.javaClass)
        println("HELP: " + texts(help))
        tap(help, R.id.backButton)
        assertTrue(help.isFinishing)
    }
}
