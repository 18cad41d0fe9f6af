package com.mellatix.displaypolposhtml.model

import com.google.gson.annotations.SerializedName

/**
 * The device's screen and build facts, sent inside LoginData as DeviceInfo.
 */
data class DeviceInfoModel(
    @SerializedName("Width") val width: Int? = null,
    @SerializedName("Height") val height: Int? = null,
    @SerializedName("DeviceActive") val deviceActive: Boolean = true,
    @SerializedName("DeviceType") val deviceType: String? = null,
    @SerializedName("DeviceModelNo") val deviceModelNo: String? = null,
    @SerializedName("DeviceHardware") val deviceHardware: String? = null,
    @SerializedName("DeviceSoftwareVersion") val deviceSoftwareVersion: String? = null
)
