package com.mellatix.displaypolposhtml.database.entity

/** One scheduled playback run. interruptTime and totalRunningTime are in milliseconds. */
data class StatisticsEntity(
    val id: Long = 0,
    val schedulerName: String,
    val catalogName: String,
    val startDate: String,
    val endDate: String,
    val createDate: String,
    val cycleCount: Int = 0,
    val interruptCount: Int = 0,
    val interruptTime: Long = 0,
    val totalRunningTime: Long = 0
)
