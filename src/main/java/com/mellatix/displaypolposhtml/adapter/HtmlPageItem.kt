package com.mellatix.displaypolposhtml.adapter

/** One HTML file under filesDir; relativePath is relative to filesDir. */
data class HtmlPageItem(
    val name: String,
    val sizeBytes: Long,
    val relativePath: String
)
