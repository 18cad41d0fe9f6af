/*
 * onCreate builds the text view, its scroll view and the button row in code, then calls refresh,
 * which joins the log file and the debug entries into one selectable monospace text and scrolls to
 * its end. clearLogs empties both sources and calls refresh again, so the text matches what is
 * stored after the action. tvLog and scroll are set in onCreate and read by refresh, so refresh
 * must not run before onCreate.
 */
package com.mellatix.displaypolposhtml.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.DebugLogManager

/**
 * Shows the app log file followed by the DebugLogManager entries, with Clear and Close.
 * Built in code; opened by three taps on the control panel's version label.
 */
class AppLogViewerDialog(context: Context) : Dialog(context) {

    private lateinit var tvLog: TextView
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("App Log")
        // Converts 12 dp to pixels for the current screen density; at density 3.0 this gives 36
        // px.
        val pad = (12 * context.resources.displayMetrics.density).toInt()

        tvLog = TextView(context).apply {
            typeface = Typeface.MONOSPACE
            textSize = 11f
            setTextIsSelectable(true)
            setPadding(pad, pad, pad, pad)
        }
        scroll = ScrollView(context).apply { addView(tvLog) }

        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(context).apply {
                text = "Clear"
                setOnClickListener { clearLogs() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply {
                text = "Close"
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 gives the scroll view all the height left over after the
            // button row.
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        refresh()
    }

    private fun refresh() {
        // A null logFile result, a missing file or any read failure all give an empty string, so
        // the placeholder is shown instead.
        val fileText = try {
            AppLogger.logFile()?.takeIf { it.exists() }?.readText().orEmpty()
        } catch (_: Exception) {
            ""
        }
        val entries = DebugLogManager.getEntries().joinToString("\n")
        tvLog.text = buildString {
            append(fileText.ifEmpty { "(log file empty)\n" })
            append("\n── Debug entries ──\n")
            append(entries.ifEmpty { "(none)" })
        }
        // Posted so the scroll runs after the new text has been laid out; scrolling at once would
        // use the old content height.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun clearLogs() {
        DebugLogManager.clear()
        try {
            // A failure to empty the file is ignored; the refresh that follows shows whatever text
            // remains in it.
            AppLogger.logFile()?.takeIf { it.exists() }?.writeText("")
        } catch (_: Exception) {
        }
        refresh()
    }
}
