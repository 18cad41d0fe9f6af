package com.mellatix.displaypolposhtml.model.parser

/**
 * Position is nullable here, so "not given" stays distinct from position 0.
 */
data class StructureData(
	val CatalogStructureName : String = "",
	val Position : Int? = null,
	val ImageData : List<ImageData> = listOf()
)
