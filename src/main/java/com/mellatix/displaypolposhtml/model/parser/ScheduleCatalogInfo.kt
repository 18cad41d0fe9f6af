package com.mellatix.displaypolposhtml.model.parser

// Schedule catalog information
data class ScheduleCatalogInfo(
    val SchedulerId: Int = 0,
    val SchedulerName: String = "",
    val CatalogInfo: List<CatalogInfoItem> = listOf()
)
