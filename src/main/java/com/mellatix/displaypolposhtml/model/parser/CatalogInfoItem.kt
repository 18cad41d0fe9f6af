package com.mellatix.displaypolposhtml.model.parser

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
data class CatalogInfoItem(
    val StructureData: List<StructureDataItem> = emptyList()  // Default empty list
)
