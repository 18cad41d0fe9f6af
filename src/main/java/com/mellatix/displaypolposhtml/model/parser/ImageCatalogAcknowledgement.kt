package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/** Acknowledgement sent back to the server after a catalogue download. */
data class ImageCatalogAcknowledgement(
    @SerializedName("Destination") val destination: String = "",
    @SerializedName("Action") val action: String = "",
    @SerializedName("ReqId") val reqId: String = "",
    @SerializedName("Status") val status: String = "",
    @SerializedName("Message") val message: String = "",
    @SerializedName("MerchantName") val merchantName: String = "",
    @SerializedName("PosName") val posName: String = "",
    @SerializedName("SerialNumber") val serialNumber: String = ""
)
