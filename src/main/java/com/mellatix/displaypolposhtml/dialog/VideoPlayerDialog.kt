/*
 * onCreate builds a black full-screen frame holding the video view and a Close button, keeps the
 * player in videoView, and starts loading the file. Playback begins only once the media is
 * prepared. dismiss reads videoView to stop the player before the window closes, and skips that
 * step while the field is still null, before onCreate has run.
 */
package com.mellatix.displaypolposhtml.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.VideoView
import java.io.File

/** Full-screen player for one catalogue video. It loops until Close; dismissing stops playback. */
class VideoPlayerDialog(context: Context, private val file: File) : Dialog(context) {

    private var videoView: VideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val player = VideoView(context)
        videoView = player
        val close = Button(context).apply {
            text = "Close"
            setOnClickListener { dismiss() }
        }
        setContentView(FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            addView(player, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The listener is set before setVideoPath so the prepared callback cannot be missed;
        // looping on the MediaPlayer restarts the clip at its end.
        player.setOnPreparedListener { mp ->
            mp.isLooping = true
            player.start()
        }
        player.setVideoPath(file.absolutePath)
    }

    override fun dismiss() {
        // Stopping before super.dismiss releases the player, so sound does not go on after the
        // dialog is gone.
        videoView?.stopPlayback()
        super.dismiss()
    }
}
