package com.mellatix.displaypolposhtml.parser

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mellatix.displaypolposhtml.model.parser.CatalogManifest
import com.mellatix.displaypolposhtml.model.parser.CatalogManifestEntry
import com.mellatix.displaypolposhtml.model.parser.ImageCatalogAcknowledgement
import com.mellatix.displaypolposhtml.model.parser.ImageCatalogMessage
import com.mellatix.displaypolposhtml.model.parser.ManifestImage
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ImageCatalogParser {

    private const val TAG = "ImageCatalog"
    private const val CATALOG_FOLDER_NAME = "catalog"
    private const val MANIFEST_FILE_NAME = "catalog_manifest.json"

    /**
     * Serialises every manifest read-modify-write across threads.
     */
    internal val manifestLock = Any()

    /**
     * Listeners notified (on the main thread) whenever a catalog save /
     * delete completes.
     */
    private val catalogChangeListeners = CopyOnWriteArrayList<() -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addOnCatalogChangedListener(listener: () -> Unit) {
        // Listeners are matched by identity. Registering the same lambda instance twice keeps one
        // copy, and removing it needs that same instance.
        catalogChangeListeners.addIfAbsent(listener)
    }

    fun removeOnCatalogChangedListener(listener: () -> Unit) {
        catalogChangeListeners.remove(listener)
    }

    internal fun notifyCatalogChanged() {
        // The emptiness check happens at post time. A listener added between this check and the
        // queued run is called, but one added after an empty check is not.
        if (catalogChangeListeners.isEmpty()) return
        mainHandler.post {
            // Each listener is isolated, so one that throws neither skips the rest nor crashes the
            // main thread. The list is read when the post runs, not when it was queued.
            catalogChangeListeners.forEach { runCatching { it.invoke() } }
        }
    }

    /** Media files of one catalog, in display order. */
    data class CatalogGroup(
        val name: String,
        val levelId: Int,
        val files: List<File>
    )

    // ---------------- Ordering helpers ----------------

    private val alphanumericOrdering: Comparator<File> = compareBy { it.name.lowercase(Locale.ROOT) }

    private fun imagesInCatalogOrder(): Comparator<File> = alphanumericOrdering

    private fun mediaFilesInCatalogOrder(): Comparator<File> = alphanumericOrdering

    private fun catalogFoldersOrder(): Comparator<File> = alphanumericOrdering

    /** Fallback for files found on disk but missing from the manifest. */
    private fun unlistedFilesOrder(): Comparator<File> = alphanumericOrdering

    /** Fallback for folders that have files but no manifest entry yet. */
    private fun catalogFolderMediaOrder(): Comparator<File> = alphanumericOrdering

    /** Manifest-recorded images follow manifest order. */
    private fun manifestImagesOrder(): Comparator<ManifestImage> = compareBy { it.position }

    /**
     * Handle incoming image catalog message from server
     * Extracts filenames and URLs, downloads images, and creates acknowledgement
     * @param context Application context
     * @param message JSON message from server
     * @param merchantName Merchant name for acknowledgement
     * @param posName POS name for acknowledgement
     * @param serialNumber Serial number for acknowledgement
     * @param onSendAck Callback to send acknowledgement back to server
     */
    fun handleImageCatalog(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onSendAck: ((String) -> Unit)? = null
    ) {
        try {
            val gson = Gson()
            val catalogMessage = gson.fromJson(message, ImageCatalogMessage::class.java)

            // Malformed JSON throws and is logged by the catch at the end of this method, so the
            // caller is never told.
            if (catalogMessage.action.isEmpty() || catalogMessage.catalogInfo == null) {
                AppLogger.w(TAG, "Invalid catalog data received")
                return
            }

            // The catalog name is used as the folder name.
            val catalogName = catalogMessage.name
            if (catalogName.isBlank()) {
                AppLogger.w(TAG, "Catalog Name missing — cannot resolve folder")
                return
            }

            // Images missing a name or a path are dropped silently. If every image is dropped, the
            // method returns before downloading and no acknowledgement is sent.
            val imagesToDownload = catalogMessage.catalogInfo.structureData
                .flatMap { it.imageData }
                .filter { it.fileName.isNotEmpty() && it.filePath.isNotEmpty() }

            if (imagesToDownload.isEmpty()) {
                AppLogger.w(TAG, "No image data found in catalog")
                return
            }

            AppLogger.d(TAG, "Received ${imagesToDownload.size} images for catalog $catalogName (levelId=${catalogMessage.levelId})")

            // Create catalog/<name> subfolder for all downloads
            val catalogFolder = File(context.filesDir, CATALOG_FOLDER_NAME)
            if (!catalogFolder.exists()) {
                if (!catalogFolder.mkdirs()) {
                    AppLogger.e(TAG, "Failed to create catalog folder: $CATALOG_FOLDER_NAME")
                    return
                }
            }

            val catalogSubFolder = File(catalogFolder, catalogName)
            // The name comes from the server, so it is checked before any mkdirs. This means a
            // name like ".." never creates or writes a folder outside the catalog root.
            if (!isInsideFolder(catalogFolder, catalogSubFolder)) {
                AppLogger.w(TAG, "Catalog Name does not resolve to a folder inside $CATALOG_FOLDER_NAME")
                return
            }
            if (!catalogSubFolder.exists()) {
                if (!catalogSubFolder.mkdirs()) {
                    AppLogger.e(TAG, "Failed to create catalog subfolder: $catalogName")
                    return
                }
            }

            // Download images in background thread
            CoroutineScope(Dispatchers.IO).launch {
                handleImageCatalogDownload(
                    imagesToDownload, context, catalogMessage, catalogName,
                    catalogSubFolder, onSendAck,
                    merchantName, posName, serialNumber
                )
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error handling image catalog: ${e.message}", e)
        }
    }

    /**
     * Download a single image from URL and save to catalog folder
     * @param catalogFolder Folder where images will be saved
     * @param fileName Name of the file to save
     * @param url URL to download from
     * @return Boolean indicating success
     */
    internal fun downloadAndSaveImage(catalogFolder: File, fileName: String, url: String): Boolean {
        return try {
            if (fileName.isEmpty() || url.isEmpty()) {
                AppLogger.e(TAG, "Invalid filename or URL")
                return false
            }

            // Download the image
            val imageBytes = downloadImageFromUrl(url)
            // An empty array is the failure signal from downloadImageFromUrl, so a 200 response
            // with a zero-byte body is also treated as a failed download.
            if (imageBytes.isEmpty()) {
                AppLogger.e(TAG, "Downloaded image is empty for: $fileName")
                return false
            }

            // Save image file
            saveImageFile(catalogFolder, fileName, imageBytes)
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error downloading image: ${e.message}", e)
            false
        }
    }

    /**
     * Download image bytes from URL
     * @param urlString URL to download from
     * @return ByteArray of downloaded image
     */
    private fun downloadImageFromUrl(urlString: String): ByteArray {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // These are 30 s limits for connecting and for each read, not for the whole transfer.
            // The whole body is then held in memory by readBytes.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.doInput = true
            connection.connect()

            // Only 200 counts as success. Any other status is logged and reported as an empty
            // array.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                AppLogger.e(TAG, "HTTP Error: ${connection.responseCode}")
                return ByteArray(0)
            }

            connection.inputStream.use { input ->
                input.readBytes()
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error downloading from URL: ${e.message}", e)
            ByteArray(0)
        }
    }

    /**
     * Save image bytes to file
     * @param catalogFolder Folder to save to
     * @param fileName Name of the file
     * @param imageBytes Image data
     * @return Boolean indicating success
     */
    private fun saveImageFile(catalogFolder: File, fileName: String, imageBytes: ByteArray): Boolean {
        return try {
            val imageFile = File(catalogFolder, fileName)
            // The same containment check applies to each file name. Names with subfolders such as
            // "a/b.jpg" are allowed and get their parent created below, but anything that resolves
            // outside the catalog folder is refused.
            if (!isInsideFolder(catalogFolder, imageFile)) {
                AppLogger.e(TAG, "File name does not resolve inside catalog folder: $fileName")
                return false
            }

            // Create parent directories if they don't exist
            val parentDir = imageFile.parentFile
            if (parentDir != null && !parentDir.exists()) {
                // The mkdirs result is ignored. If it fails, FileOutputStream throws and the catch
                // below returns false.
                parentDir.mkdirs()
            }

            // An existing file with the same name is overwritten.
            FileOutputStream(imageFile).use { output ->
                output.write(imageBytes)
                output.flush()
            }

            AppLogger.d(TAG, "Image saved: ${imageFile.absolutePath} (${imageBytes.size} bytes)")
            true
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error saving image file: ${e.message}", e)
            false
        }
    }

    /** True when [target] resolves to a location strictly below [base]. */
    private fun isInsideFolder(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        // A root path such as "/" already ends with the separator, so no second one is added.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        // The separator is appended so a sibling such as "catalog2" never passes as being inside
        // "catalog", and the length check rejects the base itself. Both paths are canonical, so
        // "..", "." and symlinks are resolved first. For example, with base /files/catalog, a name
        // of "../x" resolves to /files/x and fails, and "." resolves to the base and fails.
        return targetPath.startsWith(prefix) && targetPath.length > prefix.length
    }

    /**
     * Send acknowledgement back to server after catalog download
     * @param action The action from catalog message
     * @param reqId Request ID from catalog message
     * @param status Status of operation
     * @param message Human-readable message
     * @param merchantName Merchant name for acknowledgement
     * @param posName POS name for acknowledgement
     * @param serialNumber Serial number for acknowledgement
     * @param onSend Callback to send the acknowledgement
     */
    internal fun sendAcknowledgement(
        action: String,
        reqId: String,
        status: String,
        message: String,
        merchantName: String,
        posName: String,
        serialNumber: String,
        onSend: (String) -> Unit
    ) {
        try {
            val acknowledgement = ImageCatalogAcknowledgement(
                destination = "catalog_ack",
                action = action,
                reqId = reqId,
                status = status,
                message = message,
                merchantName = merchantName,
                posName = posName,
                serialNumber = serialNumber
            )

            val ackJson = Gson().toJson(acknowledgement)
            // If onSend throws, the error is logged here and the success log is skipped. The
            // failure does not propagate to the caller.
            onSend(ackJson)
            AppLogger.d(TAG, "Acknowledgement sent: $status - $message")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error sending acknowledgement: ${e.message}", e)
        }
    }

    // ---------------- Manifest (source of truth) ----------------

    private fun manifestFile(context: Context): File {
        val catalogFolder = File(context.filesDir, CATALOG_FOLDER_NAME)
        // Reading the manifest creates the catalog folder as a side effect.
        if (!catalogFolder.exists()) catalogFolder.mkdirs()
        return File(catalogFolder, MANIFEST_FILE_NAME)
    }

    /** Read the manifest; returns an empty manifest if missing/unreadable. */
    fun readManifest(context: Context): CatalogManifest {
        return try {
            val file = manifestFile(context)
            // A missing file, an empty file (for which Gson returns null) and malformed JSON
            // (caught below) all produce an empty manifest. A later write then replaces the
            // unreadable file with whatever that empty manifest gains.
            if (!file.exists()) CatalogManifest()
            else Gson().fromJson(file.readText(), CatalogManifest::class.java) ?: CatalogManifest()
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error reading manifest: ${e.message}", e)
            CatalogManifest()
        }
    }

    internal fun writeManifest(context: Context, manifest: CatalogManifest) {
        try {
            // A write failure is only logged. Callers cannot tell, and the manifest on disk keeps
            // its previous content.
            manifestFile(context).writeText(Gson().toJson(manifest))
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error writing manifest: ${e.message}", e)
        }
    }

    /**
     * Atomically: delete every catalog subfolder whose manifest entry refers
     * to the SAME level as [newEntry] (keyed by level_id or catalog_name,
     * excluding the one being overwritten), then upsert [newEntry].
     */
    internal fun saveCatalogReplacingLevel(context: Context, newEntry: CatalogManifestEntry) {
        // Reading, deleting and writing all happen under manifestLock. Without it, two saves could
        // each read the old manifest, and the later write would lose the earlier entry.
        synchronized(manifestLock) {
            val manifest = readManifest(context)
            // Recompute inside the lock so this can't delete a folder that was
            // just written by a concurrent save.
            val catalogRoot = File(context.filesDir, CATALOG_FOLDER_NAME)
            // These are entries that share the new entry's level or name, except the one with the
            // same name. That folder is the one being overwritten and may already hold the fresh
            // downloads, so it must not be deleted.
            val toRemove = manifest.catalogs.filter {
                (it.levelId == newEntry.levelId || it.name == newEntry.name) &&
                    it.name != newEntry.name
            }
            for (old in toRemove) {
                val oldFolder = File(catalogRoot, old.name)
                if (oldFolder.exists()) deleteDirectoryRecursive(oldFolder)
            }
            // The manifest still drops every entry with the same level or name, including the
            // same-named one. This means newEntry replaces it and is appended last, leaving at
            // most one entry per level and per name.
            val kept = manifest.catalogs.filterNot { isObsolete(newEntry, it) }
            writeManifest(context, manifest.copy(catalogs = kept + newEntry))
        }
        // This runs after the lock is released. Listeners are posted to the main thread anyway, so
        // they never run while the manifest is held.
        notifyCatalogChanged()
    }

    /**
     * This is the same level-or-name test used for folder removal, but without the same-name
     * exclusion, so the overwritten entry is also dropped.
     */
    private fun isObsolete(newEntry: CatalogManifestEntry, existing: CatalogManifestEntry): Boolean =
        existing.levelId == newEntry.levelId || existing.name == newEntry.name

    /**
     * Drop manifest entries whose folder is gone.
     */
    internal fun pruneManifestToDisk(context: Context) {
        synchronized(manifestLock) {
            val manifest = readManifest(context)
            val root = File(context.filesDir, CATALOG_FOLDER_NAME)
            // Only entries whose folder still exists as a directory are kept. The file is
            // rewritten only when something was dropped.
            val kept = manifest.catalogs.filter { File(root, it.name).isDirectory }
            if (kept.size != manifest.catalogs.size) {
                writeManifest(context, manifest.copy(catalogs = kept))
            }
        }
    }

    /**
     * Recursively delete a directory and all its contents
     * @param directory Directory to delete
     * @return Boolean indicating success
     */
    internal fun deleteDirectoryRecursive(directory: File?): Boolean {
        // Returns false when there is nothing to delete. As a result, deleteCatalogFolder reports
        // false and sends no notification when the catalog folder never existed.
        if (directory == null || !directory.exists()) {
            return false
        }

        if (directory.isDirectory) {
            val children = directory.listFiles()
            if (children != null) {
                for (child in children) {
                    // A failed child does not stop the walk, but the directory itself then stays
                    // non-empty and its delete below fails.
                    if (!deleteDirectoryRecursive(child)) {
                        AppLogger.w(TAG, "Failed to delete: ${child.absolutePath}")
                    }
                }
            }
        }

        val deleted = directory.delete()
        if (!deleted) {
            AppLogger.w(TAG, "Failed to delete: ${directory.absolutePath}")
        }
        return deleted
    }

    /**
     * Get list of all saved catalog folders
     * @param context Application context
     * @return List of catalog folder names
     */
    fun getSavedCatalogFolders(context: Context): List<String> {
        return try {
            val catalogFolder = File(context.filesDir, CATALOG_FOLDER_NAME)
            val files = catalogFolder.listFiles()
            if (files != null) {
                files.filter { it.isDirectory }.map { it.name }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error listing catalog folders: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Get all images in a specific catalog folder
     * @param context Application context
     * @param catalogName Name of the catalog folder
     * @return List of image files (alphanumerically sorted by name)
     */
    fun getImagesInCatalog(context: Context, catalogName: String): List<File> {
        return try {
            val folder = File(context.filesDir, "$CATALOG_FOLDER_NAME/$catalogName")
            folder.listFiles()
                ?.filter { it.isFile && isImageFile(it.extension) }
                ?.sortedWith(imagesInCatalogOrder())
                ?: emptyList()
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error listing images: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Get all media files including both images and videos in a catalog
     * @param context Application context
     * @param catalogName Name of the catalog folder
     * @return List of media files (images and videos)
     */
    fun getMediaFilesInCatalog(context: Context, catalogName: String): List<File> {
        return try {
            val folder = File(context.filesDir, "$CATALOG_FOLDER_NAME/$catalogName")
            folder.listFiles()
                ?.filter { file ->
                    file.isFile && (isImageFile(file.extension) || isVideoFile(file.extension))
                }
                ?.sortedWith(mediaFilesInCatalogOrder())
                ?: emptyList()
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error listing media files: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Get all media files from the entire catalog folder
     * @param context Application context
     * @return List of all media files from all catalog subfolders
     */
    fun getAllMediaFilesInCatalog(context: Context): List<File> {
        return getMediaFilesInFolderOrder(context)
    }

    /**
     * Flat, display-ordered list of every catalog media file.
     */
    fun getMediaFilesInFolderOrder(context: Context): List<File> =
        getCatalogGroups(context).flatMap { it.files }

    /**
     * Media files grouped per catalog, in display order.
     *
     * Manifest entries come first, ordered by level id, id and name. Within
     * each entry the files listed in the manifest follow manifest order and
     * are matched to the files on disk by exact name; files not listed follow
     * after them. Folders on disk without a manifest entry come last.
     */
    fun getCatalogGroups(context: Context): List<CatalogGroup> {
        return try {
            val root = File(context.filesDir, CATALOG_FOLDER_NAME)
            if (!root.exists()) return emptyList()
            val manifest = readManifest(context)
            val groups = mutableListOf<CatalogGroup>()
            val usedFolders = mutableSetOf<String>()

            // Manifest entries are ordered by levelId, then id, then name. Entries whose folder is
            // missing are skipped and not marked as used, so they add no group.
            for (entry in manifest.catalogs.sortedWith(
                compareBy({ it.levelId }, { it.id }, { it.name })
            )) {
                // The folder is the manifest entry name.
                val folder = File(root, entry.name)
                if (!folder.isDirectory) continue
                usedFolders += entry.name
                val onDisk = folder.listFiles()
                    ?.filter { it.isFile && (isImageFile(it.extension) || isVideoFile(it.extension)) }
                    ?.associateBy { it.name }
                    ?: emptyMap()
                val ordered = mutableListOf<File>()
                val listed = mutableSetOf<String>()
                for (img in entry.images.sortedWith(manifestImagesOrder())) {
                    // Match the folder's own file by exact name.
                    val f = onDisk[img.fileName]
                    if (f != null) {
                        ordered += f
                        listed += img.fileName
                    }
                }
                // Files on disk that the manifest does not list come after the listed ones,
                // ordered by lowercase name.
                ordered += onDisk.values
                    .filter { it.name !in listed }
                    .sortedWith(unlistedFilesOrder())
                // An entry whose folder holds no image or video files adds no group.
                if (ordered.isNotEmpty()) groups += CatalogGroup(entry.name, entry.levelId, ordered)
            }

            // Folders that hold files but aren't covered by the manifest.
            root.listFiles()?.filter { it.isDirectory && it.name !in usedFolders }
                ?.sortedWith(catalogFoldersOrder())
                ?.forEach { dir ->
                    val files = dir.listFiles()
                        ?.filter { it.isFile && (isImageFile(it.extension) || isVideoFile(it.extension)) }
                        ?.sortedWith(catalogFolderMediaOrder())
                        ?: emptyList()
                    // Folders with no manifest entry get levelId 0 and come after all manifest
                    // groups, sorted by folder name.
                    if (files.isNotEmpty()) groups += CatalogGroup(dir.name, 0, files)
                }
            groups
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error grouping catalog media: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Check if catalogs are available in the catalog folder
     * @param context Application context
     * @return Boolean indicating if any catalogs are saved
     */
    fun areCatalogsAvailable(context: Context): Boolean {
        return try {
            val catalogFolder = File(context.filesDir, CATALOG_FOLDER_NAME)
            if (!catalogFolder.exists()) return false

            // A catalog folder that cannot be listed counts as having no catalogs.
            val subFolders = catalogFolder.listFiles()?.filter { it.isDirectory } ?: return false
            subFolders.any { folder ->
                folder.listFiles()?.any { file ->
                    file.isFile && (isImageFile(file.extension) || isVideoFile(file.extension))
                } == true
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error checking catalog availability: ${e.message}", e)
            false
        }
    }

    /**
     * Delete all catalog folders and files
     * @param context Application context
     * @return Boolean indicating success
     */
    fun deleteCatalogFolder(context: Context): Boolean {
        return try {
            val catalogFolder = File(context.filesDir, CATALOG_FOLDER_NAME)
            // Listeners are notified only when the whole tree, root included, was removed.
            val deleted = deleteDirectoryRecursive(catalogFolder)
            if (deleted) notifyCatalogChanged()
            deleted
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error deleting catalog folder: ${e.message}", e)
            false
        }
    }

    /**
     * Get catalog folder path
     * @param context Application context
     * @return String path of catalog folder
     */
    fun getCatalogFolderPath(context: Context): String {
        return File(context.filesDir, CATALOG_FOLDER_NAME).absolutePath
    }

    /**
     * Check if file extension is an image format
     * @param extension File extension (without dot)
     * @return Boolean indicating if it's an image file
     */
    private fun isImageFile(extension: String?): Boolean {
        val imageExtensions = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        // Matching ignores case, so "JPG" and "jpg" both count. A file without an extension gets
        // "" and never matches.
        return extension?.lowercase() in imageExtensions
    }

    /**
     * Check if file extension is a video format
     * @param extension File extension (without dot)
     * @return Boolean indicating if it's a video file
     */
    internal fun isVideoFile(extension: String?): Boolean {
        val videoExtensions = listOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "3gp", "m4v")
        return extension?.lowercase() in videoExtensions
    }

    // ---------------- Delete requests ----------------

    /**
     * Handle request to delete all catalog files
     * @param context Application context
     * @param onComplete Called with the result
     */
    fun deleteAllCatalogFiles(
        context: Context,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            context.deleteAllCatalogFiles(onComplete)
        }
    }

    /**
     * Handle request to delete catalog by structure IDs
     * @param context Application context
     * @param message JSON message containing the structures to delete
     * @param onComplete Called with the result
     */
    fun deleteCatalogByStructures(
        context: Context,
        message: String,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            deleteCatalogByStructuresTask(
                message, context, { onComplete?.invoke(it) }
            )
        }
    }

    /**
     * Handle request to delete catalog by level IDs
     * @param context Application context
     * @param message JSON message containing level IDs
     * @param onComplete Called with the result
     */
    fun deleteCatalogByLevelId(
        context: Context,
        message: String,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            context.deleteCatalogByLevelId(
                message, onComplete
            )
        }
    }

}
