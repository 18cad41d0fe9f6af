package com.mellatix.displaypolposhtml.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Device facts shown on the control panel and sent to the server.
 */
object AppUtilsCommon {

    /** The versionName of this package, "" on failure. */
    fun getAppVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Exception) {
        ""
    }

    /** The first non-loopback IPv4 address, "" when there is none. */
    fun getIpAddress(): String = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
            ?.hostAddress ?: ""
    } catch (_: Exception) {
        ""
    }

    /** The device serial where readable, else ANDROID_ID, else "". */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getSerialNumber(context: Context): String {
        val serial = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            ) Build.getSerial() else ""
        } catch (_: Exception) {
            ""
        }
        if (!serial.isNullOrEmpty() && !serial.equals(Build.UNKNOWN, ignoreCase = true)) return serial
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
