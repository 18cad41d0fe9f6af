/*
 * Gson model of a named catalog structure and its images; Position stays null rather than 0 when
 * the key is absent.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

data class StructureData(
	@SerializedName("CatalogStructureName") val catalogStructureName : String = "",
	@SerializedName("Position") val position : Int? = null,
	@SerializedName("ImageData") val imageData : List<ImageData> = listOf()
)
