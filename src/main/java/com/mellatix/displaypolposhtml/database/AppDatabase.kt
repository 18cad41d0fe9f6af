package com.mellatix.displaypolposhtml.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's SQLite store: the scheduler and content rows of the last catalogscheduler message, and
 * the statistics of scheduled playback runs. Column names match the entity property names.
 */
class AppDatabase(context: Context) : SQLiteOpenHelper(context, "eventum.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE scheduler (id INTEGER PRIMARY KEY AUTOINCREMENT, schedulerId TEXT NOT NULL, " +
                    "schedulerName TEXT NOT NULL, catalogId TEXT NOT NULL, catalogName TEXT NOT NULL, " +
                    "catalogStructureName TEXT NOT NULL, structureId TEXT NOT NULL, startTime TEXT NOT NULL, " +
                    "endTime TEXT NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE content (id INTEGER PRIMARY KEY AUTOINCREMENT, catalogId TEXT NOT NULL, " +
                    "fileId TEXT NOT NULL, fileName TEXT NOT NULL, position INTEGER NOT NULL, " +
                    "originalFileName TEXT NOT NULL, filePath TEXT NOT NULL, localFileName TEXT NOT NULL, " +
                    "localPath TEXT NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE statistics (id INTEGER PRIMARY KEY AUTOINCREMENT, schedulerName TEXT NOT NULL, " +
                    "catalogName TEXT NOT NULL, startDate TEXT NOT NULL, endDate TEXT NOT NULL, " +
                    "createDate TEXT NOT NULL, cycleCount INTEGER NOT NULL, interruptCount INTEGER NOT NULL, " +
                    "interruptTime INTEGER NOT NULL, totalRunningTime INTEGER NOT NULL)"
        )
    }

    // Version 1 is the only schema so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Runs [block] in one transaction; it is rolled back when [block] throws. */
    fun inTransaction(block: (SQLiteDatabase) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        private var instance: AppDatabase? = null
        private var owner: Context? = null

        /**
         * One helper per application context, shared by the repositories. A new application
         * context (each Robolectric test has one) gets a new helper.
         */
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            val app = context.applicationContext
            if (owner !== app) {
                instance?.close()
                instance = AppDatabase(app)
                owner = app
            }
            return instance!!
        }
    }
}

internal fun Cursor.str(column: String): String = getString(getColumnIndexOrThrow(column))
internal fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

/** Reads every row with [map], then closes the cursor. */
internal fun <T> Cursor.readAll(map: (Cursor) -> T): List<T> = use { c ->
    buildList { while (c.moveToNext()) add(map(c)) }
}
