/*
 * Holds an image catalog message that Gson fills from capitalized JSON keys; a missing key keeps
 * its default, so catalogInfo stays null.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

data class ImageCatalogMessage(
    @SerializedName("Action") val action: String = "",
    @SerializedName("Name") val name: String = "",
    @SerializedName("ReqId") val reqId: String = "",
    @SerializedName("Id") val id: Long = 0L,
    @SerializedName("LevelId") val levelId: Int = 0,

    @SerializedName("CatalogInfo") val catalogInfo: CatalogInfo? = null
)
