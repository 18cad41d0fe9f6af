/*
 * Manifest model wrapping a list of catalog entries, empty when absent.
 */
package com.mellatix.displaypolposhtml.model.parser

data class CatalogManifest(
    val catalogs: List<CatalogManifestEntry> = emptyList()
)
