package com.mellatix.displaypolposhtml.model.parser

/**
 * All fields default to empty strings or 0, so a no-argument instance is valid.
 */
data class ImageDataItem(
    val Id: Int = 0,
    val Name: String = "",
    val Position: Int = 0,
    val FileName: String = "",
    val FilePath: String = ""
)
