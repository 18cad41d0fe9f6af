package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * Root wrapper for the scheduler JSON message.
 */
data class CatalogSchedulerMessage(
    @SerializedName("Action") val action: String = "",
    val IsResponse: Boolean = false,
    val Msg: String = "",
    val Name: String = "",
    val Id: Int = 0,
    val ReqId: String = "",
    @SerializedName("ScheduleCatalogInfo") val scheduleCatalogInfo: ScheduleCatalogInfo? = null
)
