package app.media

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.utilities.Utils
import app.resources.StringIds
import timber.log.Timber

/**
 * Shows the extracted frame (or a toast when there is none) and reveals the
 * media details with the current URL.
 */
private class UiUpdateTask(
    private val bitmap: Bitmap?,
    private val fragment: NotificationDetailFragment
) {
    suspend fun run() {
        if (bitmap != null) {
            fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
        } else {
            Toast.makeText(fragment.context, fragment.getString(StringIds.thumbnailLoadFailed), Toast.LENGTH_SHORT).show()
        }
        // The portrait thumbnail is hidden whether or not a frame was found, so only the landscape
        // view and play button remain.
        fragment.mImageViewThumbnailPortrait.visibility = View.GONE
        fragment.mImageViewPlayButton.visibility = View.VISIBLE
        fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
        fragment.mProgressBar.visibility = View.GONE
        fragment.mRelativeLayoutPlay.visibility = View.VISIBLE
        fragment.clMediaDetails.visibility = View.VISIBLE
        fragment.tvMediaTitle.visibility = View.GONE
        fragment.tvDomain.visibility = View.GONE
        // The URL line replaces the title and domain, which stay hidden.
        fragment.tvMediaUrl.visibility = View.VISIBLE
        fragment.tvMediaUrl.text = fragment.mUrl
    }
}

/** Extracts a single frame from the media at [url]; null when that fails. */
private class FrameExtractTask(private val url: String) {
    suspend fun run(): Bitmap? = try {
        val retriever = MediaMetadataRetriever()
        // An empty header map is passed, so the URL is fetched with no extra request headers.
        retriever.setDataSource(url, HashMap<String, String>())
        // frameAtTime with no time argument picks a frame the platform chooses; it may return
        // null, which run also returns.
        retriever.frameAtTime
    } catch (e: Exception) {
        null
    }
}

private class ThumbnailLoadTask(
    private val fragment: NotificationDetailFragment,
    private val looper: Looper
) {
    suspend fun run() {
        var bitmap: Bitmap? = null
        try {
            // redirectUrl is tried first, and media only when redirectUrl counts as null to
            // Utils.isNull; with neither, the play layout is hidden and no decode runs.
            if (!Utils.isNull(fragment.mNotification.redirectUrl)) {
                bitmap = fragment.mNotification.redirectUrl?.let { fragment.decodeBitmapAsync(it).await() }
            } else if (!Utils.isNull(fragment.mNotification.media)) {
                bitmap = fragment.mNotification.media?.let { fragment.decodeBitmapAsync(it).await() }
            } else {
                fragment.mRelativeLayoutPlay.visibility = View.GONE
            }
        } catch (t: Throwable) {
            Timber.d(t)
        }

        // The UI update is posted in every case, also when there was nothing to load.
        Handler(looper).post {
            if (bitmap != null) {
                fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
                fragment.mImageViewThumbnailPortrait.visibility = View.GONE
                fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
                fragment.mImageViewPlayButton.visibility = View.VISIBLE
                fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
                fragment.mProgressBar.visibility = View.GONE
            } else {
                // With no bitmap, the web view load is sent to the UI thread again through the
                // activity; it is skipped when the fragment has no activity.
                fragment.activity?.runOnUiThread {
                    if (!Utils.isNull(fragment.mNotification.redirectUrl)) {
                        fragment.mNotification.redirectUrl?.let { fragment.loadWebViewUrlFor(it) }
                    } else if (!Utils.isNull(fragment.mNotification.media)) {
                        fragment.mNotification.media?.let { fragment.loadWebViewUrlFor(it) }
                    } else {
                        fragment.mRelativeLayoutPlay.visibility = View.GONE
                    }
                }
            }
            fragment.mRelativeChildLayoutPlay.visibility = View.GONE
            fragment.mProgressBar.visibility = View.GONE
            // redirectUrl takes precedence over media here, in the same order used for decoding
            // above, so the URL shown matches the source tried.
            when {
                !Utils.isNull(fragment.mNotification.redirectUrl) -> {
                    fragment.setUrl(fragment.mNotification.redirectUrl.toString())
                }
                !Utils.isNull(fragment.mNotification.media) -> {
                    fragment.setUrl(fragment.mNotification.media.toString())
                }
                else -> {
                    fragment.mRelativeLayoutPlay.visibility = View.GONE
                }
            }
        }
    }
}

private class PlayLayoutTask(
    private val fragment: NotificationDetailFragment,
    private val looper: Looper
) {
    suspend fun run() {
        var bitmap: Bitmap? = null
        try {
            // The play layout is shown before decoding starts, and hidden again only when neither
            // URL is set.
            fragment.mRelativeLayoutPlay.visibility = View.VISIBLE
            if (!Utils.isNull(fragment.mNotification.redirectUrl)) {
                bitmap = fragment.mNotification.redirectUrl?.let { fragment.decodeBitmapAsync(it).await() }
            } else if (!Utils.isNull(fragment.mNotification.media)) {
                bitmap = fragment.mNotification.media?.let { fragment.decodeBitmapAsync(it).await() }
            } else {
                fragment.mRelativeLayoutPlay.visibility = View.GONE
            }
        } catch (t: Throwable) {
            // The web view fallback runs only if logging the first failure itself throws; a plain
            // decode failure is only logged.
            try {
                Timber.d(t)
            } catch (inner: Throwable) {
                fragment.activity?.runOnUiThread {
                    fragment.mRelativeLayoutPlay.visibility = View.VISIBLE
                    if (!Utils.isNull(fragment.mNotification.redirectUrl)) {
                        fragment.mNotification.redirectUrl?.let { fragment.loadWebViewUrlFor(it) }
                    } else if (!Utils.isNull(fragment.mNotification.media)) {
                        fragment.mNotification.media?.let { fragment.loadWebViewUrlFor(it) }
                    } else {
                        fragment.mRelativeLayoutPlay.visibility = View.GONE
                    }
                }
                Timber.d(inner)
            }
        }

        // The UI update is posted in every case, also when there was nothing to load.
        Handler(looper).post {
            if (bitmap != null) {
                fragment.mImageViewThumbnailLandscape.setImageBitmap(bitmap)
            }
            // Unlike ThumbnailLoadTask, the landscape view and play button are shown even without
            // a bitmap.
            fragment.mImageViewThumbnailLandscape.visibility = View.VISIBLE
            fragment.mImageViewThumbnailPortrait.visibility = View.GONE
            fragment.mImageViewPlayButton.visibility = View.VISIBLE
            fragment.mRelativeChildLayoutPlay.visibility = View.GONE
            fragment.mProgressBar.visibility = View.GONE
            when {
                !Utils.isNull(fragment.mNotification.redirectUrl) -> {
                    fragment.setUrl(fragment.mNotification.redirectUrl.toString())
                }
                !Utils.isNull(fragment.mNotification.media) -> {
                    fragment.setUrl(fragment.mNotification.media.toString())
                }
            }
        }
    }
}
