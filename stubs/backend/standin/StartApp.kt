/*
 * The start command (test scope; not a test: its name matches none of surefire's default patterns):
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It plays the device: starts the backend stand-in, lets Robolectric create the Application named in the manifest,
 * launches the manifest's launcher activity and then each activity the app starts, as Android would, while time
 * passes. For each screen it prints the activity and the texts shown, and saves a screenshot under
 * target/start/. It sets nothing the app checks.
 */
package standin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SplashScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        Backend.start()
        // Frames come with the clock, one each 15 ms, as a display's do; else, drawn natively, the kept splash
        // redraws without end.
        ShadowChoreographer.setPaused(true)
        val screens = Device().run(seconds = 20)
        check(screens.isNotEmpty()) { "no screen was shown" }
    }

    /**
     * Starts the launcher activity and follows the activities the app starts. The first start offers an app PIN
     * (SplashScreen.showSetPinDialog): unless [setsPin], the screen with the offer is reported and the user goes on
     * without one (Continue).
     */
    class Device(private val setsPin: Boolean = false) {
        private val app = RuntimeEnvironment.getApplication()
        private var current: ActivityController<out Activity>? = null
        /** The activities below the current one, paused and stopped as Android leaves them. */
        private val below = mutableListOf<ActivityController<out Activity>>()

        private val shown = mutableListOf<Activity>()

        /**
         * Starts the launcher activity (on the first call), then follows the activities the app starts until no new
         * one comes for 3 s or the time is up, and reports the screen it stops on. Returns the activities shown so far.
         */
        fun run(seconds: Int): List<Activity> {
            var next: Intent? = if (current != null) null else
                app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("the manifest names no launcher activity")
            var quiet = 0
            repeat(seconds * 10) {
                if (next != null) {
                    current?.let { if (it.get().isFinishing) it.pause().stop().destroy() else below += it.pause().stop() }
                    current = launch(next)
                    shown += current!!.get()
                    println("START: ${current!!.get().javaClass.name} (${next.component?.className})")
                    next = null
                    quiet = 0
                }
                passTime()
                if (!setsPin) declinePinOffer()
                next = shadowOf(current!!.get()).nextStartedActivity
                if (next == null && ++quiet >= 30) return shown.toList().also { report(current!!.get(), shown.size) }
            }
            report(current!!.get(), shown.size)
            return shown.toList()
        }

        /** Taps the view with this id, in the dialog that is showing or else on the screen. */
        fun tap(id: Int) {
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id)
            (dialog ?: current!!.get().findViewById<View>(id) ?: error("no view ${app.resources.getResourceEntryName(id)} is shown"))
                .performClick()
        }

        private fun declinePinOffer() {
            if (current?.get() !is SplashScreen) return
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return
            if (app.getString(R.string.set_pin_message) in texts(dialog.window!!.decorView)) {
                passTime()
                report(current!!.get(), shown.size)
                dialog.findViewById<View>(R.id.negativeButton)!!.performClick()
                passTime()
            }
        }

        /** Closes the screen that is showing, as leaving the app does. */
        fun close() {
            current?.let { runCatching { it.pause().stop().destroy() } }
            current = null
            below.forEach { runCatching { it.destroy() } }
            below.clear()
        }

        private fun launch(intent: Intent): ActivityController<out Activity> {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className, true, app.classLoader) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup()
        }

        /** 100 ms of main-thread time, and 100 ms for the app's background threads and the network. */
        private fun passTime() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        private fun report(activity: Activity, index: Int) {
            println("SCREEN: ${activity.javaClass.name}")
            val root = activity.window.decorView
            texts(root).forEach { println("  text: $it") }
            ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
            screenshot(root, File("target/start/screen-$index-${activity.javaClass.simpleName}.png"))
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
                texts(dialog).forEach { println("  dialog: $it") }
                screenshot(dialog, File("target/start/screen-$index-dialog.png"))
            }
        }

        private fun screenshot(view: View, file: File) {
            if (view.width <= 0 || view.height <= 0) return
            file.parentFile.mkdirs()
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screenshot: ${file.path}")
        }

        companion object {
            /** The texts of the visible TextViews (buttons too), in layout order. */
            fun texts(view: View): List<String> = when {
                !view.isShown -> emptyList()
                view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
                view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
                else -> emptyList()
            }
        }
    }
}
