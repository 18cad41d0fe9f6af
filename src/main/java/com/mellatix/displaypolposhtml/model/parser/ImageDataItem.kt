/*
 * Holds one image entry parsed by Gson; a key absent from the JSON leaves its field at zero or an
 * empty string.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

data class ImageDataItem(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("Name") val name: String = "",
    @SerializedName("Position") val position: Int = 0,
    @SerializedName("FileName") val fileName: String = "",
    @SerializedName("FilePath") val filePath: String = ""
)
