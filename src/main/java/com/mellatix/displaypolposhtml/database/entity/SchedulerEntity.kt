package com.mellatix.displaypolposhtml.database.entity

/** One row of the scheduler table: a structure of a catalogscheduler message with its time window. */
data class SchedulerEntity(
    val id: Long = 0,
    val schedulerId: String,
    val schedulerName: String,
    val catalogId: String,
    val catalogName: String,
    val catalogStructureName: String,
    val structureId: String,
    val startTime: String,
    val endTime: String
) {
    /**
     * The rule CatalogueDialog counts by: "HH:mm" text compares in time order, start <= now < end on
     * the first five characters, and a time shorter than five characters is never active.
     */
    fun isActiveAt(now: String): Boolean =
        startTime.length >= 5 && endTime.length >= 5 && now >= startTime.take(5) && now < endTime.take(5)
}
