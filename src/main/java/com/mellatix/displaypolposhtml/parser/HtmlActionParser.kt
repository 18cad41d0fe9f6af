package com.mellatix.displaypolposhtml.parser

import android.content.Context
import com.mellatix.displaypolposhtml.model.parser.HtmlDocMessage
import com.mellatix.displaypolposhtml.model.parser.HtmlDocZip
import com.mellatix.displaypolposhtml.model.parser.HtmlDocZipMessage
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.downloadInto
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handles the htmldoc, htmldocsingle and htmldoczip messages.
 *
 * Downloads run on Dispatchers.IO. The kiosk shows the folder named by pref_zip_name when it is
 * set, else the file named by pref_html_name.
 *
 * Local storage:
 *   filesDir/html/{fileName}           (htmldoc, htmldocsingle)
 *   filesDir/htmlzip/{folderName}/...  (htmldoczip, each zip unpacked into a folder of its own)
 */
object HtmlActionParser {

    private const val TAG = "HtmlAction"
    private const val HTML_FOLDER = "html"
    private const val ZIP_FOLDER = "htmlzip"

    /** Downloads each HTML file of HtmlDocs; [onDone] gets the ack on the main thread only when at least one file landed. */
    fun handleHtmlDocument(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onDone: (String) -> Unit
    ) {
        try {
            val docs = Gson().fromJson(message, HtmlDocMessage::class.java)?.htmlDocs.orEmpty()
            if (docs.isEmpty()) {
                AppLogger.w(TAG, "htmldoc without HtmlDocs")
                return
            }
            CoroutineScope(Dispatchers.IO).launch {
                saveHtmlFiles(context, "htmldoc", docs, merchantName, posName, serialNumber, onDone)
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error handling htmldoc: ${e.message}", e)
        }
    }

    /** Downloads the one HTML file the message names; [onDone] gets the ack on the main thread only when it landed. */
    fun handleHtmlDocSingle(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onDone: (String) -> Unit
    ) {
        try {
            // The message carries the item's fields (DownloadPath, OrgFileName) at its top level.
            val doc = Gson().fromJson(message, HtmlDocZip::class.java) ?: return
            CoroutineScope(Dispatchers.IO).launch {
                saveHtmlFiles(context, "htmldocsingle", listOf(doc), merchantName, posName, serialNumber, onDone)
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error handling htmldocsingle: ${e.message}", e)
        }
    }

    /** Downloads and unpacks each zip of HtmlDocZips; [onDone] gets the ack on the main thread only when at least one zip was unpacked. */
    fun handleHtmlDocZip(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onDone: (String) -> Unit
    ) {
        try {
            val zips = Gson().fromJson(message, HtmlDocZipMessage::class.java)?.htmlDocZips.orEmpty()
            if (zips.isEmpty()) {
                AppLogger.w(TAG, "htmldoczip without HtmlDocZips")
                return
            }
            CoroutineScope(Dispatchers.IO).launch {
                unpackZips(context, zips, merchantName, posName, serialNumber, onDone)
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error handling htmldoczip: ${e.message}", e)
        }
    }

    // ─── Private helpers ─────────────────────────────────────────────────────

    private suspend fun saveHtmlFiles(
        context: Context,
        action: String,
        docs: List<HtmlDocZip>,
        merchantName: String,
        posName: String,
        serialNumber: String,
        onDone: (String) -> Unit
    ) {
        val folder = File(context.filesDir, HTML_FOLDER)
        val saved = mutableListOf<String>()
        for (doc in docs) {
            val fileName = localFileName(doc)
            if (downloadInto(folder, fileName, doc.downloadPath) != null) saved += fileName
        }
        if (saved.isEmpty()) {
            AppLogger.w(TAG, "$action: no document downloaded")
            return
        }
        // The last file saved becomes the page. pref_zip_name is cleared, as a zip folder would
        // otherwise be shown instead.
        PrefManager.saveString(context, "pref_html_name", saved.last())
        PrefManager.saveString(context, "pref_zip_name", "")
        sendDoneOnMain(action, saved.size, docs.size - saved.size, merchantName, posName, serialNumber, onDone)
    }

    private suspend fun unpackZips(
        context: Context,
        zips: List<HtmlDocZip>,
        merchantName: String,
        posName: String,
        serialNumber: String,
        onDone: (String) -> Unit
    ) {
        val root = File(context.filesDir, ZIP_FOLDER)
        var lastFolder = ""
        var unpacked = 0
        for (zip in zips) {
            val zipFileName = localFileName(zip)
            // Folder: Name if available, fallback to the zip's file name without ".zip"
            val folderName = zip.name.ifEmpty { zipFileName.removeSuffix(".zip") }
            val folder = File(root, folderName)
            if (!CatalogSchedulerParser.isWithin(root, folder)) {
                AppLogger.w(TAG, "Zip folder name does not resolve inside $ZIP_FOLDER: '$folderName'")
                continue
            }
            // The zip itself is kept in the cache only until it is unpacked.
            val download = downloadInto(File(context.cacheDir, ZIP_FOLDER), zipFileName, zip.downloadPath)
                ?: continue
            val ok = unpack(download, folder)
            download.delete()
            if (ok) {
                lastFolder = folderName
                unpacked++
            }
        }
        if (unpacked == 0) {
            AppLogger.w(TAG, "htmldoczip: no zip unpacked")
            return
        }
        PrefManager.saveString(context, "pref_zip_name", lastFolder)
        sendDoneOnMain("htmldoczip", unpacked, zips.size - unpacked, merchantName, posName, serialNumber, onDone)
    }

    /**
     * Replaces [folder] with the content of [zip]. An entry that resolves outside [folder], such
     * as "../x", fails the whole zip: nothing of it is written outside and the folder is removed.
     */
    private fun unpack(zip: File, folder: File): Boolean {
        folder.deleteRecursively()
        val ok = try {
            folder.mkdirs()
            ZipInputStream(zip.inputStream()).use { input ->
                var entry = input.nextEntry
                while (entry != null) {
                    val target = File(folder, entry.name)
                    if (!CatalogSchedulerParser.isWithin(folder, target)) {
                        AppLogger.w(TAG, "Zip entry outside its folder refused: ${entry.name}")
                        return@use false
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { output -> input.copyTo(output) }
                    }
                    entry = input.nextEntry
                }
                true
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error unpacking ${zip.name}: ${e.message}", e)
            false
        }
        if (!ok) folder.deleteRecursively()
        else AppLogger.d(TAG, "Unpacked ${zip.name} into ${folder.absolutePath}")
        return ok
    }
}

/** The local name of a downloaded item: OrgFileName, else the last segment of DownloadPath. */
internal fun localFileName(item: HtmlDocZip): String =
    item.orgFileName.ifEmpty { item.downloadPath.substringAfterLast('/') }

/**
 * Hands [onDone] an ack in CatalogSchedulerParser's shape on the main thread, e.g.
 * {"action":"htmldoc","status":"partial_success","message":"Downloaded: 1, Failed: 1",...}.
 */
internal suspend fun sendDoneOnMain(
    action: String,
    downloaded: Int,
    failed: Int,
    merchantName: String,
    posName: String,
    serialNumber: String,
    onDone: (String) -> Unit
) {
    withContext(Dispatchers.Main) {
        val ack = JSONObject().apply {
            put("action", action)
            put("status", if (failed == 0) "success" else "partial_success")
            put("message", "Downloaded: $downloaded, Failed: $failed")
            put("merchant_name", merchantName)
            put("pos_name", posName)
            put("serial_number", serialNumber)
        }
        onDone(ack.toString())
    }
}
