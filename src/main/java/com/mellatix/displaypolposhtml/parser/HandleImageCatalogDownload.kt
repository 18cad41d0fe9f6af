/*
 * Downloads each listed image into the sub-catalog folder in turn, counting successes and
 * failures. It then passes a manifest entry to saveCatalogReplacingLevel; the entry lists every
 * image, whether or not its download succeeded. After the manifest is written, the catalog id and
 * name are saved to prefs on the main thread. The acknowledgement is sent there only when
 * onSendAck is non-null.
 */
package com.mellatix.displaypolposhtml.parser

import android.content.Context

import com.mellatix.displaypolposhtml.model.parser.CatalogManifestEntry
import com.mellatix.displaypolposhtml.model.parser.ImageCatalogMessage
import com.mellatix.displaypolposhtml.model.parser.ImageData
import com.mellatix.displaypolposhtml.model.parser.ManifestImage
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.AppLogger

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads the images, saves the manifest entry, then stores prefs and sends the ACK on the main thread. */
internal suspend fun handleImageCatalogDownload(
    images: List<ImageData>,
    context: Context,
    catalogMessage: ImageCatalogMessage,
    catalogName: String,
    subCatalogFolder: File,
    onSendAck: ((String) -> Unit)?,
    merchantName: String,
    posName: String,
    serialNumber: String
) {
    var successCount = 0
    var failCount = 0

    // Downloads run sequentially, and a failed image does not stop the loop.
    images.forEach { imageData ->
        val success = ImageCatalogParser.downloadAndSaveImage(
            subCatalogFolder,
            imageData.fileName,
            imageData.filePath
        )

        if (success) {
            successCount++
            AppLogger.d("ImageCatalog", "✅ Downloaded: ${imageData.fileName} to $catalogName")
        } else {
            failCount++
            AppLogger.e("ImageCatalog", "❌ Failed to download: ${imageData.fileName}")
        }
    }

    // A missing position falls back to the 1-based list index, so a third image with no position
    // gets 3. Explicit positions are kept as given, even if they equal another image's fallback.
    val manifestImages = images.mapIndexed { index, imageData ->
        ManifestImage(
            fileName = imageData.fileName,
            position = imageData.position ?: (index + 1)
        )
    }

    // imageCount counts only successful downloads and can be lower than the number of listed
    // images.
    ImageCatalogParser.saveCatalogReplacingLevel(
        context,
        CatalogManifestEntry(
            id = catalogMessage.id,
            name = catalogName,
            levelId = catalogMessage.levelId,
            imageCount = successCount,
            updatedAt = System.currentTimeMillis(),
            images = manifestImages
        )
    )

    withContext(Dispatchers.Main) {
        PrefManager.saveString(context, "pref_catalog_id", catalogMessage.id.toString())
        PrefManager.saveString(context, "pref_catalog_name", catalogMessage.name)

        // A single failure downgrades the status. For example, 5 images with 1 failure send
        // partial_success with the message "Downloaded: 4, Failed: 1". An empty image list sends
        // success with 0 and 0.
        val ackStatus = if (failCount == 0) "success" else "partial_success"
        val ackMessage = "Downloaded: $successCount, Failed: $failCount"

        onSendAck?.let { send ->
            ImageCatalogParser.sendAcknowledgement(
                catalogMessage.action,
                catalogMessage.reqId,
                ackStatus,
                ackMessage,
                merchantName,
                posName,
                serialNumber,
                send
            )
        }

        AppLogger.d("ImageCatalog", "✅ Image catalog download completed - $ackMessage")
    }
}
