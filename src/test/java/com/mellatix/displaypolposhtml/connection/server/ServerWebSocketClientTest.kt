/*
 * Tests the TMS client against a local TmsWebSocketServer set up with merchant Shop and key K1,
 * which records every text message it receives, in order. Each test starts the server on port 0,
 * waits until it reports its bound port, then connects a client for Shop, POS-1 and store S-9
 * whose listener turns every callback into a string in events. waitUntil drives both the main
 * looper and real time, because callbacks can come from socket threads or from tasks on the main
 * looper, and it fails after 10 s. tearDown shuts the client down before stopping the server.
 */
package com.mellatix.displaypolposhtml.connection.server

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mellatix.displaypolposhtml.utils.Apputils
import com.mellatix.displaypolposhtml.utils.DebugLogManager
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import tms.TmsWebSocketServer

/**
 * The TMS client against the TMS stand-in (stubs/tms) over a real socket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ServerWebSocketClientTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * A CopyOnWriteArrayList is used because callbacks can arrive on the client's socket threads
     * while the test thread reads the list.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : ServerWebSocketListener {
        override fun onWebSocketConnected() { events.add("connected") }
        override fun onWebSocketDisconnected(reason: String) { events.add("disconnected:$reason") }
        override fun onWebSocketError(error: String) { events.add("error:$error") }
        override fun onWebSocketReconnecting(attempt: Int) { events.add("reconnecting:$attempt") }
        override fun onHtmlDocumentLoaded() {}
        override fun onPlayAudioFile(fileName: String) {}
    }

    private lateinit var server: TmsWebSocketServer
    private var client: ServerWebSocketClient? = null

    private fun startServerAndConnect(key: String, pingMillis: Long = 60_000L) {
        // Port 0 lets the system pick a free port. server.port stays 0 until the server is bound,
        // and waitUntil waits for that.
        server = TmsWebSocketServer("127.0.0.1", 0, "Shop", "K1")
        server.start()
        waitUntil { server.port > 0 }
        connect(key, pingMillis)
    }

    private fun connect(key: String, pingMillis: Long = 60_000L) {
        client = ServerWebSocketClient(
            URI("ws://127.0.0.1:${server.port}"), "Shop", key, "POS-1", context, pingMillis,
            Apputils.getDeviceInfo(context), listener, "S-9"
        ).also { it.connect() }
    }

    /**
     * Each pass runs the due main-looper tasks and sleeps 50 ms. The condition is then asserted
     * once more, so a timeout fails with a message.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue("condition not met within 10 s", condition())
    }

    private fun packets(action: String): List<JsonObject> = server.received
        .map { JsonParser.parseString(it).asJsonObject }
        .filter { it.get("Action").asString == action }

    @After
    fun tearDown() {
        client?.shutdown()
        if (::server.isInitialized) server.stop(1000)
    }

    @Test
    fun loginAndDeviceInfoAreSentAndLoginSuccessConnects() {
        startServerAndConnect("K1")
        waitUntil { "connected" in events && packets("deviceinfoinsertupdate").isNotEmpty() }

        // Login must be the first packet and device info the second.
        assertEquals(
            listOf("Login", "deviceinfoinsertupdate"),
            server.received.take(2).map { JsonParser.parseString(it).asJsonObject.get("Action").asString }
        )
        (packets("Login") + packets("deviceinfoinsertupdate")).forEach {
            assertEquals("Shop", it.get("MerchantName").asString)
            assertEquals("K1", it.get("Key").asString)
            assertEquals("POS-1", it.get("PosName").asString)
            assertEquals("S-9", it.get("StoreId").asString)
        }
        // The app log shows the packets with the key masked
        val logged = ShadowLog.getLogsForTag("server").map { it.msg }
        // Packets are logged under the tag server with the key shown as ***, and no logged line
        // may contain the real key.
        assertTrue(logged.any { it.startsWith("→ [Login]") && it.contains("\"Key\":\"***\"") })
        assertTrue(logged.none { it.contains("\"Key\":\"K1\"") })
    }

    @Test
    fun invalidKeyReportsAuthFailureAndNeverReconnects() {
        startServerAndConnect("wrong")
        waitUntil { events.any { it.startsWith("disconnected:") } }
        // The short sleep lets a late reconnect be scheduled, and ten seconds of looper time then
        // run any that was, so no reconnecting event means none was planned.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        assertTrue(events.toString(), "error:Authentication failed: invalid key" in events)
        assertTrue(events.toString(), "disconnected:Authentication failed - Please check your credentials" in events)
        assertFalse(events.toString(), "connected" in events)
        assertTrue(events.toString(), events.none { it.startsWith("reconnecting:") })
        // Exactly one Login shows that no retry was attempted.
        assertEquals(1, packets("Login").size)
    }

    @Test
    fun pingIsSentWithTheKeyAndAnsweredWithPong() {
        DebugLogManager.clear()
        // A 200 ms ping interval makes a PING due quickly. The PONG is looked for in the debug
        // log, which is cleared first so entries from earlier tests cannot match.
        startServerAndConnect("K1", pingMillis = 200L)
        waitUntil {
            packets("PING").isNotEmpty() &&
                DebugLogManager.getEntries().any { it.contains("\"Action\":\"PONG\"") }
        }

        assertEquals("K1", packets("PING").first().get("Key").asString)
    }

    /** The health scheduler's send, called directly: its interval is a fixed minute. */
    @Test
    fun deviceInfoHistoryCarriesHealthValues() {
        startServerAndConnect("K1")
        waitUntil { "connected" in events }
        // Reflection reaches the private method. The packet's Data field is itself a JSON string,
        // so it is parsed a second time.
        ServerWebSocketClient::class.java.getDeclaredMethod("sendDeviceHealthPacket")
            .apply { isAccessible = true }.invoke(client)
        waitUntil { packets("deviceinfohistory").isNotEmpty() }

        val packet = packets("deviceinfohistory").first()
        val data = JsonParser.parseString(packet.get("Data").asString).asJsonObject
        assertEquals("S-9", packet.get("StoreId").asString)
        // numberOfCores must equal the JVM's processor count.
        assertEquals(Runtime.getRuntime().availableProcessors(), data.get("numberOfCores").asInt)
        assertTrue(data.has("batteryPercentage") && data.has("networkType"))
    }

    @Test
    fun serverStopDisconnectsAndStartsTheFirstReconnect() {
        startServerAndConnect("K1")
        waitUntil { "connected" in events }

        // Stopping the server drops the link. By the time a reconnect is seen, only the first
        // attempt, numbered 1, is expected.
        server.stop(1000)
        waitUntil { events.any { it.startsWith("reconnecting:") } }

        assertTrue(events.toString(), events.any { it.startsWith("disconnected:") })
        assertEquals(listOf("reconnecting:1"), events.filter { it.startsWith("reconnecting:") })
    }

    @Test
    fun shutdownStopsAConnectInProgressAndAPendingReconnect() {
        // Shut down before the socket opens: it closes instead of logging in
        startServerAndConnect("K1")
        client!!.shutdown()
        waitUntil { events.any { it.startsWith("disconnected:") } }
        assertTrue(packets("Login").isEmpty())
        assertFalse(events.toString(), "connected" in events)

        // Shut down while a reconnect waits: it never runs
        connect("K1")
        waitUntil { "connected" in events }
        server.stop(1000)
        waitUntil { events.any { it.startsWith("reconnecting:") } }
        // This shutdown comes while the reconnect waits. events is cleared so only later callbacks
        // count, and ten seconds of looper time plus half a second of real time give a
        // still-scheduled reconnect time to fire.
        client!!.shutdown()
        events.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(500)
        assertTrue(events.toString(), events.isEmpty())
    }
}
