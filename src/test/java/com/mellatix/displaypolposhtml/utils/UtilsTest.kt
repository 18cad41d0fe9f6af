/*
 * Robolectric tests covering Apputils' WebSocket URL check and integer parsing, AppLogger's file
 * line format after init, and DeviceHealthMonitor's battery and CPU figures read from a sticky
 * battery broadcast.
 */
package com.mellatix.displaypolposhtml.utils

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UtilsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun webSocketUrlNeedsWsSchemeAndHost() {
        // The scheme check ignores case, since WSS is accepted, and a path after the host is
        // allowed.
        listOf("ws://10.0.0.5:11063", "WSS://tms.example.com/socket").forEach {
            assertTrue(it, Apputils.isValidWebSocketUrl(it))
        }
        // Rejected here are a wrong scheme, a missing host (with or without a path), a missing
        // scheme and a space in the host.
        listOf("http://tms.example.com", "ws://", "ws:///path", "tms.example.com:11063", "ws://bad host").forEach {
            assertFalse(it, Apputils.isValidWebSocketUrl(it))
        }
    }

    @Test
    fun safeIntTrimsAndFallsBack() {
        assertEquals(42, Apputils.safeInt(" 42 "))
        assertEquals(0, Apputils.safeInt("abc"))
        assertEquals(30, Apputils.safeInt("", 30))
        assertEquals(5, Apputils.safeInt("4.5", 5))
    }

    @Test
    fun loggerAppendsTimestampedLineAfterInit() {
        AppLogger.init(context)
        AppLogger.send("server", "PING", "{\"Key\":\"***\"}")

        val file = AppLogger.logFile()
        assertNotNull(file)
        val last = file!!.readLines().last()
        // The timestamp has millisecond precision, then come level D, the tag, an arrow, the
        // bracketed action and the payload exactly as passed.
        val pattern = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3} D/server: → \[PING] \{"Key":"\*\*\*"}""")
        assertTrue(last, pattern.matches(last))
    }

    @Test
    fun healthReportReadsBatteryAndCores() {
        // Level 50 of scale 200 must yield 25, so the percentage is scaled by EXTRA_SCALE and is
        // not the raw level.
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        )

        val report = DeviceHealthMonitor.getDeviceHealthReport(context)

        assertTrue(report.cpuInfo.numberOfCores > 0)
        assertEquals(25, report.batteryInfo.batteryPercentage)
        assertTrue(report.batteryInfo.isCharging)
    }
}
