/*
 * Gson model holding the list read from the JSON StructureData key.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

data class CatalogInfoItem(
    @SerializedName("StructureData") val structureData: List<StructureDataItem> = emptyList()  // Default empty list
)
