/*
 * Clears the whole catalog directory under filesDir, signals a catalog change only when removal
 * succeeded, and reports the result to an optional callback on the main thread.
 */
package com.mellatix.displaypolposhtml.parser

import android.content.Context
import com.mellatix.displaypolposhtml.utils.AppLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes all catalog folders from filesDir/catalog recursively
 * and invokes [onComplete] with the result on the main thread.
 */
suspend fun Context.deleteAllCatalogFiles(onComplete: ((Boolean) -> Unit)?) {
    try {
        val catalogDir = File(filesDir, "catalog")
        // A missing catalog directory counts as success, so callers get true when there was
        // nothing to delete.
        val success = if (!catalogDir.exists()) {
            true
        } else {
            ImageCatalogParser.deleteDirectoryRecursive(catalogDir)
        }
        if (success) {
            ImageCatalogParser.notifyCatalogChanged()
        }
        withContext(Dispatchers.Main) {
            onComplete?.invoke(success)
        }
    } catch (e: Exception) {
        AppLogger.e("ImageCatalog", "Error deleting catalog files: ${e.message}", e)
        withContext(Dispatchers.Main) {
            onComplete?.invoke(false)
        }
    }
}
