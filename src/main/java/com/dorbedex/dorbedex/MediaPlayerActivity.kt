/*
 * Plays one video full screen: onCreate clears the lock flags, reads the URL from the VIDEO_URL
 * extra, then hands it to a VideoView with standard media controls. Once prepared, the video loops
 * until the user leaves; on a playback error the screen stops, goes back and shows a toast.
 * Leaving through back resets the shared lock flags and marks the media screen closed on
 * BaseDashboardActivity.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.utilities.Constants
import com.utilities.LocaleManager
import com.utilities.Utils
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds

class MediaPlayerActivity : AppCompatActivity() {

    /**
     * Filled by readVideoUrl before setupVideoPlayer parses it.
     */
    private var videoUrl: String = ""

    companion object {
        /** Called from [setupVideoPlayer] via VideoView.setOnPreparedListener. */
        private fun onVideoPrepared(view: VideoView, player: MediaPlayer) {
            // Looping means playback never completes on its own; it ends only when the user leaves
            // or an error occurs.
            player.isLooping = true
            view.start()
        }

        /** Called from [setupVideoPlayer] via VideoView.setOnErrorListener. */
        private fun onVideoError(activity: MediaPlayerActivity, player: MediaPlayer, what: Int, extra: Int): Boolean {
            activity.findViewById<VideoView>(ResourceIds.video_view).stopPlayback()
            activity.onBackPressed()
            Toast.makeText(activity, activity.getString(StringIds.video_error), Toast.LENGTH_SHORT).show()
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor calls a completion listener.
            return true
        }

        private fun applyInsetsPadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                view.setPadding(
                    0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                    0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                )
                return insets
            }
    }

    private fun readVideoUrl() {
        if (intent.extras != null) {
            val extras = intent.extras
            // If extras exist but VIDEO_URL is absent, the !! throws a NullPointerException; with
            // no extras at all the field keeps its initial value.
            videoUrl = extras!!.getString("VIDEO_URL")!!
        }
    }
    private fun setupVideoPlayer() {
        val videoView = findViewById<VideoView>(ResourceIds.video_view)
        val uri: Uri = Uri.parse(videoUrl)
        videoView.setVideoURI(uri)
        val mediaController = MediaController(this)
        videoView.setMediaController(mediaController)
        videoView.requestFocus()
        videoView.setOnPreparedListener { player ->
            onVideoPrepared(videoView, player)
        }
        videoView.setOnErrorListener { player, what, extra ->
            onVideoError(this, player, what, extra)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.updateResources(newBase, LocaleManager.getLanguage(newBase)))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Resets the shared flags so other screens see the media screen as closed and unlocked.
        Constants.isLocked = false
        Constants.SHOW_PASS_LOCK = false
        BaseDashboardActivity.setMediaScreenOpen(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.isLocked = false
        Constants.SHOW_PASS_LOCK = false
        Utils.setWindowFlags(this)
        setContentView(LayoutIds.activity_media_player)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ResourceIds.main)) { view, insets ->
            applyInsetsPadding(view, insets)
        }
        // Order matters: the URL must be read before setupVideoPlayer parses it.
        readVideoUrl()
        setupVideoPlayer()
    }
}
