package com.mellatix.displaypolposhtml.parser

import android.content.Context
import android.media.MediaPlayer
import com.mellatix.displaypolposhtml.model.parser.HtmlDocZip
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.downloadInto
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles the audio message: downloads one audio file and plays it once.
 *
 * Local storage (shared with audiopack; play_again plays from here):
 *   filesDir/singleaudio/{fileName}
 */
object SingleAudioParser {

    private const val TAG = "SingleAudio"

    /** Root folder name under filesDir for downloaded audio */
    internal const val AUDIO_FOLDER = "singleaudio"

    /** Downloads and plays the audio; [onDone] gets the ack on the main thread only when the file landed. */
    fun handleSingleAudio(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onDone: (String) -> Unit
    ) {
        try {
            // The message carries the item's fields (DownloadPath, OrgFileName) at its top level.
            val audio = Gson().fromJson(message, HtmlDocZip::class.java) ?: return
            CoroutineScope(Dispatchers.IO).launch {
                val file = downloadInto(File(context.filesDir, AUDIO_FOLDER), localFileName(audio), audio.downloadPath)
                    ?: return@launch
                withContext(Dispatchers.Main) { play(file) }
                sendDoneOnMain("audio", 1, 0, merchantName, posName, serialNumber, onDone)
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error handling audio: ${e.message}", e)
        }
    }

    /** Plays [file] once; the player is released on completion or error. Failures are logged. */
    internal fun play(file: File) {
        val player = MediaPlayer()
        try {
            player.setDataSource(file.absolutePath)
            player.setOnCompletionListener { it.release() }
            player.setOnErrorListener { mp, what, extra ->
                AppLogger.e(TAG, "Playback error $what/$extra for ${file.name}")
                mp.release()
                true
            }
            player.prepare()
            player.start()
            AppLogger.d(TAG, "Playing ${file.name}")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Cannot play ${file.name}: ${e.message}", e)
            player.release()
        }
    }
}
