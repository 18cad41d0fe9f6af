package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * One image of a catalogue structure. Position stays null when not given, and the download then
 * falls back on the image's 1-based index.
 */
data class ImageData(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("Name") val name: String = "",
    @SerializedName("Position") val position: Int? = null,
    @SerializedName("FileName") val fileName: String = "",
    @SerializedName("FilePath") val filePath: String = ""
)
