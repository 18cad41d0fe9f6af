/*
 * Keeps the scheduler table in step with lists of SchedulerEntity. insertAll writes a whole batch
 * inside one inTransaction call and deleteAll clears the table. getAll and getActive both read
 * every row through query, sorted by id. getAll defers the read into a cold flow that queries
 * again on each collection, while getActive reads at once and filters in memory. The companion
 * keeps one instance and replaces it when AppDatabase.getInstance hands back a different helper
 * object.
 */
package com.mellatix.displaypolposhtml.database.repository

import android.content.ContentValues
import android.content.Context
import com.mellatix.displaypolposhtml.database.AppDatabase
import com.mellatix.displaypolposhtml.database.entity.SchedulerEntity
import com.mellatix.displaypolposhtml.database.readAll
import com.mellatix.displaypolposhtml.database.str
import com.mellatix.displaypolposhtml.database.long
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The scheduler table. Calls block, so callers run them off the main thread. */
class SchedulerRepository private constructor(private val db: AppDatabase) {

    companion object {
        private const val TABLE = "scheduler"

        @Volatile private var instance: SchedulerRepository? = null

        /** One repository per [AppDatabase] helper, so per application context. */
        fun getInstance(context: Context): SchedulerRepository {
            val db = AppDatabase.getInstance(context)
            // Reuse depends on object identity (===), not equality, so a repository built on
            // another helper is dropped and replaced.
            return instance?.takeIf { it.db === db } ?: SchedulerRepository(db).also { instance = it }
        }
    }

    /** All rows in insertion order, read when the flow is collected. */
    fun getAll(): Flow<List<SchedulerEntity>> = flow { emit(query()) }

    /**
     * Every column but id is written, so e.id never reaches the table; an empty list makes no
     * inserts.
     */
    fun insertAll(list: List<SchedulerEntity>) = db.inTransaction { tx ->
        list.forEach { e ->
            tx.insert(TABLE, null, ContentValues().apply {
                put("schedulerId", e.schedulerId)
                put("schedulerName", e.schedulerName)
                put("catalogId", e.catalogId)
                put("catalogName", e.catalogName)
                put("catalogStructureName", e.catalogStructureName)
                put("structureId", e.structureId)
                put("startTime", e.startTime)
                put("endTime", e.endTime)
            })
        }
    }

    fun deleteAll() {
        db.writableDatabase.delete(TABLE, null, null)
    }

    /** The first scheduler whose window holds [now] ("HH:mm"), or null. */
    fun getActive(now: String): SchedulerEntity? = query().firstOrNull { it.isActiveAt(now) }

    /**
     * Reads the whole table with all columns on each call, so getActive scans every row, not just
     * the matching ones.
     */
    private fun query(): List<SchedulerEntity> =
        db.readableDatabase.query(TABLE, null, null, null, null, null, "id").readAll { c ->
            SchedulerEntity(
                id                   = c.long("id"),
                schedulerId          = c.str("schedulerId"),
                schedulerName        = c.str("schedulerName"),
                catalogId            = c.str("catalogId"),
                catalogName          = c.str("catalogName"),
                catalogStructureName = c.str("catalogStructureName"),
                structureId          = c.str("structureId"),
                startTime            = c.str("startTime"),
                endTime              = c.str("endTime")
            )
        }
}
