/*
 * Tests the TMS server dialog opened from ControlPanelActivity's TMS row. One test walks the
 * validation order field by field with Refresh Settings, then saves and checks the four
 * preferences, the info labels, the log line and Clear Logs; another checks the API key visibility
 * toggle. Two tests run a TmsWebSocketServer on a free local port through withServer, fill the
 * dialog for it, and check Test Connection, Connect starting ConnectionService and logging in,
 * Disconnect, and that the login still happens when the dialog is dismissed right after Connect.
 * withServer shuts down MainActivityKiosk's shared client and stops the server in finally, even
 * when an assertion fails.
 */
package com.mellatix.displaypolposhtml.dialog.controlpanel

import android.app.Dialog
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.activity.ControlPanelActivity
import com.mellatix.displaypolposhtml.activity.MainActivityKiosk
import com.mellatix.displaypolposhtml.service.ConnectionService
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tms.TmsWebSocketServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TmsServerDialogTest {

    /**
     * Application context whose preferences and started services the tests inspect.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opened from the control panel's TMS Server row. */
    private fun open(): Dialog {
        // Each call builds a fresh activity and dialog.
        val a = Robolectric.buildActivity(ControlPanelActivity::class.java).setup().get()
        a.findViewById<View>(R.id.rowTmsStatus)!!.performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.edit(id: Int) = findViewById<EditText>(id)!!
    private fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Dialog.tap(id: Int) = findViewById<View>(id)!!.performClick()

    private fun Dialog.fill(port: Int) {
        edit(R.id.etServerUrl).setText("ws://127.0.0.1:$port")
        edit(R.id.etMerchantId).setText("M-1")
        edit(R.id.etApiKey).setText("K-1")
        edit(R.id.etPosId).setText("POS-7")
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Polls for up to ten seconds with 50 ms sleeps, idling the main looper each round, then
        // asserts so a timeout fails the test.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        assertTrue(condition())
    }

    @Test
    fun configIsValidatedInOrderSavedShownAndLogged() {
        val d = open()
        listOf(
            Triple(R.id.etServerUrl, "", "Server URL is required"),
            Triple(R.id.etServerUrl, "http://tms:1", "URL must start with ws:// or wss://"),
            Triple(R.id.etServerUrl, "ws://tms:1", "Merchant ID is required"),
            Triple(R.id.etMerchantId, "M-1", "API Key is required"),
            Triple(R.id.etApiKey, "K-1", "POS ID is required")
        ).forEach { (field, value, message) ->
            d.edit(field).setText(value)
            // Refresh Settings is the button that validates and saves.
            d.tap(R.id.btnRefreshSettings)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }

        d.edit(R.id.etPosId).setText("POS-7")
        d.edit(R.id.etStoreId).setText("S-9")
        d.tap(R.id.btnRefreshSettings)
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        // Each saved value lands in its preference and on its info label; the merchant ID goes to
        // pref_merchant_name and the POS ID to pref_pos_name.
        listOf(
            Triple("pref_server_url", R.id.tvInfoUrl, "ws://tms:1"),
            Triple("pref_merchant_name", R.id.tvInfoMid, "M-1"),
            Triple("pref_pos_name", R.id.tvInfoPosId, "POS-7"),
            Triple("pref_store_id", R.id.tvInfoStoreId, "S-9")
        ).forEach { (key, label, value) ->
            assertEquals(value, PrefManager.getString(app, key))
            assertEquals(value, d.text(label))
        }

        // The save wrote a log line; Clear Logs replaces the log.
        idle()
        // Checked with contains, since more text follows "at" in the log line.
        assertTrue(d.text(R.id.tvLogs).contains("Settings saved at"))
        d.tap(R.id.btnClearLogs)
        // Clear Logs replaces the whole log with this one line.
        assertEquals("Logs cleared.", d.text(R.id.tvLogs))
    }

    @Test
    fun keyToggleShowsAndHidesTheKey() {
        val d = open()
        val key = d.edit(R.id.etApiKey)
        // The key starts hidden.
        assertTrue(key.transformationMethod is PasswordTransformationMethod)
        d.tap(R.id.btnToggleApiKey)
        assertTrue(key.transformationMethod is HideReturnsTransformationMethod)
        d.tap(R.id.btnToggleApiKey)
        assertTrue(key.transformationMethod is PasswordTransformationMethod)
    }

    /** Runs [block] on the dialog filled in for a TMS stand-in on a free port, then stops both sides. */
    private fun withServer(block: (TmsWebSocketServer, Dialog) -> Unit) {
        // Port 0 lets the system pick a free port; start() binds on another thread.
        val server = TmsWebSocketServer("127.0.0.1", 0, "M-1", "K-1").apply { start() }
        try {
            // Waits until the server reports the port it actually bound.
            while (server.port == 0) Thread.sleep(20)
            block(server, open().apply { fill(server.port) })
        } finally {
            // Safe call, since a test may end before any client exists.
            MainActivityKiosk.webSocketClient?.shutdown()
            // Waits up to 1000 ms for the server to stop.
            server.stop(1000)
        }
    }

    @Test
    fun connectStartsTheServiceAndLogsInThenTestAndDisconnectReport() {
        withServer { server, d ->
            // Test tries the entered URL itself, with no client connected yet
            d.tap(R.id.btnTestConnection)
            // A "Testing connection..." toast shows first; the wait ends when it is replaced by
            // the result.
            waitUntil { ShadowToast.getTextOfLatestToast() != "Testing connection..." }
            assertEquals("✓ Server is reachable", ShadowToast.getTextOfLatestToast())
            // Testing does not create the shared client.
            assertNull(MainActivityKiosk.webSocketClient)

            d.tap(R.id.btnConnect)
            // Runs main-looper tasks due within the next 800 ms, after which the service start has
            // been recorded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
            // Robolectric records the started service's intent; nextStartedService takes it off
            // the queue.
            assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
            val end = System.currentTimeMillis() + 10_000
            // Waits in real time, up to ten seconds, until the server has received a message
            // containing the quoted "Login" string.
            while (server.received.none { "\"Login\"" in it } && System.currentTimeMillis() < end) Thread.sleep(50)
            // Then runs looper tasks due within 3 s so the status label catches up with the login.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
            assertEquals("Connected", d.text(R.id.tvStatus))

            // Tests again now that a client is connected.
            d.tap(R.id.btnTestConnection)
            waitUntil { ShadowToast.getTextOfLatestToast() != "Testing connection..." }
            assertEquals("✓ Server is reachable", ShadowToast.getTextOfLatestToast())

            d.tap(R.id.btnDisconnect)
            // Disconnect sets the status and clears the shared client without any idling.
            assertEquals("Disconnected", d.text(R.id.tvStatus))
            assertNull(MainActivityKiosk.webSocketClient)
        }
    }

    @Test
    fun connectCarriesOnWhenTheDialogClosesAtOnce() {
        withServer { server, d ->
            d.tap(R.id.btnConnect)
            // Dismissed before the looper has run any of Connect's queued work.
            d.dismiss()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
            // The login still reaches the server.
            waitUntil { server.received.any { "\"Login\"" in it } }
        }
    }
}
