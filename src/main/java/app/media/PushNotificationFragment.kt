package app.media

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import app.player.MediaPlayerController
import app.resources.StringIds
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.notification.model.UpdateNotificationDataResponse
import com.utilities.Constants
import com.utilities.Utils
import com.utilities.UtilsNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class PushNotificationFragment : Fragment() {

    private suspend fun loadThumbnail(url: String) {
        withContext(Dispatchers.IO) {
            try {
                // A null frame is reported as an error below rather than leaving the old thumbnail
                // in place.
                val thumbnailBitmap: Bitmap? = extractVideoFrame(url)

                withContext(Dispatchers.Main) {
                    // The fragment can be detached while the frame is extracted off the main
                    // thread; touching views or requireContext() then would throw.
                    if (!isAdded) return@withContext

                    if (thumbnailBitmap != null) {
                        // mUrl is only updated when a frame was extracted, so a failed URL never
                        // replaces the last shown one.
                        mUrl = url
                        mImageViewThumbnailLandscape.setImageBitmap(thumbnailBitmap)
                        // Landscape and portrait thumbnails are exclusive: showing one hides the
                        // other.
                        mImageViewThumbnailPortrait.visibility = View.GONE
                        mImageViewPlayButton.visibility = View.VISIBLE
                        mImageViewThumbnailLandscape.visibility = View.VISIBLE
                        clMediaDetails.visibility = View.VISIBLE
                        tvMediaUrl.text = mUrl
                        tvMediaUrl.isVisible = true
                    } else {
                        Toast.makeText(requireContext(), getString(StringIds.errorMessage), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
                // Toasts must be shown on the main thread, so the error path switches back from
                // IO.
                withContext(Dispatchers.Main) {
                    if (isAdded) Toast.makeText(requireContext(), getString(StringIds.errorMessage), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private suspend fun playVideo(player: MediaPlayerController, url: String) {
        try {
            player.play(url)
        } catch (e: Exception) {
            Timber.e(e)
            withContext(Dispatchers.Main) {
                if (isAdded) Toast.makeText(requireContext(), getString(StringIds.errorMessage), Toast.LENGTH_SHORT).show()
            }
        }
    }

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

    private suspend fun dashboardLaunch(updateNotificationDataResponse: UpdateNotificationDataResponse): Boolean {
        Utils.showMessage(updateNotificationDataResponse.message, requireActivity(), false)

        // Launch the dashboard after a one-second delay
        return Handler(Looper.getMainLooper()).postDelayed({
            try {
                // Launch dashboard using UtilsNew
                UtilsNew.launchDashboard(requireActivity())
                
                // Clear backstack after launching
                (requireActivity() as? DashboardNativeActivity)?.let {
                    it.clearBackStack()
                }
            } catch (e: Exception) {
                Timber.e("Error during delayed Dashboard launch: $e")
            }
        }, 1000L)
    }
}
