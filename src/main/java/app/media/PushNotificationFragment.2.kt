package app.media

import androidx.fragment.app.Fragment
import com.utilities.Constants

/**
 * The part of PushNotificationFragment that is not joined to the class in PushNotificationFragment.kt:
 * unlock calls a six-argument logNotificationEvent that exists in no part (the class's own
 * logNotificationAction takes seven). Kept out of the build (build-excludes.txt).
 */
class PushNotificationFragment : Fragment() {

    private fun unlock(
        versionCodeName: String,
        guId: String,
        groupId: String,
        vehicleId: String,
        unId: String,
        userId: String
    ) {
        logNotificationEvent(versionCodeName, guId, groupId, vehicleId, unId, userId)
        // Both lock flags are cleared after the event is logged, so the log call runs while still
        // locked.
        Constants.isLocked = false
        Constants.SHOW_PASS_LOCK = false
    }
}
