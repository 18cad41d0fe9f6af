package com.mellatix.displaypolposhtml.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the most recent entries ("HH:mm:ss [source] text") for the log viewer.
 */
object DebugLogManager {

    private const val MAX_ENTRIES = 500

    private val entries = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    @Synchronized
    fun addEntry(source: String, text: String) {
        entries.addLast("${timeFormat.format(Date())} [$source] $text")
        while (entries.size > MAX_ENTRIES) entries.removeFirst()
    }

    /** A copy of the entries, oldest first. */
    @Synchronized
    fun getEntries(): List<String> = entries.toList()

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
