package com.mellatix.displaypolposhtml.model.parser

/**
 * Root wrapper for the scheduler JSON message.
 */
data class CatalogSchedulerMessage(
    val Action: String = "",
    val IsResponse: Boolean = false,
    val Msg: String = "",
    val Name: String = "",
    val Id: Int = 0,
    val ReqId: String = "",
    val ScheduleCatalogInfo: ScheduleCatalogInfo? = null
)
