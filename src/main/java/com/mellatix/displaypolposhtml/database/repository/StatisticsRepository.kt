package com.mellatix.displaypolposhtml.database.repository

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.mellatix.displaypolposhtml.database.AppDatabase
import com.mellatix.displaypolposhtml.database.entity.StatisticsEntity
import com.mellatix.displaypolposhtml.database.long
import com.mellatix.displaypolposhtml.database.readAll
import com.mellatix.displaypolposhtml.database.str

/** The statistics table: one row per scheduled playback run. Calls block. */
class StatisticsRepository private constructor(private val db: AppDatabase) {

    companion object {
        private const val TABLE = "statistics"

        @Volatile private var instance: StatisticsRepository? = null

        /** One repository per [AppDatabase] helper, so per application context. */
        fun getInstance(context: Context): StatisticsRepository {
            val db = AppDatabase.getInstance(context)
            return instance?.takeIf { it.db === db } ?: StatisticsRepository(db).also { instance = it }
        }
    }

    /** Inserts [e] without its id and returns the new row id. */
    fun insert(e: StatisticsEntity): Long = db.writableDatabase.insert(TABLE, null, values(e))

    /** Rewrites the row with [e]'s id, adding it again if it was deleted. */
    fun update(e: StatisticsEntity) {
        db.writableDatabase.insertWithOnConflict(TABLE, null, values(e).apply { put("id", e.id) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** All runs, newest first. */
    fun getAll(): List<StatisticsEntity> = query(null, null)

    /** The run with [id], or null when there is none (after a Clear All). */
    fun get(id: Long): StatisticsEntity? = query("id = ?", arrayOf(id.toString())).firstOrNull()

    private fun query(selection: String?, args: Array<String>?): List<StatisticsEntity> =
        db.readableDatabase.query(TABLE, null, selection, args, null, null, "id DESC").readAll { c ->
            StatisticsEntity(
                id               = c.long("id"),
                schedulerName    = c.str("schedulerName"),
                catalogName      = c.str("catalogName"),
                startDate        = c.str("startDate"),
                endDate          = c.str("endDate"),
                createDate       = c.str("createDate"),
                cycleCount       = c.long("cycleCount").toInt(),
                interruptCount   = c.long("interruptCount").toInt(),
                interruptTime    = c.long("interruptTime"),
                totalRunningTime = c.long("totalRunningTime")
            )
        }

    fun deleteAll() {
        db.writableDatabase.delete(TABLE, null, null)
    }

    private fun values(e: StatisticsEntity) = ContentValues().apply {
        put("schedulerName", e.schedulerName)
        put("catalogName", e.catalogName)
        put("startDate", e.startDate)
        put("endDate", e.endDate)
        put("createDate", e.createDate)
        put("cycleCount", e.cycleCount)
        put("interruptCount", e.interruptCount)
        put("interruptTime", e.interruptTime)
        put("totalRunningTime", e.totalRunningTime)
    }
}
