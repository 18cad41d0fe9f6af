package com.mellatix.displaypolposhtml.model.parser

/**
 * Id is a String here, unlike the Int Id of CatalogSchedulerMessage.
 */
data class HtmlDocZipMessage(
    val Action       : String = "",
    val IsResponse   : Boolean = false,
    val Msg          : String = "",
    val Name         : String = "",
    val Id           : String = "",
    val HtmlDocZips  : List<HtmlDocZip> = emptyList(),
    val ReqId        : String = ""
)
