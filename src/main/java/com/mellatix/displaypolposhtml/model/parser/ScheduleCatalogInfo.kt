package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

// Schedule catalog information
data class ScheduleCatalogInfo(
    @SerializedName("SchedulerId") val schedulerId: Int = 0,
    @SerializedName("SchedulerName") val schedulerName: String = "",
    @SerializedName("CatalogInfo") val catalogInfo: List<CatalogInfoItem> = listOf()
)
