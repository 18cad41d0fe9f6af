package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/** The CatalogInfo object of a catalogue message. */
data class CatalogInfo(
    @SerializedName("StructureData") val structureData: List<StructureData> = emptyList()
)
