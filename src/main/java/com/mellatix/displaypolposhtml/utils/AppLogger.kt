/*
 * Mirrors every log call to Logcat. After init, each call is also appended to a file as "timestamp
 * level/tag: message". The connection and traffic helpers are debug lines with a fixed prefix.
 */
package com.mellatix.displaypolposhtml.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes each line to Logcat and, once init ran, timestamped to filesDir/logs/app.log.
 */
object AppLogger {

    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe, so write formats the timestamp only inside the lock.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Written by init and read by whichever thread logs.
     */
    @Volatile
    private var file: File? = null

    /** Sets up the log file; before this only Logcat gets the lines. */
    fun init(context: Context) {
        val dir = File(context.filesDir, "logs")
        runCatching { dir.mkdirs() }
        file = File(dir, "app.log")
    }

    /** The log file once init ran. */
    fun logFile(): File? = file

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        write("D", tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        write("W", tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (tr != null) Log.e(tag, msg, tr) else Log.e(tag, msg)
        // The stack trace is turned into text and goes on the lines after the message in the file.
        val trace = tr?.let { t -> StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString() }
        write("E", tag, if (trace != null) "$msg\n$trace" else msg)
    }

    fun connected(tag: String, endpoint: String) = d(tag, "CONNECTED $endpoint")

    fun disconnected(tag: String, detail: String) = d(tag, "DISCONNECTED $detail")

    fun send(tag: String, action: String, payload: String) = d(tag, "→ [$action] $payload")

    fun recv(tag: String, action: String, payload: String) = d(tag, "← [$action] $payload")

    fun reconnecting(tag: String, attempt: Int, delayMs: Long) =
        d(tag, "reconnecting attempt=$attempt in ${delayMs}ms")

    // File errors are swallowed: logging must never break the caller.
    private fun write(level: String, tag: String, msg: String) {
        // Before init the file write is skipped. The lock keeps appends from several threads from
        // interleaving, and mkdirs recreates the folder if it was removed.
        val target = file ?: return
        synchronized(lock) {
            try {
                target.parentFile?.mkdirs()
                target.appendText("${timeFormat.format(Date())} $level/$tag: $msg\n")
            } catch (_: Exception) {
            }
        }
    }
}
