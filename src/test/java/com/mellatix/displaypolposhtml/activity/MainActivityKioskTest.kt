/*
 * Runs the whole kiosk, activity and connection service together, through StartKiosk.launch, and
 * checks what its stacked layers show. Files are written under filesDir and preferences are saved
 * before start(), because the kiosk reads them at launch; a test that changes them later calls the
 * kiosk's callback by hand. Timed behaviour is advanced with idle(ms), which moves the main
 * looper's clock and then sleeps briefly so work on other threads, such as database writes, can
 * finish. The controllers are kept in fields so that @After can destroy both after every test,
 * including one that failed.
 */
package com.mellatix.displaypolposhtml.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.StartKiosk
import com.mellatix.displaypolposhtml.connection.server.ServerWebSocketClient
import com.mellatix.displaypolposhtml.database.entity.ContentEntity
import com.mellatix.displaypolposhtml.database.entity.SchedulerEntity
import com.mellatix.displaypolposhtml.database.repository.ContentRepository
import com.mellatix.displaypolposhtml.database.repository.SchedulerRepository
import com.mellatix.displaypolposhtml.database.repository.StatisticsRepository
import com.mellatix.displaypolposhtml.dialog.controlpanel.StatisticsDialog
import com.mellatix.displaypolposhtml.model.ApiResponse
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.service.ConnectionService
import com.mellatix.displaypolposhtml.utils.Apputils
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.Request
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class MainActivityKioskTest {
    private val app = RuntimeEnvironment.getApplication()
    private var kiosk: ActivityController<MainActivityKiosk>? = null
    private var service: ServiceController<ConnectionService>? = null

    private fun start(): MainActivityKiosk {
        // launch waits until this port accepts connections, so the port must be set before the
        // kiosk starts.
        PrefManager.saveString(app, "pref_wifi_port", "18932")
        StartKiosk.launch().let { kiosk = it.first; service = it.second }
        return kiosk!!.get()
    }

    @After
    fun stop() {
        kiosk?.destroy()
        service?.destroy()
    }

    /**
     * The cast assumes the content root's first child is a ViewGroup. The layer numbers are
     * positions among that group's children: 0 is the page WebView and 1 is the ads layer.
     */
    private fun layer(k: MainActivityKiosk, index: Int): View =
        (k.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index)

    /**
     * Creates the parent folders, writes a minimal HTML body and returns the file so tests can
     * build expected paths from it.
     */
    private fun file(path: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeText("<p>") }

    @Test
    fun showsTheZipIndexOverTheHtmlFileAndReloadsOnDocumentChange() {
        // Both a plain HTML file and a zip folder exist, and the named zip wins. Within the zip
        // folder, index.html in a nested folder is chosen over a.html at its top level.
        file("html/page.html")
        file("htmlzip/shop/a.html")
        val index = file("htmlzip/shop/site/index.html")
        PrefManager.saveString(app, "pref_html_name", "page.html")
        PrefManager.saveString(app, "pref_zip_name", "shop")
        val k = start()
        val page = shadowOf(layer(k, 0) as WebView)
        assertEquals("file://${index.absolutePath}", page.lastLoadedUrl)
        // With the zip name cleared, onHtmlDocumentLoaded makes the kiosk fall back to the plain
        // HTML file named in preferences.
        PrefManager.saveString(app, "pref_zip_name", "")
        k.onHtmlDocumentLoaded()
        // The looper is drained so that any reload the callback posted has run before
        // lastLoadedUrl is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("file://${File(app.filesDir, "html/page.html").absolutePath}", page.lastLoadedUrl)
    }

    @Test
    fun scheduledAdsShowAfterTheIntervalHideOnAnEventAndCountStatistics() {
        val media = file("catalogscheduler/Promo/a.png")
        // A schedule from 00:00 to 24:00 covers the whole day, so the test passes at any
        // wall-clock time. Its catalogue id 7 links it to the single content row inserted below.
        SchedulerRepository.getInstance(app).insertAll(listOf(SchedulerEntity(
            schedulerId = "1", schedulerName = "Morning", catalogId = "7", catalogName = "Promo",
            catalogStructureName = "Promo", structureId = "1", startTime = "00:00", endTime = "24:00")))
        ContentRepository.getInstance(app).insertAll(listOf(ContentEntity(
            catalogId = "7", fileId = "1", fileName = "a", position = 1, originalFileName = "a.png",
            filePath = "", localFileName = "a.png", localPath = media.absolutePath)))
        // Intervals of 1 keep the waits short. The loop below gives the ads layer up to 100 steps
        // of 100 ms of looper time to appear.
        PrefManager.saveInt(app, "pref_ads_interval", 1)
        PrefManager.saveInt(app, "pref_sliding_interval", 1)
        val k = start()
        val ads = layer(k, 1)
        repeat(100) { if (ads.visibility != View.VISIBLE) idle(100) }
        assertEquals(View.VISIBLE, ads.visibility)
        idle(1000) // one full pass of the single item
        val event = System.currentTimeMillis()
        // A POS event hides the ads at once. The statistics row is written off the main thread, so
        // it is polled with plain sleeps rather than looper steps.
        k.onPosEvent("test", "{}")
        assertEquals(View.GONE, ads.visibility)
        val statistics = StatisticsRepository.getInstance(app)
        repeat(50) { if (statistics.getAll().firstOrNull()?.interruptCount != 1) Thread.sleep(20) }
        val row = statistics.getAll().first()
        assertEquals("Morning", row.schedulerName)
        assertEquals(1, row.cycleCount)
        assertEquals(1, row.interruptCount)
        // Clear All while the run goes on: the run's row comes back with what is counted after it.
        StatisticsDialog(k).apply { show() }.findViewById<View>(R.id.btnClearAll)!!.performClick()
        // idle(0) runs the looper tasks that are already due and sleeps 20 ms, so the clear's
        // database work can finish before the table is checked.
        repeat(50) { if (statistics.getAll().isNotEmpty()) idle(0) }
        assertTrue(statistics.getAll().isEmpty())
        repeat(100) { if (ads.visibility != View.VISIBLE) idle(100) }
        // Back after the event: the row counts the time the ads were hidden.
        repeat(50) { if (statistics.getAll().isEmpty()) Thread.sleep(20) }
        // interruptTime must be positive and no longer than the wall time since the event, so it
        // measures only the span in which the ads were hidden.
        assertTrue(statistics.getAll().single().interruptTime in 1..System.currentTimeMillis() - event)
        idle(1000)
        k.onPosEvent("test", "{}")
        repeat(50) { if (statistics.getAll().firstOrNull()?.interruptCount != 1) Thread.sleep(20) }
        val again = statistics.getAll().single()
        // The recreated row keeps the id the run had before Clear All, and its counts start over
        // from the clear: one cycle and one interruption.
        assertEquals(row.id, again.id)
        assertEquals(1, again.cycleCount)
        assertEquals(1, again.interruptCount)
    }

    @Test
    fun rotationMessagesSwitchTheCatalogueAds() {
        file("catalog/Main/a.png")
        PrefManager.saveInt(app, "pref_ads_interval", 1)
        val k = start()
        // The client gets k as its listener, but connect() is never called. onMessage is invoked
        // directly to feed rotation commands to the kiosk.
        val client = ServerWebSocketClient(URI("ws://127.0.0.1:1"), "m", "k", "p", app, 60_000L, Apputils.getDeviceInfo(app), k)
        val ads = layer(k, 1)
        client.onMessage("""{"Action":"stopRotation"}""")
        // After stopRotation, two seconds of looper time must pass without the ads layer
        // appearing.
        idle(2000)
        assertEquals(View.GONE, ads.visibility)
        client.onMessage("""{"Action":"startRotation"}""")
        repeat(100) { if (ads.visibility != View.VISIBLE) idle(100) }
        assertEquals(View.VISIBLE, ads.visibility)
    }

    /**
     * Moves the main looper clock forward by ms and runs every task due by then, then gives other
     * threads 20 ms of real time.
     */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(20)
    }

    /**
     * Wraps an ApiResponse in a successful retrofit Response. Only merchantId and isResponse vary,
     * so tests can tell a changed merchant apart from a failed fetch.
     */
    private fun fetched(merchant: String, success: Boolean = true) = Response.success(
        ApiResponse(isResponse = success, responseStatus = "SUCCESS", merchantId = merchant, key = "k", posName = "p", storeId = "s"),
        okhttp3.Response.Builder().request(Request.Builder().url("http://127.0.0.1/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").build()
    )

    @Test
    fun autoConnectNeedsEveryValueAndFetchedCredentialsReconnectOnlyWhenChanged() {
        val logins = LinkedBlockingQueue<String>()
        val listening = CountDownLatch(1)
        // A real WebSocket server on a fixed local port queues every message that contains Login,
        // so the test can see when the kiosk logs in and with which merchant.
        val tms = object : WebSocketServer(InetSocketAddress("127.0.0.1", 18764)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onMessage(conn: WebSocket, message: String) { if ("Login" in message) logins += message }
            override fun onError(conn: WebSocket?, ex: Exception) {}
            // onStart counts the latch down, so the test waits until the server is listening
            // before the kiosk tries to connect.
            override fun onStart() = listening.countDown()
        }
        // Address reuse lets the port be bound again soon after an earlier run closed it.
        tms.isReuseAddr = true
        tms.start()
        listening.await(5, TimeUnit.SECONDS)
        try {
            PrefManager.saveBoolean(app, "pref_auto_connect", true)
            PrefManager.saveString(app, "pref_server_url", "ws://127.0.0.1:18764")
            // Every value except the POS name is saved, so the auto-connect at launch must hold
            // back and leave no client.
            mapOf("pref_merchant_name" to "m", "pref_api_key" to "k", "pref_store_id" to "s").forEach { (key, value) -> PrefManager.saveString(app, key, value) }
            val k = start()
            assertNull(MainActivityKiosk.webSocketClient) // no POS name
            PrefManager.saveString(app, "pref_pos_name", "p")
            // Once the POS name is saved, a manual checkAndAutoConnect connects. The login is
            // awaited from the server's queue for up to 5 seconds.
            k.checkAndAutoConnect(false)
            assertTrue(logins.poll(5, TimeUnit.SECONDS)!!.contains("\"m\""))
            val client = MainActivityKiosk.webSocketClient!!
            // The fetched merchant matches the saved one, so the client object must stay the same.
            k.handleFetchPosDataResponse(fetched("m"))
            assertSame(client, MainActivityKiosk.webSocketClient)
            // A fetch with isResponse false leaves the saved merchant and the client untouched,
            // even though its merchant differs.
            k.handleFetchPosDataResponse(fetched("other", success = false))
            assertEquals("m", PrefManager.getString(app, "pref_merchant_name"))
            assertSame(client, MainActivityKiosk.webSocketClient)
            // A new merchant is saved and replaces the client, and the old client is closed.
            k.handleFetchPosDataResponse(fetched("m2"))
            assertEquals("m2", PrefManager.getString(app, "pref_merchant_name"))
            assertNotSame(client, MainActivityKiosk.webSocketClient)
            assertTrue(!client.isOpen)
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            tms.stop(1000)
        }
    }
}
