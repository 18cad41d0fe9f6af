package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * The htmldoc message. Each item names one HTML file by its DownloadPath and OrgFileName.
 */
data class HtmlDocMessage(
    @SerializedName("HtmlDocs") val htmlDocs: List<HtmlDocZip> = emptyList()
)
