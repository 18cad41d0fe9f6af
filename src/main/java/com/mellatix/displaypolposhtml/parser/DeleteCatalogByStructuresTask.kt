/*
 * Parses a JSON deletion message, collects folder names from its name and structure data, and
 * deletes those folders under the app's catalog directory. It then prunes the manifest against the
 * disk, signals a catalog change and reports the combined result to onComplete on the main thread.
 * Any exception, including a JSON parse failure, reports false.
 */
package com.mellatix.displaypolposhtml.parser

import android.content.Context

import com.mellatix.displaypolposhtml.model.parser.ImageCatalogMessage
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Body of [ImageCatalogParser.deleteCatalogByStructures]. */
internal suspend fun deleteCatalogByStructuresTask(
    message: String,
    context: Context,
    onComplete: (Boolean) -> Unit
) {
    try {
        val catalogMessage = Gson().fromJson(message, ImageCatalogMessage::class.java)

        // A linked set drops names repeated between name and structure entries and keeps message
        // order, so each folder is deleted once.
        val namesToDelete = linkedSetOf<String>()
        catalogMessage.name.takeIf { it.isNotBlank() }?.let { namesToDelete.add(it) }
        catalogMessage.catalogInfo?.structureData?.forEach { sd ->
            sd.catalogStructureName.takeIf { it.isNotBlank() }?.let { namesToDelete.add(it) }
        }

        if (namesToDelete.isEmpty()) {
            AppLogger.w("ImageCatalog", "deletecatalog: no catalog Name or StructureData in message")
            withContext(Dispatchers.Main) { onComplete(false) }
            return
        }

        val baseDir = File(context.filesDir, "catalog")
        val basePrefix = baseDir.canonicalPath + File.separator
        var allOk = true
        namesToDelete.forEach { folderName ->
            val folder = File(baseDir, folderName)
            // The canonical check rejects names such as ../x that resolve outside baseDir. The
            // trailing separator in basePrefix also rejects a sibling like catalogX, and "."
            // resolving to baseDir itself.
            if (!folder.canonicalPath.startsWith(basePrefix)) {
                AppLogger.e("ImageCatalog", "deletecatalog: folder outside catalog directory (skipped): $folderName")
                allOk = false
            } else if (!folder.exists()) {
                AppLogger.d("ImageCatalog", "deletecatalog: folder not found (skipped): $folderName")
            } else {
                val deleted = ImageCatalogParser.deleteDirectoryRecursive(folder)
                if (deleted) {
                    AppLogger.d("ImageCatalog", "deletecatalog: deleted folder: $folderName")
                } else {
                    AppLogger.e("ImageCatalog", "deletecatalog: failed to delete folder: $folderName")
                    allOk = false
                }
            }
        }

        // Pruning and notification run even when some deletions failed, so the manifest matches
        // what remains on disk.
        ImageCatalogParser.pruneManifestToDisk(context)
        ImageCatalogParser.notifyCatalogChanged()

        withContext(Dispatchers.Main) { onComplete(allOk) }
    } catch (e: Exception) {
        AppLogger.e("ImageCatalog", "deleteCatalogByStructures error: ${e.message}", e)
        withContext(Dispatchers.Main) { onComplete(false) }
    }
}
