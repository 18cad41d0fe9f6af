/*
 * Gson model of a JSON message whose HtmlDocZips array becomes HtmlDocZip items, alongside action,
 * response flag, text, name and request id.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * With every field defaulted, a message lacking HtmlDocZips still parses, giving an empty list.
 */
data class HtmlDocZipMessage(
    @SerializedName("Action")      val action       : String = "",
    @SerializedName("IsResponse")  val isResponse   : Boolean = false,
    @SerializedName("Msg")         val msg          : String = "",
    @SerializedName("Name")        val name         : String = "",
    @SerializedName("Id")          val id           : String = "",
    @SerializedName("HtmlDocZips") val htmlDocZips  : List<HtmlDocZip> = emptyList(),
    @SerializedName("ReqId")       val reqId        : String = ""
)
