/*
 * Launches the kiosk and feeds it input over each link it listens on: HTTP on the USB port 5555
 * and on the configured Wi-Fi port, a serial device, and a watched folder. After each input it
 * reads back the JavaScript the page WebView last ran. Serial and folder input arrive after an
 * unknown delay, so those tests resend or poll until the expected call appears or their loop runs
 * out, and then assert once. Each test saves its preferences before start(), because the kiosk
 * reads them at launch.
 */
package com.mellatix.displaypolposhtml.connection

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mellatix.displaypolposhtml.StartKiosk
import com.mellatix.displaypolposhtml.activity.MainActivityKiosk
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.service.ConnectionService
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Each POS link, as the kiosk starts it, hands its events to the page's onPosEvent(type, data). */
@RunWith(RobolectricTestRunner::class)
class PosLinksTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = "http://127.0.0.1:5555"
    /**
     * Matches the port saved in start(), which launch waits on before it returns.
     */
    private val wifi = "http://127.0.0.1:18931"
    private var kiosk: ActivityController<MainActivityKiosk>? = null
    private var service: ServiceController<ConnectionService>? = null

    private fun start() {
        PrefManager.saveString(app, "pref_wifi_port", "18931")
        StartKiosk.launch().let { kiosk = it.first; service = it.second }
    }

    @After
    fun stop() {
        kiosk?.destroy()
        service?.destroy()
    }

    /** The last JavaScript the page ran, after the main looper has run what the links posted. */
    private fun js(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        val root = kiosk!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return shadowOf(root.getChildAt(0) as WebView).lastEvaluatedJavascript
    }

    /**
     * Connection: close asks for the socket to end after one response. A body is written through
     * the output stream, and the request completes when its response is read.
     */
    private fun call(method: String, url: String, body: String? = null) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            readTimeout = 5000
            setRequestProperty("Connection", "close")
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toByteArray()) }
            }
        }

    /**
     * Reading the whole body waits for the server's reply before the test looks at the page.
     */
    private fun text(c: HttpURLConnection) = c.inputStream.bufferedReader().readText()

    @Test
    fun usbSocketKnownPathsReachThePageUnknownOnlyAnswers() {
        start()
        // An unknown path still gets the answer ok, but the page receives nothing.
        assertEquals("ok", text(call("GET", "$usb/nosuch?x=1")))
        assertNull(js())
        // A CORS preflight on an event path is answered and fires nothing
        assertEquals("*", call("OPTIONS", "$usb/submitbill").getHeaderField("Access-Control-Allow-Origin"))
        assertNull(js())
        // The lowercase path submitbill is reported as SubmitBill. GET query parameters arrive as
        // a JSON object with string values, escaped inside the JavaScript string argument.
        assertEquals("ok", text(call("GET", "$usb/submitbill?x=1")))
        assertEquals("""onPosEvent("SubmitBill", "{\"x\":\"1\"}")""", js())
        // Content-Length counts the UTF-8 bytes, not the chars
        text(call("POST", "$usb/DisplayTotal", "total=5 café"))
        assertEquals("""onPosEvent("DisplayTotal", "total=5 café")""", js())
    }

    @Test
    fun wifiAnswersCorsAndHandsGetAndPostDataToThePage() {
        start()
        // The preflight gets 200 with an open origin header, and the page receives nothing.
        val preflight = call("OPTIONS", "$wifi/pay")
        assertEquals(200, preflight.responseCode)
        assertEquals("*", preflight.getHeaderField("Access-Control-Allow-Origin"))
        assertNull(js())
        text(call("GET", "$wifi/pay?amount=5"))
        // The Wi-Fi link reports /pay under the type wifi, not under a name taken from the path.
        assertEquals("""onPosEvent("wifi", "{\"amount\":\"5\"}")""", js())
        text(call("POST", "$wifi/pay", "amount=6 café"))
        assertEquals("""onPosEvent("wifi", "amount=6 café")""", js())
    }

    @Test
    fun savedSettingsMoveTheWifiServerToTheSavedPort() {
        start()
        PrefManager.saveString(app, "pref_wifi_port", "18933")
        // The broadcast makes the kiosk reread the saved port. The loop then gives the new port up
        // to 2 s of real time to accept connections.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.mellatix.eventum.CONNECTION_SETTINGS_CHANGED"))
        shadowOf(Looper.getMainLooper()).idle()
        repeat(100) { if (runCatching { Socket("127.0.0.1", 18933).close() }.isFailure) Thread.sleep(20) }
        text(call("GET", "http://127.0.0.1:18933/pay?n=1"))
        assertEquals("""onPosEvent("wifi", "{\"n\":\"1\"}")""", js())
        // The old port must refuse connections afterwards, which shows the server moved instead of
        // a second one starting.
        assertTrue(runCatching { Socket("127.0.0.1", 18931).close() }.isFailure)
    }

    @Test
    fun serialLineFromPtyReachesThePage() {
        val dir = Files.createTempDirectory("tty").toFile().apply { deleteOnExit() }
        // socat joins two pseudo-terminals: the kiosk opens ttyV0 and the test writes to ttyV1,
        // whose data comes out at ttyV0. raw and echo=0 keep the line unchanged and stop it from
        // coming back to the writer.
        val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$dir/ttyV0", "pty,raw,echo=0,link=$dir/ttyV1").start()
        try {
            repeat(100) { if (!File(dir, "ttyV0").exists() || !File(dir, "ttyV1").exists()) Thread.sleep(50) }
            PrefManager.saveBoolean(app, "pref_usb2_auto_connect", true)
            PrefManager.saveString(app, "pref_usb2_device", "$dir/ttyV0")
            PrefManager.saveInt(app, "pref_usb2_baudrate", 9600)
            start()
            val expected = """onPosEvent("serial", "PAY 12")"""
            // Written until read: a line sent before the port is open may be dropped.
            repeat(50) { if (js() != expected) File(dir, "ttyV1").writeText("PAY 12\r\n").also { Thread.sleep(100) } }
            assertEquals(expected, js())
        } finally {
            socat.destroy()
        }
    }

    @Test
    fun mtpFileReachesThePageAndIsDeleted() {
        val dir = Files.createTempDirectory("mtp").toFile().apply { deleteOnExit() }
        PrefManager.saveString(app, "pref_mtp_folder", dir.path)
        start()
        val file = File(dir, "bill.txt").apply { writeText("TOTAL 9.99") }
        val expected = """onPosEvent("mtp", "TOTAL 9.99")"""
        // The folder is polled for up to 10 s of real time. The file must be gone once its text
        // has reached the page.
        repeat(200) { if (js() != expected) Thread.sleep(50) }
        assertEquals(expected, js())
        assertFalse(file.exists())
    }
}
