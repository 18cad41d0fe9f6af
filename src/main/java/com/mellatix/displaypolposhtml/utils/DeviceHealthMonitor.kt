/*
 * Takes a one-shot snapshot of device health. getDeviceHealthReport calls one reader per area.
 * Each reader catches its own exception, logs a warning (the CPU reader does so silently) and
 * returns its default data class, so one failing source does not stop the others. Storage is
 * reported in GB and memory in MB, with percentages rounded to two decimals by round2. The CPU
 * figure comes from two /proc/stat samples, which makes the whole call block for about 200 ms.
 */
package com.mellatix.displaypolposhtml.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.StatFs
import java.io.File

/**
 * Reads battery, storage, memory, CPU and network state for the deviceinfohistory packet.
 * Every read falls back to zero / "Unknown" when it fails.
 */
object DeviceHealthMonitor {

    private const val TAG = "DeviceHealth"
    private const val CPU_SAMPLE_MS = 200L
    /**
     * GB is a Double so storage divides into fractional GB. MB is a Long, so memory figures are
     * truncated to whole MB.
     */
    private const val GB = 1024.0 * 1024.0 * 1024.0
    private const val MB = 1024L * 1024L

    /**
     * The defaults are the values reported when a read fails.
     */
    data class BatteryInfo(
        val batteryPercentage: Int = 0,
        val isCharging: Boolean = false,
        val batteryHealth: String = "Unknown",
        val temperature: Float = 0f,   // °C
        val voltage: Int = 0           // mV
    )

    data class StorageInfo(
        val totalStorage: Double = 0.0,       // GB
        val availableStorage: Double = 0.0,
        val usedStorage: Double = 0.0,
        val storagePercentage: Double = 0.0
    )

    data class MemoryInfo(
        val totalMemory: Long = 0L,           // MB
        val availableMemory: Long = 0L,
        val usedMemory: Long = 0L,
        val memoryPercentage: Double = 0.0,
        val isLowMemory: Boolean = false
    )

    data class CpuInfo(val cpuUsage: Double = 0.0, val numberOfCores: Int = 0)

    data class NetworkInfo(val isConnected: Boolean = false, val networkType: String = "Unknown")

    data class TemperatureInfo(val batteryTemperature: Float = 0f)

    data class DeviceHealthReport(
        val batteryInfo: BatteryInfo,
        val storageInfo: StorageInfo,
        val memoryInfo: MemoryInfo,
        val cpuInfo: CpuInfo,
        val networkInfo: NetworkInfo,
        val temperatureInfo: TemperatureInfo
    )

    /** Takes about CPU_SAMPLE_MS, for the two /proc/stat reads; call it off the main thread. */
    fun getDeviceHealthReport(context: Context): DeviceHealthReport {
        /**
         * Battery is read once, and its temperature is reused for TemperatureInfo.
         */
        val battery = readBattery(context)
        return DeviceHealthReport(
            batteryInfo = battery,
            storageInfo = readStorage(context),
            memoryInfo = readMemory(context),
            cpuInfo = CpuInfo(readCpuUsage(), Runtime.getRuntime().availableProcessors()),
            networkInfo = readNetwork(context),
            temperatureInfo = TemperatureInfo(battery.temperature)
        )
    }

    private fun readBattery(context: Context): BatteryInfo = try {
        // With a null receiver this only returns the last sticky battery broadcast and registers
        // nothing.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (intent == null) BatteryInfo() else {
            // A missing extra reads as -1, which the percentage check turns into 0.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // The percentage uses integer math, e.g. level 45 of scale 50 gives 90. FULL counts as
            // charging. Temperature arrives in tenths of a degree, so 312 becomes 31.2.
            BatteryInfo(
                batteryPercentage = if (level >= 0 && scale > 0) (level * 100 / scale).coerceIn(0, 100) else 0,
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL,
                batteryHealth = healthName(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)),
                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f,
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
            )
        }
    } catch (e: Exception) {
        AppLogger.w(TAG, "Battery read failed: ${e.message}")
        BatteryInfo()
    }

    private fun healthName(health: Int): String = when (health) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheat"
        BatteryManager.BATTERY_HEALTH_DEAD -> "Dead"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Over voltage"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Failure"
        BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
        else -> "Unknown"
    }

    private fun readStorage(context: Context): StorageInfo = try {
        val stat = StatFs(context.filesDir.path)
        // For example, 64 GB total and 16 available give 48 used and 75.0 percent. Rounding
        // happens last, so used is computed from the unrounded values.
        val total = stat.totalBytes / GB
        val available = stat.availableBytes / GB
        val used = total - available
        StorageInfo(
            totalStorage = round2(total),
            availableStorage = round2(available),
            usedStorage = round2(used),
            storagePercentage = if (total > 0) round2(used * 100 / total) else 0.0
        )
    } catch (e: Exception) {
        AppLogger.w(TAG, "Storage read failed: ${e.message}")
        StorageInfo()
    }

    private fun readMemory(context: Context): MemoryInfo = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Integer division truncates to whole MB. The percentage uses 100.0 to stay in floating
        // point, e.g. 4096 total and 1024 available give 75.0.
        val total = info.totalMem / MB
        val available = info.availMem / MB
        val used = total - available
        MemoryInfo(
            totalMemory = total,
            availableMemory = available,
            usedMemory = used,
            memoryPercentage = if (total > 0) round2(used * 100.0 / total) else 0.0,
            isLowMemory = info.lowMemory
        )
    } catch (e: Exception) {
        AppLogger.w(TAG, "Memory read failed: ${e.message}")
        MemoryInfo()
    }

    /** Busy share of all CPU time between two /proc/stat reads; 0.0 when unreadable (Android 8+). */
    private fun readCpuUsage(): Double = try {
        val first = readCpuTimes()
        if (first == null) 0.0 else {
            // The counters are cumulative since boot, so only their difference across this pause
            // measures the load.
            Thread.sleep(CPU_SAMPLE_MS)
            val second = readCpuTimes()
            val total = second?.let { it.first - first.first } ?: 0L
            val idle = second?.let { it.second - first.second } ?: 0L
            // For example, 200 jiffies elapsed with 150 of them idle gives 25.0. A failed second
            // read leaves total at 0 and returns 0.0.
            if (total > 0) round2((total - idle) * 100.0 / total) else 0.0
        }
    } catch (_: Exception) {
        0.0
    }

    // (total, idle) jiffies from the "cpu" line: idle counts idle + iowait.
    private fun readCpuTimes(): Pair<Long, Long>? {
        // Only the first line is read, which is the total over all cores.
        val line = File("/proc/stat").bufferedReader().use { it.readLine() } ?: return null
        // drop(1) removes the "cpu" label. The remaining columns start with user, nice, system,
        // idle and iowait.
        val fields = line.trim().split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }
        // Without the idle column no usage can be computed.
        if (fields.size < 4) return null
        // iowait may be absent, in which case it counts as 0.
        return fields.sum() to (fields[3] + fields.getOrElse(4) { 0L })
    }

    private fun readNetwork(context: Context): NetworkInfo = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // No active network reports "None". Connected means the network claims the internet
        // capability.
        if (caps == null) NetworkInfo(false, "None") else NetworkInfo(
            isConnected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            networkType = when {
                // The first match wins, so a network with both Wi-Fi and cellular transport shows
                // as WiFi.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                else -> "Other"
            }
        )
    } catch (e: Exception) {
        AppLogger.w(TAG, "Network read failed: ${e.message}")
        NetworkInfo()
    }

    /**
     * Math.round of a Double gives a Long, e.g. 75.4567 becomes 7546 and then 75.46.
     */
    private fun round2(value: Double): Double = Math.round(value * 100) / 100.0
}
