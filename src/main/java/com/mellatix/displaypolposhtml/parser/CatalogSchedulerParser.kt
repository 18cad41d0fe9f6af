package com.mellatix.displaypolposhtml.parser

import android.content.Context
import com.mellatix.displaypolposhtml.database.entity.ContentEntity
import com.mellatix.displaypolposhtml.database.entity.SchedulerEntity
import com.mellatix.displaypolposhtml.database.repository.ContentRepository
import com.mellatix.displaypolposhtml.database.repository.SchedulerRepository
import com.mellatix.displaypolposhtml.model.parser.CatalogSchedulerMessage
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handles catalog scheduler messages.
 *
 * On receiving a new catalog scheduler command the handler:
 *  1. Clears the scheduler and content tables.
 *  2. Wipes the entire "catalogscheduler" directory under filesDir.
 *  3. Iterates every catalog -> structure -> image_data in schedule_catalog_info:
 *       - Creates folder:  filesDir/catalogscheduler/{catalogName}[fallback: catalogStructureName]
 *       - Collects a scheduler row per structure.
 *       - Downloads each media file into the structure folder via HTTP.
 *       - Collects a content row for each media item (file_name / file_path
 *         from the message; local_path = absolute path of the downloaded file).
 *  4. Sends ACK on Dispatchers.Main after all downloads complete.
 *
 * Local storage structure:
 *   filesDir/catalogscheduler/
 *      ├── {folderName}/
 *      │    ├── {fileName}
 *      │    └── {fileName}
 *      └── {folderName}/
 *           └── {fileName}
 */
internal object CatalogSchedulerParser {

    private const val TAG = "CatalogScheduler"

    /** Root folder name under filesDir for all scheduler content */
    private const val ROOT_FOLDER = "catalogscheduler"

    /** One sync at a time, in arrival order: each one wipes the folder and tables that another fills */
    private val syncDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Parse, sync, and download all catalog-scheduler content.
     * Does everything on Dispatchers.IO so downloads never block the caller.
     * Sends ACK only after all downloads complete.
     */
    fun handle(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onSendAck: ((String) -> Unit)? = null
    ) {
        try {
            // Gson returns null for empty input. Malformed JSON throws and is caught below. None
            // of the early returns in handle send an ACK.
            val parsed = Gson().fromJson(message, CatalogSchedulerMessage::class.java)
                ?: return

            if (parsed.action.isEmpty()) return

            val info = parsed.scheduleCatalogInfo ?: return
            if (info.catalogInfo.isEmpty()) return

            // All heavy work goes to IO — never blocks the caller; messages sync in turn
            CoroutineScope(syncDispatcher).launch {
                sync(context, parsed, merchantName, posName, serialNumber, onSendAck)
            }

        } catch (e: Exception) {
            AppLogger.e(TAG, "Error handling catalogscheduler: ${e.message}", e)
        }
    }

    // ─── Private helpers ─────────────────────────────────────────────────────

    private suspend fun sync(
        context: Context,
        parsed: CatalogSchedulerMessage,
        merchantName: String,
        posName: String,
        serialNumber: String,
        onSendAck: ((String) -> Unit)?
    ) {
        val db = SchedulerRepository.getInstance(context)
        val contentDb  = ContentRepository.getInstance(context)
        // handle returns before launching when this is null, so sync is only reached with it set.
        val info       = parsed.scheduleCatalogInfo!!

        // ── Step 1: Clear local tables ───────────────────────────────────────
        db.deleteAll()
        contentDb.deleteAll()
        // ── Step 2: Wipe root catalogscheduler folder ─────────────────────────
        val rootFolder = File(context.filesDir, ROOT_FOLDER)
        if (rootFolder.exists()) {
            deleteRecursive(rootFolder)
        }
        // mkdirs returns false if deletion left the folder in place. The tables are already
        // cleared at this point, so sync ends with an error ACK and no rows.
        if (!rootFolder.mkdirs()) {
            dispatchAck(parsed, merchantName, posName, serialNumber, "error", "Failed to create storage folder", onSendAck)
            return
        }

        // ── Step 3: Iterate structure data — create folders, collect DB rows, download files ──
        var totalFilesDownloaded = 0
        var totalFilesFailed     = 0

        // Accumulate all entities first, insert at the end
        val schedulerEntities = mutableListOf<SchedulerEntity>()
        val contentEntities   = mutableListOf<ContentEntity>()

        for (catalog in info.catalogInfo) {
            for (structure in catalog.structureData) {
                val catalogStructureName = structure.catalogStructureName.trim()
                val catalogId            = structure.catalogId.toString()
                val catalogName          = structure.catalogName.trim()
                val structureId          = structure.structureId.toString()

                // Folder key: catalogName if available, fallback to catalogStructureName
                val folderName = catalogName.ifEmpty { catalogStructureName }

                if (folderName.isEmpty()) {
                    totalFilesFailed += structure.imageData.size
                    continue
                }

                // ── DB: collect scheduler row ─────────────────────────────────
                schedulerEntities += SchedulerEntity(
                    schedulerId           = info.schedulerId.toString(),
                    schedulerName         = info.schedulerName,
                    catalogId             = catalogId,
                    catalogName           = catalogName,
                    catalogStructureName  = catalogStructureName,
                    structureId           = structureId,
                    startTime             = structure.startTime,
                    endTime               = structure.endTime
                )

                // ── Create structure folder ───────────────────────────────────
                val structureFolder = File(rootFolder, folderName)
                // Folder names come from the message, so "../x" can resolve outside the root. Such
                // structures are skipped and all their media counted as failed, but the scheduler
                // row above is already collected.
                if (!isWithin(rootFolder, structureFolder)) {
                    totalFilesFailed += structure.imageData.size
                    continue
                }
                // Two structures can share a folder name. mkdirs returns false for a folder that
                // already exists, hence the exists check first.
                if (!structureFolder.exists() && !structureFolder.mkdirs()) {
                    totalFilesFailed += structure.imageData.size
                    continue
                }

                // ── Download each media file & prepare ContentEntity ──────────
                for (media in structure.imageData) {
                    // Items without a name or URL get no content row, unlike failed downloads.
                    if (media.fileName.isEmpty() || media.filePath.isEmpty()) {
                        totalFilesFailed++
                        continue
                    }

                    // A repeated fileName in a shared folder overwrites the earlier download.
                    val localFile = File(structureFolder, media.fileName)
                    // The short-circuit means no request is made when fileName escapes the folder,
                    // for example "../a.png". That item counts as failed but still gets a content
                    // row.
                    val downloaded = isWithin(structureFolder, localFile) &&
                            downloadFile(media.filePath, localFile)

                    if (downloaded) {
                        totalFilesDownloaded++
                    } else {
                        totalFilesFailed++
                    }

                    // Stored even on failure, with empty local name and path
                    contentEntities += ContentEntity(
                        catalogId         = catalogId,
                        fileId            = media.id.toString(),
                        fileName          = media.name,
                        position          = media.position,
                        originalFileName  = media.fileName,
                        filePath          = media.filePath,
                        localFileName     = if (downloaded) media.fileName      else "",
                        localPath         = if (downloaded) localFile.absolutePath else ""
                    )
                }
            }
        }

        // ── Step 4: Insert collected records into the database ────────────────
        if (schedulerEntities.isNotEmpty())
            db.insertAll(schedulerEntities)
        if (contentEntities.isNotEmpty())
            contentDb.insertAll(contentEntities)

        // ── Step 5: Send ACK after all downloads complete ────────────────────
        val status  = when {
            // Example: 3 downloaded and 1 failed gives "partial_success". With 0 downloaded and 0
            // failed, such as when every structure has no media, the status is "error".
            totalFilesFailed == 0 && totalFilesDownloaded > 0 -> "success"
            totalFilesDownloaded > 0                          -> "partial_success"
            else                                              -> "error"
        }
        // Example: "Downloaded: 3, Failed: 1".
        val message = "Downloaded: $totalFilesDownloaded, Failed: $totalFilesFailed"
        dispatchAck(parsed, merchantName, posName, serialNumber, status, message, onSendAck)
    }

    /**
     * Downloads a file from [urlString] and saves it to [destination].
     *
     * @return true on success, false on any error (network failure, bad response, I/O error)
     */
    private fun downloadFile(urlString: String, destination: File): Boolean {
        return try {
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod   = "GET"
                connectTimeout  = 30_000   // 30 s to establish connection
                readTimeout     = 120_000  // 2 min to download large files
                doInput         = true
            }
            connection.connect()

            val responseCode = connection.responseCode
            // Any status other than 200 counts as failed. The return happens before the output
            // stream is opened, so no file is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return false
            }

            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    input.copyTo(output, bufferSize = 8_192)
                    output.flush()
                }
            }

            true

        } catch (e: Exception) {
            // Clean up partial file if download failed midway
            if (destination.exists()) destination.delete()
            false
        }
    }

    /** Returns true if [target] resolves to a location strictly below [base]. */
    internal fun isWithin(base: File, target: File): Boolean {
        return try {
            // The trailing separator stops a sibling such as "catalogschedulerX" from matching by
            // prefix, and it makes the base itself fail, so a name like ".." or "." is rejected.
            target.canonicalPath.startsWith(base.canonicalPath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /** Deletes [file] and, if it is a directory, everything below it. */
    private fun deleteRecursive(file: File) {
        if (file.isDirectory) {
            // listFiles returns null on an I/O error. The children are then skipped, and the
            // delete below fails for a non-empty folder.
            file.listFiles()?.forEach { deleteRecursive(it) }
        }
        file.delete()
    }

    private suspend fun dispatchAck(
        parsed: CatalogSchedulerMessage,
        merchantName: String,
        posName: String,
        serialNumber: String,
        status: String,
        message: String,
        onSendAck: ((String) -> Unit)?
    ) {
        // The callback always runs on the main thread, whatever the outcome.
        withContext(Dispatchers.Main) {
            val ack = JSONObject().apply {
                put("action", parsed.action)
                put("status", status)
                put("message", message)
                put("merchant_name", merchantName)
                put("pos_name", posName)
                put("serial_number", serialNumber)
            }
            onSendAck?.invoke(ack.toString())
        }
    }

    /**
     * Returns the absolute path of the root catalogscheduler folder.
     */
    fun getRootFolderPath(context: Context): String =
        File(context.filesDir, ROOT_FOLDER).absolutePath

    /**
     * Returns the absolute path of a specific structure folder.
     *
     * @param catalogName catalogName or fallback catalogStructureName used during sync
     */
    fun getStructureFolderPath(context: Context, catalogName: String): String =
        File(context.filesDir, "$ROOT_FOLDER/$catalogName").absolutePath

}
