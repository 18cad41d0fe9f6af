package com.mellatix.displaypolposhtml.model.parser

/**
 * An unset FileSize reads as 0, the same as an empty file.
 */
data class HtmlDocZip(
    val DownloadPath   : String = "",
    val Name           : String = "",
    val SystemFileName : String = "",
    val OrgFileName    : String = "",
    val FileSize       : Long   = 0L
)
