/*
 * Foreground service that keeps the device's connections open while the kiosk runs. A bound client
 * gets the instance through LocalBinder, sets posEventListener and calls connectUsb2Serial or
 * startMtpWatch. Each of those starts its own worker thread, which passes text through mainHandler
 * so the listener runs on the main thread. A worker stops itself once its volatile field no longer
 * points at it, and that is how the disconnect and stop methods end it. onDestroy closes the
 * serial port, stops the MTP watch and shuts down the TMS client.
 */
package com.mellatix.displaypolposhtml.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fazecast.jSerialComm.SerialPort
import com.mellatix.displaypolposhtml.activity.MainActivityKiosk
import com.mellatix.displaypolposhtml.connection.server.ServerWebSocketListener
import com.mellatix.displaypolposhtml.utils.AppLogger
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Foreground service holding the connections: the TMS client (stored in
 * MainActivityKiosk.webSocketClient), the USB2 serial link and the USB3 MTP folder watch. Each
 * serial line and each MTP file's text goes to [posEventListener] on the main thread.
 */
class ConnectionService : Service() {

    companion object {
        private const val TAG = "ConnectionService"
        private const val CHANNEL_ID = "eventum_connection"
        private const val NOTIFICATION_ID = 1
        /**
         * A file is delivered only on the scan after the one that first sees its final size, so
         * roughly one to two polls after writing stops.
         */
        private const val MTP_POLL_MS = 500L

        /** Listener of the TMS client this service connects; the kiosk sets it before starting it. */
        var listener: ServerWebSocketListener? = null
    }

    inner class LocalBinder : Binder() {
        fun getService() = this@ConnectionService
    }

    /**
     * Receives (source, text) with source "serial" or "mtp". An event that arrives while this is
     * null is dropped.
     */
    var posEventListener: ((String, String) -> Unit)? = null

    private val binder = LocalBinder()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because each worker compares it against its own object while the disconnect or stop
     * call clears it from another thread.
     */
    @Volatile private var serialPort: SerialPort? = null
    @Volatile private var mtpThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On Android 8+ the channel must exist before startForeground. Creating a channel that
        // already exists does no harm.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Connections").build()
        )
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Connections running")
                .setOngoing(true)
                .build()
        )
        MainActivityKiosk.autoConnect(this, listener, false)
        // START_STICKY asks the system to recreate the service after it is killed, and then calls
        // this again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        disconnectUsb2Serial()
        stopMtpWatch()
        disconnectWebSocket()
        super.onDestroy()
    }

    fun disconnectWebSocket() {
        MainActivityKiosk.webSocketClient?.shutdown()
        MainActivityKiosk.webSocketClient = null
    }

    /** Opens [device] at [baudRate] (closing any previous port) and reads it line by line. */
    fun connectUsb2Serial(device: String, baudRate: Int) {
        // Clearing the field first ends any previous reader loop, because that loop's identity
        // check then fails.
        disconnectUsb2Serial()
        Thread {
            try {
                val port = SerialPort.getCommPort(device).also { serialPort = it }
                port.setBaudRate(baudRate)
                // Semi-blocking reads return after at most 500 ms even when no data arrives, so
                // the loop re-checks serialPort at least that often.
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 500, 0)
                if (!port.openPort()) {
                    AppLogger.e(TAG, "Cannot open serial device $device")
                    return@Thread
                }
                AppLogger.connected(TAG, "serial $device @ $baudRate")
                val line = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Ends when disconnectUsb2Serial replaces or closes the port, or the device goes.
                while (serialPort === port) {
                    val count = port.readBytes(buffer, buffer.size)
                    if (count < 0) break
                    for (i in 0 until count) {
                        // Raw bytes are collected and decoded one line at a time, so a multi-byte
                        // UTF-8 character split across two reads still decodes whole.
                        if (buffer[i] != '\n'.code.toByte()) {
                            line.write(buffer[i].toInt())
                            continue
                        }
                        // A trailing \r is dropped for CRLF lines, e.g. bytes "OK\r\n" give "OK".
                        // A blank line is not delivered.
                        val text = line.toString(Charsets.UTF_8.name()).trimEnd('\r')
                        line.reset()
                        if (text.isNotEmpty()) mainHandler.post { posEventListener?.invoke("serial", text) }
                    }
                }
                port.closePort()
                AppLogger.disconnected(TAG, "serial $device")
            } catch (e: Exception) {
                AppLogger.e(TAG, "Serial $device failed: ${e.message}")
            }
        }.start()
    }

    fun disconnectUsb2Serial() {
        val port = serialPort ?: return
        serialPort = null
        port.closePort()
    }

    /**
     * Polls [folderPath] every 500 ms. A file whose size is non-zero and the same on two polls is
     * complete: its text goes to [posEventListener], then the file is deleted.
     */
    fun startMtpWatch(folderPath: String) {
        stopMtpWatch()
        val folder = File(folderPath)
        val thread = Thread {
            val self = Thread.currentThread()
            // sizes holds each file's length from the previous scan. undeletable holds files
            // already delivered that could not be deleted, so they are not sent again.
            val sizes = HashMap<File, Long>()
            val undeletable = HashSet<File>()
            AppLogger.d(TAG, "MTP watch on $folderPath")
            while (mtpThread === self) {
                try {
                    val files = folder.listFiles()?.filter { it.isFile }.orEmpty()
                    for (file in files) {
                        val size = file.length()
                        // put returns the previous length, and a first sighting returns null and
                        // is skipped. For example, 120 bytes followed by 120 on the next scan
                        // passes, while 120 followed by 300 stores 300 and waits for another scan.
                        if (size == 0L || file in undeletable || sizes.put(file, size) != size) continue
                        val text = file.readText()
                        mainHandler.post { posEventListener?.invoke("mtp", text) }
                        sizes.remove(file)
                        if (!file.delete()) {
                            undeletable += file
                            AppLogger.w(TAG, "MTP file not deleted: ${file.name}")
                        }
                    }
                    // Entries for files that have vanished are dropped, so a file that reappears
                    // under the same name is treated as new.
                    sizes.keys.retainAll(files.toSet())
                    undeletable.retainAll(files.toSet())
                } catch (e: Exception) {
                    AppLogger.e(TAG, "MTP watch: ${e.message}")
                }
                try {
                    Thread.sleep(MTP_POLL_MS)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        // Set before start so the thread's first identity check succeeds.
        mtpThread = thread
        thread.start()
    }

    fun stopMtpWatch() {
        val thread = mtpThread ?: return
        // Clearing the field first ends the loop at its next check, and the interrupt cuts the
        // current sleep short.
        mtpThread = null
        thread.interrupt()
    }
}
