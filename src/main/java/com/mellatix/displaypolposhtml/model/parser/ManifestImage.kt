package com.mellatix.displaypolposhtml.model.parser

// Image data with position
data class ManifestImage(
    val fileName: String = "",
    val position: Int = 0
)
