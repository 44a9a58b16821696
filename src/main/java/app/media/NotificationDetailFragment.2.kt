package app.media

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.notification.model.Notification
import player.MediaPlayerController
import app.resources.StringIds

class NotificationDetailFragment : Fragment() {

    private lateinit var mNotification: Notification
    private lateinit var mUrl: String
    private lateinit var mImageViewThumbnailLandscape: ImageView
    private lateinit var mImageViewThumbnailPortrait: ImageView
    private lateinit var mImageViewPlayButton: ImageView
    private lateinit var mProgressBar: View
    private lateinit var mRelativeLayoutPlay: View
    private lateinit var clMediaDetails: View
    private lateinit var tvMediaTitle: View
    private lateinit var tvDomain: View
    private lateinit var tvMediaUrl: TextView

    private fun mediaSourceUpdate(mediaPlayerController: MediaPlayerController) {
        // Reads mNotification, so this must not run before that lateinit field is set.
        mediaPlayerController.load(mNotification.media.toString())
    }

    // Shows the loaded thumbnail and switches to the media details view.
    private fun thumbnailBitmapUpdate(bitmap: Bitmap?) {
        // A null bitmap only shows a toast; the layout still switches below, so the landscape view
        // keeps whatever image it already had.
        if (bitmap != null) {
            mImageViewThumbnailLandscape.setImageBitmap(bitmap)
        } else Toast.makeText(
            context,
            getString(StringIds.thumbnail_unavailable),
            Toast.LENGTH_SHORT
        ).show()
        // These visibility changes run whether or not a bitmap arrived, so the play button and
        // details always appear once loading ends.
        mImageViewThumbnailPortrait.visibility = View.GONE
        mImageViewPlayButton.visibility = View.VISIBLE
        mImageViewThumbnailLandscape.visibility = View.VISIBLE
        mProgressBar.visibility = View.GONE
        mRelativeLayoutPlay.visibility = View.VISIBLE
        clMediaDetails.visibility = View.VISIBLE
        tvMediaTitle.visibility = View.GONE
        tvDomain.visibility = View.GONE
        tvMediaUrl.visibility = View.VISIBLE
        // The shown URL is mUrl, not the media or redirect value passed to the player.
        tvMediaUrl.text = mUrl
    }

    private fun redirectUrlAction(mediaPlayerController: MediaPlayerController) {
        // Loads redirectUrl instead of media into the same controller.
        mediaPlayerController.load(mNotification.redirectUrl.toString())
    }

    private fun hidePlayLayout() {
        mRelativeLayoutPlay.visibility = View.GONE
    }
}
