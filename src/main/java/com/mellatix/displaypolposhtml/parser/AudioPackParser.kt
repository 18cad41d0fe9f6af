package com.mellatix.displaypolposhtml.parser

import android.content.Context
import com.mellatix.displaypolposhtml.model.parser.AudioPackMessage
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.downloadInto
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the audiopack message: downloads every audio of Audios into filesDir/singleaudio,
 * where play_again finds them. Nothing is played here.
 */
object AudioPackParser {

    private const val TAG = "AudioPack"

    /** Downloads each audio of the pack; [onDone] gets the ack on the main thread only when at least one file landed. */
    fun handleAudioPack(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onDone: (String) -> Unit
    ) {
        try {
            val audios = Gson().fromJson(message, AudioPackMessage::class.java)?.audios.orEmpty()
            if (audios.isEmpty()) {
                AppLogger.w(TAG, "audiopack without Audios")
                return
            }
            CoroutineScope(Dispatchers.IO).launch {
                val folder = File(context.filesDir, SingleAudioParser.AUDIO_FOLDER)
                val downloaded = audios.count { downloadInto(folder, localFileName(it), it.downloadPath) != null }
                if (downloaded == 0) {
                    AppLogger.w(TAG, "audiopack: no audio downloaded")
                    return@launch
                }
                sendDoneOnMain("audiopack", downloaded, audios.size - downloaded, merchantName, posName, serialNumber, onDone)
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error handling audiopack: ${e.message}", e)
        }
    }
}
