package com.mellatix.displaypolposhtml.database.entity

/** One media item of a scheduler structure. localFileName and localPath are empty when its download failed. */
data class ContentEntity(
    val id: Long = 0,
    val catalogId: String,
    val fileId: String,
    val fileName: String,
    val position: Int,
    val originalFileName: String,
    val filePath: String,
    val localFileName: String,
    val localPath: String
)
