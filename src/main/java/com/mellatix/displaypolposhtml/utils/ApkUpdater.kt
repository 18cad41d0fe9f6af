package com.mellatix.displaypolposhtml.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.mellatix.displaypolposhtml.parser.CatalogSchedulerParser
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads a firmware APK and starts the package installer on it.
 *
 * Local storage:
 *   filesDir/apk/{fileName}
 */
object ApkUpdater {

    private const val TAG = "ApkUpdater"
    private const val APK_FOLDER = "apk"
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    /**
     * Downloads [url] into filesDir/apk/[fileName] on Dispatchers.IO, then starts the installer
     * on the main thread. A failed download is logged and nothing is started.
     */
    fun downloadAndInstallApk(context: Context, url: String, fileName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val apk = downloadInto(File(context.filesDir, APK_FOLDER), fileName, url) ?: return@launch
            withContext(Dispatchers.Main) { startInstaller(context, apk) }
        }
    }

    private fun startInstaller(context: Context, apk: File) {
        try {
            // The FileProvider is declared in the manifest; its paths cover filesDir.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Started from the resumed activity when there is one, else as a new task.
            val activity = CurrentActivityHolder.current
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            AppLogger.d(TAG, "Installer started for ${apk.name}")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to start installer for ${apk.name}: ${e.message}", e)
        }
    }
}

private const val DOWNLOAD_TAG = "Download"

/**
 * Downloads [url] to [folder]/[fileName]; shared by ApkUpdater and the HTML and audio parsers.
 * @return the saved file, or null when the name resolves outside [folder], the server answers
 *         other than 200, or the transfer fails (a partly written file is removed)
 */
internal fun downloadInto(folder: File, fileName: String, url: String): File? {
    val target = File(folder, fileName)
    if (fileName.isEmpty() || url.isEmpty() || !CatalogSchedulerParser.isWithin(folder, target)) {
        AppLogger.w(DOWNLOAD_TAG, "Download refused: file name '$fileName', url '$url'")
        return null
    }
    return try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30_000   // 30 s to establish connection
        connection.readTimeout = 120_000     // 2 min per read, for large files
        // Any status other than 200 fails before the file is created.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            AppLogger.e(DOWNLOAD_TAG, "HTTP ${connection.responseCode} for $url")
            return null
        }
        target.parentFile?.mkdirs()
        // An existing file with the same name is overwritten.
        connection.inputStream.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        AppLogger.d(DOWNLOAD_TAG, "Saved ${target.absolutePath} (${target.length()} bytes)")
        target
    } catch (e: Exception) {
        AppLogger.e(DOWNLOAD_TAG, "Download failed for $url: ${e.message}", e)
        target.delete()
        null
    }
}
