package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * The audiopack message. Each item names one audio file by its DownloadPath and OrgFileName.
 */
data class AudioPackMessage(
    @SerializedName("Audios") val audios: List<HtmlDocZip> = emptyList()
)
