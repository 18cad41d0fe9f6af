package com.mellatix.displaypolposhtml.model

import com.google.gson.annotations.SerializedName

/**
 * The Login, deviceinfoinsertupdate and PING packets. Fields a packet leaves out stay "";
 * DeviceInfo is always given.
 */
data class LoginData(
    @SerializedName("Action") val action: String = "",
    @SerializedName("MerchantName") val merchantName: String = "",
    @SerializedName("Key") val key: String = "",
    @SerializedName("PosName") val posName: String = "",
    @SerializedName("Model") val model: String = "",
    @SerializedName("EmiNo") val emiNo: String = "",
    @SerializedName("DeviceInfo") val deviceInfo: DeviceInfoModel,
    @SerializedName("CatalogueName") val catalogueName: String = "",
    @SerializedName("HtmlCatalogName") val htmlCatalogName: String = "",
    @SerializedName("ZipCatalogueName") val zipCatalogueName: String = "",
    @SerializedName("StoreId") val storeId: String = ""
)
