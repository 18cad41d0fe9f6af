package com.mellatix.displaypolposhtml.model.parser

/**
 * One catalog entry of a catalog manifest.
 */
data class CatalogManifestEntry(
    val id: Long         = 0L,
    val name: String     = "",
    val levelId: Int     = 0,
    val imageCount: Int  = 0,
    val updatedAt: Long  = 0L,
    val images: List<ManifestImage> = emptyList()
)
