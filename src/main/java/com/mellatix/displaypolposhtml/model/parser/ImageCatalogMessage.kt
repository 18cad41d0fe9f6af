package com.mellatix.displaypolposhtml.model.parser

/**
 * Every field has a default. CatalogInfo stays null unless one is supplied.
 */
data class ImageCatalogMessage(
    val Action: String = "",
    val Name: String = "",
    val ReqId: String = "",
    val Id: Long = 0L,
    val LevelId: Int = 0,

    val CatalogInfo: CatalogInfo? = null
)
