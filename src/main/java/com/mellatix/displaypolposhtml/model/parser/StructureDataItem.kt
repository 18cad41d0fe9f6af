package com.mellatix.displaypolposhtml.model.parser

/**
 * Position defaults to 0 here, so an omitted position reads as 0. ImageData defaults to empty.
 */
data class StructureDataItem(
    val StartTime: String = "",
    val EndTime: String = "",
    val StructureId: Int = 0,
    val CatalogId: Int = 0,
    val CatalogStructureName: String = "",
    val CatalogName: String = "",
    val Position: Int = 0,
    val ImageData: List<ImageDataItem> = emptyList()
)
