/*
 * Shows a three-page dialog that fills its edit fields from PrefManager, lets the user check and
 * save them, and starts or stops the socket client in MainActivityKiosk.webSocketClient, which
 * other code shares. onCreate inflates the binding first, then loadConfig fills the fields, then
 * the four setup steps attach listeners, and only then does the one-second status poll start. A
 * connect validates the fields, saves them and shuts down the old client. After delays it starts
 * ConnectionService and builds a new ServerWebSocketClient from the saved preferences rather than
 * from the fields. Log lines are always added through mainHandler, which dismiss clears.
 */
package com.mellatix.displaypolposhtml.dialog.controlpanel

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.activity.MainActivityKiosk
import com.mellatix.displaypolposhtml.connection.server.ServerWebSocketClient
import com.mellatix.displaypolposhtml.databinding.DialogTmsServerBinding
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.service.ConnectionService
import com.mellatix.displaypolposhtml.utils.Apputils

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * TMS / Server control dialog.
 *
 * Tabs:
 *  • Status  – live connection state + action buttons
 *  • Config  – editable server URL, credentials and auto-connect toggle
 *  • Logs    – in-memory connection event log
 */
class TmsServerDialog(context: Context) : Dialog(context) {

    companion object {
        /**
         * Used by loadConfig only when no server URL has been saved, so the field is never shown
         * blank on first display.
         */
        private val DEFAULT_SERVER_URL = MainActivityKiosk.DEFAULT_SERVER_URL
        private const val TAG = "TmsServerDialog"
    }

    /**
     * Set in onCreate; every handler and posted block reads it, so none of them may run before
     * onCreate.
     */
    private lateinit var binding: DialogTmsServerBinding
    /**
     * Bound to the main looper so posted blocks may touch views. It carries the poll, every log
     * entry, the connect result check and the test result, and dismiss empties it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** Carries the connect steps: dismiss leaves them to run, since the old client is already shut down */
    private val connectHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the whole log text for this dialog instance only. Each entry adds one line and the
     * view is reset to the full text, so the text grows until Clear is tapped.
     */
    private val logBuilder = StringBuilder()
    private var currentTab = 0
    /**
     * Starts false, so the first tap on the eye button shows the key in plain text.
     */
    private var isApiKeyVisible = false

    /** Refreshes the status every second */
    private val statusPollRunnable = object : Runnable {
        override fun run() {
            refreshStatus()
            // Re-posting after each refresh keeps one pending poll at a time; removing it from
            // mainHandler in dismiss is the only way the chain ends.
            mainHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The platform requires this before setContentView, and calling it later throws, so the
        // order of these two steps must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Lifts StrictMode checks for the thread running onCreate, so disk or network calls made
        // on the main thread raise no penalty.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder().permitAll().build()
        )

        binding = DialogTmsServerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 92% of the screen, for example 1080 px gives 993.6, truncated to 993 px; height
        // follows the content.
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.92).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Resizing keeps the config fields above the soft keyboard instead of letting it cover
        // them.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Runs before the tab setups so fields and info labels already hold saved values when
        // listeners attach.
        loadConfig()
        setupTabs()
        setupStatusTab()
        setupConfigTab()
        setupLogsTab()

        binding.btnClose.setOnClickListener { dismiss() }

        // Start polling status
        mainHandler.post(statusPollRunnable)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Config loading
    // ─────────────────────────────────────────────────────────────────────────

    private fun loadConfig() {
        // An empty saved URL falls back to DEFAULT_SERVER_URL; the other values have no fallback
        // and stay blank.
        val savedUrl = PrefManager.getString(context, "pref_server_url")
        val url = if (savedUrl.isEmpty()) DEFAULT_SERVER_URL else savedUrl

        val merchant = PrefManager.getString(context, "pref_merchant_name")
        val posId    = PrefManager.getString(context, "pref_pos_name")
        val apiKey   = PrefManager.getString(context, "pref_api_key")
        val storeId  = PrefManager.getString(context, "pref_store_id")
        val autoConn = PrefManager.getBoolean(context, "pref_auto_connect")

        // Populate fields
        binding.etServerUrl.setText(url)
        binding.etMerchantId.setText(merchant)
        binding.etPosId.setText(posId)
        binding.etApiKey.setText(apiKey)
        binding.etStoreId.setText(storeId)
        binding.switchAutoConnect.isChecked = autoConn

        // Sync info labels
        binding.tvInfoUrl.text      = if (url.isNotEmpty()) url else "—"
        // An empty value shows a dash rather than a blank label; the save button applies the same
        // rule later.
        binding.tvInfoMid.text      = if (merchant.isNotEmpty()) merchant else "—"
        binding.tvInfoPosId.text    = if (posId.isNotEmpty()) posId else "—"
        binding.tvInfoStoreId.text  = if (storeId.isNotEmpty()) storeId else "—"
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Tabs
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupTabs() {
        // Indexes must match the ViewFlipper child order: 0 Status, 1 Config, 2 Logs.
        binding.tabStatus.setOnClickListener { switchTab(0) }
        binding.tabConfig.setOnClickListener { switchTab(1) }
        binding.tabLogs.setOnClickListener   { switchTab(2) }
        // Opens on Status so the live state is shown first.
        switchTab(0)
    }

    private fun switchTab(index: Int) {
        currentTab = index
        binding.viewFlipper.displayedChild = index

        // Colours are looked up on every switch; only the tab whose index matches gets the active
        // colour and bold text.
        val activeColor   = ContextCompat.getColor(context, R.color.cp_toolbar_bg)
        val inactiveColor = ContextCompat.getColor(context, R.color.cp_section_label)

        // Status tab
        binding.tabStatusIcon.imageTintList  = ColorStateList.valueOf(if (index == 0) activeColor else inactiveColor)
        binding.tabStatusLabel.setTextColor(if (index == 0) activeColor else inactiveColor)
        binding.tabStatusLabel.setTypeface(if (index == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

        // Config tab
        binding.tabConfigIcon.imageTintList  = ColorStateList.valueOf(if (index == 1) activeColor else inactiveColor)
        binding.tabConfigLabel.setTextColor(if (index == 1) activeColor else inactiveColor)
        binding.tabConfigLabel.setTypeface(if (index == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

        // Logs tab
        binding.tabLogsIcon.imageTintList  = ColorStateList.valueOf(if (index == 2) activeColor else inactiveColor)
        binding.tabLogsLabel.setTextColor(if (index == 2) activeColor else inactiveColor)
        binding.tabLogsLabel.setTypeface(if (index == 2) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  STATUS TAB
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupStatusTab() {
        binding.btnConnect.setOnClickListener {
            handleConnect()
        }

        binding.btnDisconnect.setOnClickListener {
            handleDisconnect()
        }

        binding.btnTestConnection.setOnClickListener {
            testConnection()
        }

        // Initial status
        refreshStatus()
    }

    private fun refreshStatus() {
        // A null client counts as disconnected, as does one that exists but is not open.
        val isConnected = MainActivityKiosk.webSocketClient?.isOpen == true

        if (isConnected) {
            binding.statusDot.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#4CAF50"))
            binding.tvStatus.text = "Connected"
            binding.tvStatus.setTextColor(Color.parseColor("#2E7D32"))
            binding.tvStatusBadge.visibility = View.VISIBLE
            // The time shown is when this refresh ran, updated every second while open, not a time
            // sent by the server.
            binding.tvLastSync.text = "Last sync: ${currentTime()}"
            // Only one of Connect and Disconnect is visible at a time, chosen by the open state.
            binding.btnConnect.visibility    = View.GONE
            binding.btnDisconnect.visibility = View.VISIBLE
        } else {
            binding.statusDot.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
            binding.tvStatus.text = "Disconnected"
            binding.tvStatus.setTextColor(Color.parseColor("#757575"))
            binding.tvStatusBadge.visibility = View.GONE
            binding.tvLastSync.text = "Not connected"
            binding.btnConnect.visibility    = View.VISIBLE
            binding.btnDisconnect.visibility = View.GONE
        }
    }

    /**
     * Timeline after a tap: validate, save, then shut down the old client. connectViaService runs
     * at +500 ms and creates the new client 300 ms later, at about +800 ms, even if the dialog has
     * been closed by then. The result is checked at +3500 ms.
     */
    private fun handleConnect() {
        // Validate config first
        if (!validateConfig()) return

        // Save settings
        saveConfig()

        // The URL is logged from the field as typed, before any trimming.
        appendLog("Connecting to ${binding.etServerUrl.text}...")
        binding.statusDot.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor("#FF9800"))
        binding.tvStatus.text = "Connecting..."
        binding.tvStatus.setTextColor(Color.parseColor("#FF9800"))
        // Both buttons are hidden while connecting, but the next poll tick, at most a second
        // later, redraws the state from the client and shows Connect again while no client is
        // open.
        binding.btnConnect.visibility    = View.GONE
        binding.btnDisconnect.visibility = View.GONE

        // Shutdown existing connection first
        MainActivityKiosk.webSocketClient?.shutdown()
        // Clearing the reference makes the poll show disconnected and lets connectViaService start
        // from no client.
        MainActivityKiosk.webSocketClient = null

        // Small delay then reconnect
        connectHandler.postDelayed({
            // Reads the values saveConfig just stored, so saving must happen before this runs.
            connectViaService()
            // Posted on mainHandler, not connectHandler, so closing the dialog cancels this check
            // while the connect itself goes on; 500 + 3000 gives the +3500 ms in the timeline.
            mainHandler.postDelayed({
                refreshStatus()
                val connected = MainActivityKiosk.webSocketClient?.isOpen == true
                appendLog(if (connected) "✓ Connected successfully" else "✗ Connection failed")
            }, 3000)
        }, 500)
    }

    private fun handleDisconnect() {
        MainActivityKiosk.webSocketClient?.shutdown()
        MainActivityKiosk.webSocketClient = null
        // Also clears the saved connected flag, which the connect path does not set here.
        PrefManager.saveBoolean(context, "pref_is_connected", false)
        appendLog("Disconnected")
        // Refreshed at once so the buttons change without waiting for the next poll.
        refreshStatus()
        Toast.makeText(context, "Disconnected from server", Toast.LENGTH_SHORT).show()
    }

    private fun connectViaService() {
        // ifEmpty { return } returns from connectViaService itself, so a missing URL, merchant,
        // key or POS ID skips both the service start and the new client with no log line; the
        // store ID may be empty.
        val url      = PrefManager.getString(context, "pref_server_url").ifEmpty { return }
        val merchant = PrefManager.getString(context, "pref_merchant_name").ifEmpty { return }
        val apiKey   = PrefManager.getString(context, "pref_api_key").ifEmpty { return }
        val posId    = PrefManager.getString(context, "pref_pos_name").ifEmpty { return }
        val storeId  = PrefManager.getString(context, "pref_store_id")
        val deviceInfo = Apputils.getDeviceInfo(context)

        // Start connection service
        val serviceIntent = Intent(context, ConnectionService::class.java)
        // From API 26 a background start must go through startForegroundService; older versions
        // use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }

        // Runs 300 ms after the service start on connectHandler, so dismiss does not cancel it.
        connectHandler.postDelayed({
            // Any client present by now is closed and replaced, so the shared reference holds one
            // client at a time.
            MainActivityKiosk.webSocketClient?.close()
            MainActivityKiosk.webSocketClient = null
            try {
                // A malformed URL makes URI throw; the catch logs the message and the reference
                // stays null.
                MainActivityKiosk.webSocketClient = ServerWebSocketClient(
                    URI(url), merchant, apiKey, posId, context, ServerWebSocketClient.DEFAULT_PING_INTERVAL, deviceInfo, null, storeId
                )
                // Java-WebSocket's connect returns at once and opens on its own thread, so success
                // is only known at the later check.
                MainActivityKiosk.webSocketClient?.connect()
                appendLog("Connection attempt started")
            } catch (e: Exception) {
                appendLog("✗ Error: ${e.message}")
            }
        }, 300)
    }

    /**
     * A throw-away client, which never logs in, tries the entered URL for up to 2000 ms off the main
     * thread; the shared client is left as it is.
     */
    private fun testConnection() {
        // Tests the URL as typed in the field, so an unsaved URL can be tried without changing
        // preferences.
        val url = binding.etServerUrl.text?.toString()?.trim() ?: ""
        if (url.isEmpty()) {
            Toast.makeText(context, "Enter a server URL first", Toast.LENGTH_SHORT).show()
            // Jumps to Config so the user lands on the empty URL field.
            switchTab(1)
            return
        }
        appendLog("Testing connection to $url...")
        Toast.makeText(context, "Testing connection...", Toast.LENGTH_SHORT).show()

        // A worker thread is needed because connectBlocking can hold the caller for up to two
        // seconds.
        Thread {
            val isConnected = try {
                // The callbacks are left empty because only whether the open succeeds within the
                // timeout matters.
                object : WebSocketClient(URI(url)) {
                    override fun onOpen(handshakedata: ServerHandshake?) {}
                    override fun onMessage(message: String?) {}
                    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
                    override fun onError(ex: Exception?) {}
                }.let { probe -> probe.connectBlocking(2, TimeUnit.SECONDS).also { probe.close() } }
            } catch (_: Exception) { false }
            // The result goes back to the main thread for the toast and log; if the dialog was
            // dismissed first, this post was already cleared and nothing is shown.
            mainHandler.post {
                val msg = if (isConnected) "✓ Server is reachable" else "✗ Server unreachable"
                appendLog(msg)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  CONFIG TAB
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupConfigTab() {
        // API Key visibility toggle
        binding.btnToggleApiKey.setOnClickListener {
            isApiKeyVisible = !isApiKeyVisible
            // HideReturns shows the text as typed; Password masks each character.
            binding.etApiKey.transformationMethod = if (isApiKeyVisible)
                HideReturnsTransformationMethod.getInstance()
            else
                PasswordTransformationMethod.getInstance()
            // Move cursor to end
            binding.etApiKey.setSelection(binding.etApiKey.text?.length ?: 0)
            // The icon follows the same flag, so it always matches the current masking.
            binding.btnToggleApiKey.setImageResource(
                if (isApiKeyVisible) R.drawable.ic_eye_on else R.drawable.ic_eye_off
            )
        }

        // Save settings button
        binding.btnRefreshSettings.setOnClickListener {
            // A failed check leaves the saved preferences and labels unchanged.
            if (!validateConfig()) return@setOnClickListener

            // Only the preferences are written; an open client keeps its old settings until the
            // next connect.
            saveConfig()

            // Update the info labels
            binding.tvInfoUrl.text     = binding.etServerUrl.text?.toString().orEmpty().let { if (it.isEmpty()) "—" else it }
            // Labels follow the same dash-for-empty rule as loadConfig.
            binding.tvInfoMid.text     = binding.etMerchantId.text?.toString().orEmpty().let { if (it.isEmpty()) "—" else it }
            binding.tvInfoPosId.text   = binding.etPosId.text?.toString().orEmpty().let { if (it.isEmpty()) "—" else it }
            binding.tvInfoStoreId.text = binding.etStoreId.text?.toString().orEmpty().let { if (it.isEmpty()) "—" else it }

            appendLog("Settings saved at ${currentTime()}")
            Toast.makeText(context, "Settings saved", Toast.LENGTH_SHORT).show()
            switchTab(0) // Go back to status
        }
    }

    /**
     * Fields are checked in order and the first failure wins: its toast shows, Config opens and
     * that field gets focus. The store ID is never checked, so it may be empty.
     */
    private fun validateConfig(): Boolean {
        val url      = binding.etServerUrl.text?.toString()?.trim().orEmpty()
        val merchant = binding.etMerchantId.text?.toString()?.trim().orEmpty()
        val apiKey   = binding.etApiKey.text?.toString()?.trim().orEmpty()
        val posId    = binding.etPosId.text?.toString()?.trim().orEmpty()

        if (url.isEmpty()) {
            Toast.makeText(context, "Server URL is required", Toast.LENGTH_SHORT).show()
            switchTab(1); binding.etServerUrl.requestFocus(); return false
        }
        // The format rule lives in Apputils; this only reports the result.
        if (!Apputils.isValidWebSocketUrl(url)) {
            Toast.makeText(context, "URL must start with ws:// or wss://", Toast.LENGTH_SHORT).show()
            switchTab(1); binding.etServerUrl.requestFocus(); return false
        }
        if (merchant.isEmpty()) {
            Toast.makeText(context, "Merchant ID is required", Toast.LENGTH_SHORT).show()
            switchTab(1); binding.etMerchantId.requestFocus(); return false
        }
        if (apiKey.isEmpty()) {
            Toast.makeText(context, "API Key is required", Toast.LENGTH_SHORT).show()
            switchTab(1); binding.etApiKey.requestFocus(); return false
        }
        if (posId.isEmpty()) {
            Toast.makeText(context, "POS ID is required", Toast.LENGTH_SHORT).show()
            switchTab(1); binding.etPosId.requestFocus(); return false
        }
        return true
    }

    /**
     * Values are stored trimmed; connectViaService reads these keys back, so anything typed but
     * not saved is never used to connect.
     */
    private fun saveConfig() {
        PrefManager.saveString(context, "pref_server_url",
            binding.etServerUrl.text?.toString()?.trim().orEmpty())
        PrefManager.saveString(context, "pref_merchant_name",
            binding.etMerchantId.text?.toString()?.trim().orEmpty())
        PrefManager.saveString(context, "pref_pos_name",
            binding.etPosId.text?.toString()?.trim().orEmpty())
        PrefManager.saveString(context, "pref_store_id",
            binding.etStoreId.text?.toString()?.trim().orEmpty())
        PrefManager.saveString(context, "pref_api_key",
            binding.etApiKey.text?.toString()?.trim().orEmpty())
        // Only stored here; the shown code does not start a connection from this flag.
        PrefManager.saveBoolean(context, "pref_auto_connect",
            binding.switchAutoConnect.isChecked)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  LOGS TAB
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupLogsTab() {
        // Clears the stored text too, so the next entry starts a fresh log instead of bringing
        // back old lines.
        binding.btnClearLogs.setOnClickListener {
            logBuilder.clear()
            binding.tvLogs.text = "Logs cleared."
        }
    }

    /**
     * Posting lets worker threads and delayed steps call this. The timestamp is taken when the
     * post runs, not when the call was made.
     */
    private fun appendLog(message: String, addTimestamp: Boolean = true) {
        mainHandler.post {
            val entry = if (addTimestamp) "[${currentTime()}] $message" else message
            logBuilder.appendLine(entry)
            binding.tvLogs.text = logBuilder.toString()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun currentTime(): String =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    /**
     * removeCallbacksAndMessages(null) drops every pending post on mainHandler. This stops the
     * poll, any queued log entries, the connect result check and any test result still waiting.
     * The connect steps on connectHandler still run, so a connect tapped just before closing is
     * carried through.
     */
    override fun dismiss() {
        mainHandler.removeCallbacks(statusPollRunnable)
        mainHandler.removeCallbacksAndMessages(null)
        super.dismiss()
    }
}
