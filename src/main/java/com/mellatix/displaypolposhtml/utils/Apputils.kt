package com.mellatix.displaypolposhtml.utils

import android.content.Context
import android.os.Build
import com.mellatix.displaypolposhtml.model.DeviceInfoModel
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Small helpers shared by the dialogs and the server client.
 */
object Apputils {

    /** True when the text parses as a JSON object or array. */
    fun isJson(text: String): Boolean =
        runCatching { JSONObject(text) }.isSuccess || runCatching { JSONArray(text) }.isSuccess

    fun logDebug(tag: String, msg: String) = AppLogger.d(tag, msg)

    /** Bytes [c] takes in UTF-8; each half of a surrogate pair counts 2, the pair's 4 between them. */
    fun utf8Length(c: Char): Int = when {
        c.code < 0x80 -> 1
        c.code < 0x800 || Character.isSurrogate(c) -> 2
        else -> 3
    }

    /** The trimmed text as an Int, or the default when it is not one. */
    fun safeInt(text: String, default: Int = 0): Int = text.trim().toIntOrNull() ?: default

    /** True for a ws:// or wss:// URL (any case) with a host. */
    fun isValidWebSocketUrl(url: String): Boolean = try {
        val uri = URI(url)
        (uri.scheme.equals("ws", true) || uri.scheme.equals("wss", true)) && !uri.host.isNullOrEmpty()
    } catch (_: Exception) {
        false
    }

    /** This device's screen, model and app version, as sent in the Login packets. */
    fun getDeviceInfo(context: Context): DeviceInfoModel {
        val metrics = context.resources.displayMetrics
        return DeviceInfoModel(
            width = metrics.widthPixels,
            height = metrics.heightPixels,
            deviceActive = true,
            deviceType = "Android",
            deviceModelNo = Build.MODEL,
            deviceHardware = Build.HARDWARE,
            deviceSoftwareVersion = AppUtilsCommon.getAppVersion(context)
        )
    }
}
