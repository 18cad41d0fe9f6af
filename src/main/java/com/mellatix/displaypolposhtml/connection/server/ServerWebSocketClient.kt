/*
 * Keeps a persistent WebSocket session open between the display device and its server. On open it
 * sends a Login packet and then a deviceinfoinsertupdate packet. Only when the server accepts the
 * Login reply does it start two single-thread schedulers that send PING and deviceinfohistory
 * packets while the socket stays open. Incoming JSON messages are routed by their Action or action
 * field to parser objects that store audio, HTML and catalogue content, and most branches end by
 * asking the listener to reload the display. On close it stops both schedulers and, unless the
 * client was shut down or login was rejected, retries with a growing delay up to five times;
 * shutdown() sets the flag that blocks both immediate and already queued retries.
 */
package com.mellatix.displaypolposhtml.connection.server

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.Toast
import com.mellatix.displaypolposhtml.model.DeviceInfoModel
import com.mellatix.displaypolposhtml.model.LoginData
import com.mellatix.displaypolposhtml.parser.AudioPackParser
import com.mellatix.displaypolposhtml.parser.CatalogSchedulerParser
import com.mellatix.displaypolposhtml.parser.HtmlActionParser
import com.mellatix.displaypolposhtml.parser.ImageCatalogParser
import com.mellatix.displaypolposhtml.parser.SingleAudioParser
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.ApkUpdater
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.AppUtilsCommon
import com.mellatix.displaypolposhtml.utils.Apputils
import com.mellatix.displaypolposhtml.utils.DebugLogManager
import com.mellatix.displaypolposhtml.utils.DeviceHealthMonitor
import com.google.gson.Gson
import java.io.File
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends the Java-WebSocket client, so onOpen, onMessage, onClose and onError run on the
 * library's threads, while reconnects and toasts go through the main looper. storeId defaults to
 * an empty string and is sent as given in the Login, deviceinfoinsertupdate and health packets.
 * When listener is null, every notification is skipped.
 */
class ServerWebSocketClient(
    serverUri: URI,
    private val merchantName: String,
    private val apiKey: String,
    private val posName: String,
    private val context: Context,
    pingIntervalMillis: Long,
    private val deviceInfo: DeviceInfoModel,
    private val listener: ServerWebSocketListener? = null,
    private val storeId: String = ""
) : WebSocketClient(serverUri) {

    /**
     * A zero or negative interval falls back to DEFAULT_PING_INTERVAL. For example, 0 gives 60,000
     * ms, while 30,000 is kept as is.
     */
    private val pingIntervalMillis: Long = if (pingIntervalMillis > 0) pingIntervalMillis else DEFAULT_PING_INTERVAL

    /**
     * Set in onOpen before any packet is built. The message handlers and both schedulers read it,
     * and those only run after a connection has opened.
     */
    private lateinit var serialNumber: String
    /**
     * Counts the reconnects scheduled since the last successful open. It is reset to 0 in onOpen
     * and whenever onClose decides not to reconnect, and it is forced to MAX_RECONNECT_ATTEMPTS
     * when the server rejects the login.
     */
    private var reconnectAttempts = 0
    /**
     * Volatile because shutdown() may be called from a different thread than the socket callbacks
     * and the delayed reconnect task, which all read it.
     */
    @Volatile private var isManualDisconnect = false
    /**
     * Set when the server rejects Login. It blocks reconnection and replaces the close reason in
     * onClose until the next successful open clears it.
     */
    private var isAuthenticationFailed = false

    /**
     * Used for delayed reconnect attempts and for toasts, which have to be shown from the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null when not running. Each scheduler holds a single thread and is created only after the
     * server accepts the login.
     */
    private var pingScheduler: ScheduledExecutorService? = null
    private var deviceHealthScheduler: ScheduledExecutorService? = null

    init {
        // Zero disables the library's own lost-connection ping check, so liveness depends on the
        // app-level PING packets and on the server closing the socket.
        connectionLostTimeout = 0
    }

    companion object {
        private const val TAG = "server"
        const val DEFAULT_PING_INTERVAL = 60_000L   // 60 seconds
        private const val DEVICE_HEALTH_INTERVAL = 60_000L   // 1 minute
        /**
         * Limits reconnectWebSocket: after this many scheduled attempts without an open,
         * isReconnectNeeded returns false.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 5
        /**
         * Standard WebSocket normal-closure code; a local close with this code is not followed by
         * a reconnect.
         */
        private const val NORMAL_CLOSURE_STATUS = 1000
    }

    /**
     * Sends two packets in order: Login, then deviceinfoinsertupdate carrying the stored
     * catalogue, HTML and zip names. The schedulers are not started here; they wait for the
     * server's Login reply in onMessage.
     */
    override fun onOpen(handshakedata: ServerHandshake?) {
        // A client shut down while still connecting closes instead of logging in
        if (isManualDisconnect) {
            close(NORMAL_CLOSURE_STATUS, "Client shutdown")
            return
        }
        // A fresh open clears the retry count and any earlier auth failure, so the next drop gets
        // a full set of reconnect attempts.
        reconnectAttempts = 0
        isAuthenticationFailed = false

        serialNumber = AppUtilsCommon.getSerialNumber(context)

        val endpointUri = uri.toString()
        AppLogger.connected(TAG, endpointUri)

        // ---- LOGIN PACKET ----
        val loginPacket = Gson().toJson(
            LoginData(
                action = "Login",
                merchantName = merchantName,
                key = apiKey,
                posName = posName,
                model = "",
                emiNo = serialNumber,
                deviceInfo = deviceInfo,
                storeId = storeId
            )
        )
        // Only the logged copy is masked; the packet sent on the next line still contains the key.
        AppLogger.send(TAG, "Login", maskKey(loginPacket))
        send(loginPacket)

        // ---- DEVICE INFO INSERT/UPDATE PACKET ----
        val deviceInfoPacket = Gson().toJson(
            LoginData(
                action = "deviceinfoinsertupdate",
                merchantName = merchantName,
                key = apiKey,
                posName = posName,
                model = "",
                emiNo = serialNumber,
                deviceInfo = deviceInfo,
                catalogueName = PrefManager.getString(context, "pref_catalog_id"),
                htmlCatalogName = PrefManager.getString(context, "pref_html_name"),
                zipCatalogueName = PrefManager.getString(context, "pref_zip_name"),
                storeId = storeId
            )
        )
        AppLogger.send(TAG, "deviceinfoinsertupdate", maskKey(deviceInfoPacket))
        send(deviceInfoPacket)

    }

    /**
     * Every message is first recorded in the debug log, including non-JSON ones, which are then
     * dropped. Branches whose parser may throw catch their own exceptions, so one bad payload does
     * not stop later messages. A JSONException from the outer parse is reported to the listener.
     */
    override fun onMessage(message: String?) {
        message?.let { DebugLogManager.addEntry("WebSocket", it) }

        if (message == null || !Apputils.isJson(message)) return

        try {
            val json = JSONObject(message)
            // Action takes priority over action. If neither key is present the value is Unknown,
            // which matches no branch, so the message is only logged.
            val action = if (json.has("Action")) json.optString("Action", "Unknown")
            else json.optString("action", "Unknown")

            AppLogger.recv(TAG, action, message)

            when (action) {
                "Login" -> {
                    val msg = json.optString("Msg", "")
                    // Any Msg containing "invalid", in any letter case, counts as a rejection. An
                    // empty or any other Msg is treated as success.
                    if (msg.equals("invalid key", ignoreCase = true) || msg.contains(
                            "invalid",
                            ignoreCase = true
                        )
                    ) {
                        // The flag and the maxed-out counter are set before close, so onClose
                        // reports the auth reason and does not schedule a reconnect.
                        isAuthenticationFailed = true
                        AppLogger.e(TAG, "← [Login] ❌ Auth FAILED | Msg: $msg")
                        listener?.onWebSocketError("Authentication failed: $msg")
                        reconnectAttempts = MAX_RECONNECT_ATTEMPTS
                        close(NORMAL_CLOSURE_STATUS, "Authentication failed")
                    } else {
                        AppLogger.d(TAG, "← [Login] ✅ Auth SUCCESS | Msg: $msg")
                        showToast("Connected")
                        // Starting the schedulers here rather than in onOpen means PING and health
                        // packets only go out on a session the server accepted. Both calls return
                        // early if their scheduler is already running.
                        startPingScheduler()
                        startDeviceHealthScheduler()
                        listener?.onWebSocketConnected()
                    }
                }

                "PONG" -> {
                    // Already logged by recv() above — no extra output needed
                }

                "audio" -> try {
                    // The completion callback is empty, so a stored single audio file does not
                    // trigger a display reload.
                    SingleAudioParser.handleSingleAudio(
                        context,
                        message,
                        merchantName,
                        posName,
                        serialNumber
                    ) {}
                } catch (e: Exception) {
                    AppLogger.e(TAG, "[$action] failed: ${e.message}", e)
                }

                "audiopack" -> try {
                    AudioPackParser.handleAudioPack(
                        context,
                        message,
                        merchantName,
                        posName,
                        serialNumber
                    ) {}
                } catch (e: Exception) {
                    AppLogger.e(TAG, "[$action] failed: ${e.message}", e)
                }

                "htmldoc" -> try {
                    // All three HTML actions follow one pattern: the parser stores the document
                    // and the callback asks the listener to reload.
                    HtmlActionParser.handleHtmlDocument(
                        context,
                        message,
                        merchantName,
                        posName,
                        serialNumber
                    ) { listener?.onHtmlDocumentLoaded() }
                } catch (e: Exception) {
                    AppLogger.e(TAG, "[$action] failed: ${e.message}", e)
                }

                "htmldocsingle" -> try {
                    HtmlActionParser.handleHtmlDocSingle(
                        context,
                        message,
                        merchantName,
                        posName,
                        serialNumber
                    ) { listener?.onHtmlDocumentLoaded() }
                } catch (e: Exception) {
                    AppLogger.e(TAG, "[$action] failed: ${e.message}", e)
                }

                "htmldoczip" -> try {
                    HtmlActionParser.handleHtmlDocZip(
                        context,
                        message,
                        merchantName,
                        posName,
                        serialNumber
                    ) { listener?.onHtmlDocumentLoaded() }
                } catch (e: Exception) {
                    AppLogger.e(TAG, "[$action] failed: ${e.message}", e)
                }

                "play_again" -> {
                    try {
                        // Replays only a file already stored under filesDir/singleaudio. An empty
                        // file_name or a missing file is ignored without any reply.
                        val fileName = json.optString("file_name", "")
                        if (fileName.isNotEmpty()) {
                            val audioDir = File(context.filesDir, "singleaudio")
                            val audioFile = File(audioDir, fileName)
                            if (audioFile.exists()) {
                                listener?.onPlayAudioFile(fileName)

                            }
                        }
                    } catch (e: Exception) {
                        AppLogger.e(TAG, "[$action] failed: ${e.message}", e)
                    }
                }

                "catelogDelete" -> ImageCatalogParser.deleteAllCatalogFiles(
                    context
                ) { if (it) listener?.onHtmlDocumentLoaded() }

                "catalog" -> {
                    // A catalog message without CatalogInfo is ignored.
                    if (json.has("CatalogInfo")) {
                        ImageCatalogParser.handleImageCatalog(
                            context,
                            message,
                            merchantName,
                            posName,
                            serialNumber
                        ) {
                            listener?.onHtmlDocumentLoaded()
                            showToast("Catalogue loaded successfully.")
                        }
                    }
                }

                "deleteallcatalog" -> {
                    ImageCatalogParser.deleteAllCatalogFiles(context) { deleted ->
                        if (deleted) {
                            listener?.onHtmlDocumentLoaded()
                            showToast("All Catalogue deleted successfully.")
                        }
                    }
                }

                "deletecataloglevelid" -> ImageCatalogParser.deleteCatalogByLevelId(
                    context,
                    message
                ) {
                    if (it) {
                        listener?.onHtmlDocumentLoaded()
                        showToast("Catalogue deleted successfully.")
                    }
                }

                "deletecatalog" -> ImageCatalogParser.deleteCatalogByStructures(
                    context,
                    message
                ) {
                    if (it) listener?.onHtmlDocumentLoaded()
                }

                "startRotation" -> {
                    // Persists the auto-scroll flag, then asks the listener to reload;
                    // stopRotation below does the same with false.
                    PrefManager.saveBoolean(
                        context,
                        "pref_ads_auto_scroll_enabled",
                        true
                    )
                    listener?.onHtmlDocumentLoaded()
                }

                "stopRotation" -> {
                    PrefManager.saveBoolean(
                        context,
                        "pref_ads_auto_scroll_enabled",
                        false
                    )
                    listener?.onHtmlDocumentLoaded()
                }

                "catalogscheduler" -> try {
                    // The listener is asked to reload only through the parser's callback; a thrown
                    // exception is logged and no reload follows.
                    CatalogSchedulerParser.handle(
                        context,
                        message,
                        merchantName,
                        posName,
                        serialNumber
                    ) { listener?.onHtmlDocumentLoaded() }
                } catch (e: Exception) {
                    AppLogger.e(TAG, "[$action] failed: ${e.message}", e)
                }

                "firmware" -> {
                    // Only a server response that lists firmwares is acted on, and only its first
                    // entry; any other entries are ignored.
                    val isResponse = json.optBoolean("IsResponse", false)
                    if (isResponse && json.has("Firmwares")) {
                        try {
                            val firmwares = json.getJSONArray("Firmwares")
                            if (firmwares.length() > 0) {
                                val firmware = firmwares.getJSONObject(0)
                                val downloadPath = firmware.optString("DownloadPath", "")
                                val orgFileName = firmware.optString("OrgFileName", "")

                                // An entry counts as an APK if either the original file name or
                                // the download path ends in .apk, ignoring case.
                                val isApk = orgFileName.endsWith(
                                    ".apk",
                                    ignoreCase = true
                                ) || downloadPath.endsWith(".apk", ignoreCase = true)
                                if (downloadPath.isNotEmpty() && isApk) {
                                    // Without an original name the last path segment is used, so
                                    // files/app.apk gives app.apk. update.apk is used only when
                                    // the path contains no slash.
                                    val finalFileName = orgFileName.ifEmpty {
                                        downloadPath.substringAfterLast('/', "update.apk")
                                    }
                                    ApkUpdater.downloadAndInstallApk(
                                        context,
                                        downloadPath,
                                        finalFileName
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            AppLogger.e(TAG, "[$action] failed: ${e.message}", e)
                        }
                    }
                }
            }

        } catch (e: JSONException) {
            listener?.onWebSocketError("Failed to parse message: ${e.message}")
        }
    }

    /**
     * Runs for every close, local or remote. It stops both schedulers, tells the listener why,
     * then decides whether to reconnect.
     */
    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        stopPingScheduler()
        stopDeviceHealthScheduler()

        // 1006 is the WebSocket abnormal-closure code, which carries no server-given reason. Any
        // other code uses the supplied reason or an empty string, and a rejected login overrides
        // both.
        val closeReason = when (code) {
            1006 -> "Connection lost - timeout or network issues"
            else -> reason ?: ""
        }.let {
            if (isAuthenticationFailed) "Authentication failed - Please check your credentials" else it
        }

        AppLogger.disconnected(TAG, "code=$code reason=$closeReason remote=$remote")

        listener?.onWebSocketDisconnected(closeReason)

        // Reconnects only when the client was not shut down, login was not rejected, and the close
        // came from the server or used a code other than 1000. A local close with 1000, as from
        // shutdown or the auth-failure path, goes to the else branch.
        if (!isManualDisconnect && !isAuthenticationFailed && (remote || code != NORMAL_CLOSURE_STATUS)) {
            reconnectWebSocket()
        } else {
            // Clearing the counter here means a later reconnect cycle starts again from a 5-second
            // delay.
            reconnectAttempts = 0
            if (isAuthenticationFailed) {
                AppLogger.e(TAG, "❌ Not reconnecting — auth failure")
            } else {
                AppLogger.d(TAG, "Not reconnecting — manual disconnect")
            }
        }

        // No Disconnected toast is shown after shutdown() or a rejected login.
        if (!isManualDisconnect && !isAuthenticationFailed) {
            showToast("Disconnected")
        }
    }

    /**
     * Stops the schedulers and reports the message, or "Unknown error" when the exception or its
     * message is null. It does not schedule a reconnect itself; that is left to onClose.
     */
    override fun onError(ex: Exception?) {
        AppLogger.e(TAG, "⚠️ Connection error | ${ex?.message}")
        stopPingScheduler()
        stopDeviceHealthScheduler()
        listener?.onWebSocketError(ex?.message ?: "Unknown error")
    }

    /**
     * Synchronized on this client, so both scheduler threads read isOpen under the same lock.
     */
    @Synchronized
    private fun isWebSocketOpen(): Boolean = isOpen

    /**
     * All four conditions must hold; the counter check is what ends retries after
     * MAX_RECONNECT_ATTEMPTS.
     */
    private fun isReconnectNeeded(): Boolean =
        !isAuthenticationFailed && !isManualDisconnect && !isWebSocketOpen() && reconnectAttempts < MAX_RECONNECT_ATTEMPTS

    private fun reconnectWebSocket() {
        if (!isReconnectNeeded()) {
            AppLogger.w(TAG, "Reconnect skipped — max attempts reached or not needed")
            return
        }
        // The delay grows by 5 seconds per attempt, capped at 60 seconds. Attempts 1 to 5 wait 5,
        // 10, 15, 20 and 25 seconds, so the cap is not reached while MAX_RECONNECT_ATTEMPTS is 5.
        reconnectAttempts++
        val delay = minOf(reconnectAttempts * 5000L, 60_000L)

        AppLogger.reconnecting(TAG, reconnectAttempts, delay)
        listener?.onWebSocketReconnecting(reconnectAttempts)

        // The retry runs later from the main looper, not from the callback thread that closed the
        // socket. reconnect() reuses this client's URI and constructor settings.
        mainHandler.postDelayed({
            // Checked again when the task runs, so a shutdown() during the delay cancels a retry
            // that was already queued.
            if (isManualDisconnect) return@postDelayed
            try {
                reconnect()
            } catch (e: Exception) {
                AppLogger.e(TAG, "Reconnection failed: ${e.message}", e)
                listener?.onWebSocketError("Reconnection failed: ${e.message}")
            }
        }, delay)
    }

    /**
     * Called after each accepted login. A scheduler that is already running is left in place, so
     * repeated Login replies do not start a second ping loop.
     */
    private fun startPingScheduler() {
        if (pingScheduler != null && !pingScheduler!!.isShutdown) {
            AppLogger.d(TAG, "Ping scheduler already running — skip")
            return
        }
        AppLogger.d(TAG, "Ping scheduler started (interval=${pingIntervalMillis}ms)")

        pingScheduler = Executors.newScheduledThreadPool(1).also {
            // With a fixed delay, the first PING goes out one interval after login, and each later
            // one an interval after the previous send finishes. For example, at 60,000 ms the
            // pings are about a minute apart.
            it.scheduleWithFixedDelay({
                // When the socket is no longer open the task shuts down its own executor, so a
                // scheduler left running after a silent drop ends itself.
                if (!isWebSocketOpen()) {
                    AppLogger.d(TAG, "Socket closed — stopping ping scheduler")
                    stopPingScheduler()
                    return@scheduleWithFixedDelay
                }
                // Exceptions are caught inside the task because an uncaught one would cancel every
                // later run of a scheduleWithFixedDelay task.
                try {
                    val pingPacket = Gson().toJson(
                        LoginData(
                            action = "PING",
                            merchantName = merchantName,
                            key = apiKey,
                            posName = posName,
                            model = "",
                            emiNo = serialNumber,
                            deviceInfo = deviceInfo
                        )
                    )
                    AppLogger.send(TAG, "PING", maskKey(pingPacket))
                    send(pingPacket)
                } catch (e: Exception) {
                    AppLogger.e(TAG, "Ping send failed: ${e.message}", e)
                }
            }, pingIntervalMillis, pingIntervalMillis, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Does nothing when already stopped. shutdownNow interrupts a send in progress and drops all
     * future runs.
     */
    private fun stopPingScheduler() {
        pingScheduler?.let {
            AppLogger.d(TAG, "Ping scheduler stopped")
            it.shutdownNow()
            pingScheduler = null
        }
    }

    /**
     * Works like startPingScheduler, but uses the fixed DEVICE_HEALTH_INTERVAL and runs
     * sendDeviceHealthPacket as the task.
     */
    private fun startDeviceHealthScheduler() {
        if (deviceHealthScheduler != null && !deviceHealthScheduler!!.isShutdown) {
            AppLogger.d(TAG, "Health scheduler already running — skip")
            return
        }
        AppLogger.d(TAG, "Health scheduler started (interval=${DEVICE_HEALTH_INTERVAL}ms)")

        deviceHealthScheduler = Executors.newScheduledThreadPool(1).also {
            it.scheduleWithFixedDelay({
                if (!isWebSocketOpen()) {
                    AppLogger.d(TAG, "Socket closed — stopping health scheduler")
                    stopDeviceHealthScheduler()
                    return@scheduleWithFixedDelay
                }
                try {
                    sendDeviceHealthPacket()
                } catch (e: Exception) {
                    AppLogger.e(TAG, "Health packet send failed: ${e.message}", e)
                }
            }, DEVICE_HEALTH_INTERVAL, DEVICE_HEALTH_INTERVAL, TimeUnit.MILLISECONDS)
        }
    }

    private fun stopDeviceHealthScheduler() {
        deviceHealthScheduler?.let {
            AppLogger.d(TAG, "Health scheduler stopped")
            it.shutdownNow()
            deviceHealthScheduler = null
        }
    }


    /**
     * Builds a deviceinfohistory packet whose Data field holds the health figures, then sends it.
     * Any failure while collecting or sending is logged, and that cycle's packet is skipped.
     */
    private fun sendDeviceHealthPacket() {
        try {
            val healthReport = DeviceHealthMonitor.getDeviceHealthReport(context)
            // The IMEI is empty when READ_PHONE_STATE is not granted or the lookup throws. From
            // Android O the imei property is used; on older versions, deviceId.
            val imei = try {
                if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ""
                else {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.imei ?: "" else tm.deviceId ?: ""
                }
            } catch (_: Exception) {
                ""
            }

            val deviceHealthData = mutableMapOf<String, Any?>().apply {
                put("width", deviceInfo.width?.toString() ?: "")
                put("height", deviceInfo.height?.toString() ?: "")
                put("deviceActive", deviceInfo.deviceActive)
                put("deviceType", deviceInfo.deviceType ?: "")
                put("deviceModelNo", deviceInfo.deviceModelNo ?: "")
                put("deviceHardware", deviceInfo.deviceHardware ?: "")
                put("deviceSoftwareVersion", deviceInfo.deviceSoftwareVersion ?: "")
                put("appVersion", deviceInfo.deviceSoftwareVersion ?: "")
                put("batteryPercentage", healthReport.batteryInfo.batteryPercentage)
                put("isCharging", healthReport.batteryInfo.isCharging)
                put("batteryHealth", healthReport.batteryInfo.batteryHealth)
                put("batteryTemperature", healthReport.batteryInfo.temperature)
                put("batteryVoltage", healthReport.batteryInfo.voltage)
                put("totalStorageGB", healthReport.storageInfo.totalStorage)
                put("availableStorageGB", healthReport.storageInfo.availableStorage)
                put("usedStorageGB", healthReport.storageInfo.usedStorage)
                put("storagePercentage", healthReport.storageInfo.storagePercentage)
                put("totalMemoryMB", healthReport.memoryInfo.totalMemory)
                put("availableMemoryMB", healthReport.memoryInfo.availableMemory)
                put("usedMemoryMB", healthReport.memoryInfo.usedMemory)
                put("memoryPercentage", healthReport.memoryInfo.memoryPercentage)
                put("isLowMemory", healthReport.memoryInfo.isLowMemory)
                put("cpuUsage", healthReport.cpuInfo.cpuUsage)
                put("numberOfCores", healthReport.cpuInfo.numberOfCores)
                put("isNetworkConnected", healthReport.networkInfo.isConnected)
                put("networkType", healthReport.networkInfo.networkType)
                put("deviceTemperature", healthReport.temperatureInfo.batteryTemperature)
                put("serialNo", serialNumber)
                put("imei", imei)
                put("deviceBuildNo", Build.DISPLAY)
                put("adsCatalogName", PrefManager.getString(context, "pref_catalog_id"))
                put(
                    "htmlCatalogName",
                    PrefManager.getString(context, "pref_html_name")
                )
                put("zipCatalogName", PrefManager.getString(context, "pref_zip_name"))

                // Each stored catalogue group is reported by name, level id, file count and file
                // names.
                val catalogList = ImageCatalogParser.getCatalogGroups(context).map { group ->
                    mapOf(
                        "name" to group.name,
                        "levelId" to group.levelId,
                        "fileCount" to group.files.size,
                        "files" to group.files.map { file -> file.name }
                    )
                }
                put("catalogue", catalogList)
            }

            val packet = mutableMapOf<String, Any?>().apply {
                put("Action", "deviceinfohistory")
                put("MerchantName", merchantName)
                put("Key", apiKey)
                put("PosName", posName)
                put("StoreId", storeId)
                // Serializing the map here means the outer packet carries Data as an escaped
                // string, not as a nested object.
                put("Data", Gson().toJson(deviceHealthData))
                put("SerialNo", serialNumber)
                put("Type", "")
                // The catalogue names appear both inside Data and at the top level of the packet.
                put("adsCatalogName", PrefManager.getString(context, "pref_catalog_id"))
                put(
                    "htmlCatalogName",
                    PrefManager.getString(context, "pref_html_name")
                )
                put("zipCatalogName", PrefManager.getString(context, "pref_zip_name"))
            }

            val json = Gson().toJson(packet)
            AppLogger.send(TAG, "deviceinfohistory", maskKey(json))
            send(json)

        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to build health packet: ${e.message}", e)
        }
    }

    // Hides the API key in a packet before it is written to the log
    private fun maskKey(packet: String): String {
        // An empty key returns the packet unchanged, because replacing an empty string would
        // insert *** between every character.
        if (apiKey.isEmpty()) return packet
        // Gson encoding with the quotes removed gives the key exactly as it appears inside a
        // Gson-built packet, escapes included. For example, a key a"b becomes a\"b, matching the
        // packet text.
        val encodedKey = Gson().toJson(apiKey).removeSurrounding("\"")
        return packet.replace(encodedKey, "***")
    }

    /**
     * Posts to the main looper because callers run on socket or scheduler threads. Any exception
     * from showing the toast is ignored.
     */
    private fun showToast(message: String) {
        mainHandler.post {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Sets isManualDisconnect first, so onClose, any queued reconnect and an onOpen still in
     * progress all stop instead of reconnecting or logging in. close runs only when the socket is
     * open; a connection still being made is closed by onOpen when it completes.
     */
    fun shutdown() {
        AppLogger.d(TAG, "Shutdown requested — closing connection")
        isManualDisconnect = true
        stopPingScheduler()
        stopDeviceHealthScheduler()
        try {
            if (isOpen) close(NORMAL_CLOSURE_STATUS, "Client shutdown")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error during shutdown: ${e.message}", e)
        }
    }
}
