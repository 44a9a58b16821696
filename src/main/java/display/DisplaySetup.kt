package display

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge

/**
 * Lets an activity draw behind the system bars; the screens pad their content by the bar insets
 * themselves (e.g. the country picker's top padding).
 */
object DisplaySetup {
    @JvmStatic
    fun configure(activity: ComponentActivity) {
        activity.enableEdgeToEdge()
    }
}
