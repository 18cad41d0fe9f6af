package com.mellatix.displaypolposhtml.database.repository

import android.content.ContentValues
import android.content.Context
import com.mellatix.displaypolposhtml.database.AppDatabase
import com.mellatix.displaypolposhtml.database.entity.ContentEntity
import com.mellatix.displaypolposhtml.database.readAll
import com.mellatix.displaypolposhtml.database.str
import java.io.File

/** The content table: the media of the scheduler structures. Calls block. */
class ContentRepository private constructor(private val context: Context, private val db: AppDatabase) {

    companion object {
        private const val TABLE = "content"

        @Volatile private var instance: ContentRepository? = null

        /** One repository per [AppDatabase] helper, so per application context. */
        fun getInstance(context: Context): ContentRepository {
            val db = AppDatabase.getInstance(context)
            return instance?.takeIf { it.db === db } ?: ContentRepository(context.applicationContext, db).also { instance = it }
        }
    }

    fun insertAll(list: List<ContentEntity>) = db.inTransaction { tx ->
        list.forEach { e ->
            tx.insert(TABLE, null, ContentValues().apply {
                put("catalogId", e.catalogId)
                put("fileId", e.fileId)
                put("fileName", e.fileName)
                put("position", e.position)
                put("originalFileName", e.originalFileName)
                put("filePath", e.filePath)
                put("localFileName", e.localFileName)
                put("localPath", e.localPath)
            })
        }
    }

    fun deleteAll() {
        db.writableDatabase.delete(TABLE, null, null)
    }

    /**
     * The folders holding the downloaded files, relative to filesDir, e.g. "catalogscheduler/Summer",
     * each once. Failed downloads (empty localPath) and paths outside filesDir give none. The rows
     * stay; deleteAll removes them.
     */
    fun deleteAllReturnPaths(): List<String> {
        val prefix = context.filesDir.absolutePath + File.separator
        return db.readableDatabase
            .query(true, TABLE, arrayOf("localPath"), "localPath != ?", arrayOf(""), null, null, null, null)
            .readAll { File(it.str("localPath")).parent ?: "" }
            .filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix) }
            .distinct()
    }

    /** The downloaded files of [catalogId] that still exist, ordered by position. */
    fun getPlayableFiles(catalogId: String): List<File> =
        db.readableDatabase
            .query(TABLE, arrayOf("localPath"), "catalogId = ? AND localPath != ?", arrayOf(catalogId, ""),
                null, null, "position, id")
            .readAll { File(it.str("localPath")) }
            .filter { it.isFile }
}
