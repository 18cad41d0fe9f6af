/*
 * Removes every manifest entry whose levelId matches the one parsed from a JSON message, deleting
 * each entry's folder and rewriting the manifest while holding the shared manifest lock. A failed
 * folder deletion is logged and makes the result false, but the manifest is still rewritten.
 * Observers are notified after the lock is released, then the callback runs on the main thread.
 */
package com.mellatix.displaypolposhtml.parser

import android.content.Context
import com.mellatix.displaypolposhtml.model.parser.ImageCatalogMessage
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes catalog entries matching the level id in [message] and their folders from storage.
 * Updates the manifest to remove deleted entries and notifies observers.
 */
suspend fun Context.deleteCatalogByLevelId(
    message: String,
    onComplete: ((Boolean) -> Unit)?,
) {
    try {
        val catalogMessage = Gson().fromJson(message, ImageCatalogMessage::class.java)
        val levelIdToDelete = catalogMessage.levelId
        var allDeleted = true

        // Reading, filtering and writing all happen under manifestLock so another manifest writer
        // cannot interleave and overwrite these changes.
        synchronized(ImageCatalogParser.manifestLock) {
            val manifest = ImageCatalogParser.readManifest(this)
            val catalogDir = File(filesDir, "catalog")

            val toDelete = manifest.catalogs.filter { it.levelId == levelIdToDelete }
            val remaining = manifest.catalogs.filter { it.levelId != levelIdToDelete }

            // Delete folders on disk for matched entries
            for (entry in toDelete) {
                val folder = File(catalogDir, entry.name)
                // A matched entry with no folder on disk is not treated as a failure.
                if (folder.exists()) {
                    if (!ImageCatalogParser.deleteDirectoryRecursive(folder)) {
                        AppLogger.e("ImageCatalog", "deletecataloglevelid: failed to delete folder: ${entry.name}")
                        allDeleted = false
                    }
                }
            }

            // Remove deleted entries whose directories no longer exist
            val cleanedCatalogs = remaining + toDelete.filter { File(catalogDir, it.name).isDirectory }
            val updatedManifest = manifest.copy(catalogs = cleanedCatalogs)
            ImageCatalogParser.writeManifest(this, updatedManifest)
        }

        // Observers are notified even after partial failure, because the manifest may still have
        // changed.
        ImageCatalogParser.notifyCatalogChanged()
        withContext(Dispatchers.Main) { onComplete?.invoke(allDeleted) }
    } catch (e: Exception) {
        AppLogger.e("ImageCatalog", "deleteCatalogByLevelId error: ${e.message}", e)
        withContext(Dispatchers.Main) { onComplete?.invoke(false) }
    }
}
