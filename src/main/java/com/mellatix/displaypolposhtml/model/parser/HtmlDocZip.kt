/*
 * Gson model of one zipped HTML document entry, mapping capitalized JSON keys onto Kotlin
 * properties.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * Each field has a default, so a missing key yields an empty string or zero size.
 */
data class HtmlDocZip(
    @SerializedName("DownloadPath")   val downloadPath   : String = "",
    @SerializedName("Name")           val name           : String = "",
    @SerializedName("SystemFileName") val systemFileName : String = "",
    @SerializedName("OrgFileName")    val orgFileName    : String = "",
    @SerializedName("FileSize")       val fileSize       : Long   = 0L
)
