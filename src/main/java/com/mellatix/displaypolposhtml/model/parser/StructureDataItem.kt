/*
 * Holds one catalog structure entry with its start and end times kept as strings and its image
 * items, read by Gson.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

data class StructureDataItem(
    @SerializedName("StartTime") val startTime: String = "",
    @SerializedName("EndTime") val endTime: String = "",
    @SerializedName("StructureId") val structureId: Int = 0,
    @SerializedName("CatalogId") val catalogId: Int = 0,
    @SerializedName("CatalogStructureName") val catalogStructureName: String = "",
    @SerializedName("CatalogName") val catalogName: String = "",
    val Position: Int = 0,
    @SerializedName("ImageData") val imageData: List<ImageDataItem> = emptyList()
)
