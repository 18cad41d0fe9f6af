/*
 * Runs a small HTTP listener on the loopback interface at a fixed port and turns each request into
 * callbacks on the activity's UI thread. startServer starts a thread that binds the ServerSocket
 * and loops on accept. Each accepted socket is handed to its own thread in handleClient. That
 * thread maps the request path to an event name with parseEventType, takes the data from the POST
 * body or the query string, and answers with a fixed "ok" response. The volatile fields are shared
 * by the caller's thread, the accept thread and stopServer.
 */
package com.mellatix.displaypolposhtml.connection.usb

import android.app.Activity
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.Apputils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import org.json.JSONObject

class UsbSocketServer(
    private val activity: Activity,
    private val statusCallback: UsbSocketStatusCallback
) {

    /**
     * Callbacks from the accept and client threads are posted through activity.runOnUiThread, but
     * those raised inside startServer and stopServer run on whichever thread called them.
     */
    interface UsbSocketStatusCallback {
        fun onServerStarted(port: String)
        fun onServerStopped()
        fun onServerError(error: String)
        fun onMessageReceived(message: String)
        fun onEventReceived(eventType: String, data: String)
        fun onUSBConnected()
        fun onUSBDisconnected()
    }

    companion object {
        private const val TAG = "usb"
        private const val USB_PORT = 5555
        
        // Event types
        const val EVENT_SUBMIT_BILL = "SubmitBill"
        /**
         * These constants and EVENT_SUBMIT_BILL are the only non-null values parseEventType
         * returns, and they reach onEventReceived unchanged.
         */
        const val EVENT_DISPLAY_QR = "Displayqrcode"
        const val EVENT_FAILED = "DisplayQRCodeFailStatus"
        const val EVENT_SINGLE_ITEM_WITH_IMAGE = "SingleItemWithImageInfo"
        const val EVENT_TEST = "test"
        const val EVENT_IMAGE_TOTAL = "ImageTotalDisplay"
        const val EVENT_SINGLE_ITEM = "SingleItemInfo"
        const val EVENT_SUCCESS = "DisplayQRCodeSucessStatus"
        const val EVENT_DISPLAY_TOTAL = "DisplayTotal"
        const val EVENT_PENDING = "DisplayQRCodePendingStatus"
        const val EVENT_WELCOME = "DisplayWelcomeMessage"
        const val EVENT_CANCEL = "DisplayQRCodeCancelStatus"
    }

    /**
     * Written by the accept thread and read or cleared from the caller's thread, hence volatile.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var isRunning = false
    @Volatile private var socketServerThread: Thread? = null

    fun startServer() {
        // isRunning turns true only after the accept thread has bound the socket.
        if (isRunning) {
            statusCallback.onServerError("USB Server is already running")
            return
        }

        try {
            // Binding happens on the new thread, so a failed bind is reported from that thread's
            // catch rather than this one, which only covers creating and starting the thread.
            socketServerThread = Thread(SocketServerThread())
            socketServerThread?.start()
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error starting USB server: ${e.message}")
            statusCallback.onServerError("Failed to start USB server: ${e.message}")
        }
    }

    fun stopServer() {
        try {
            // The flag is cleared before closing so that the IOException accept throws on the
            // closed socket is not logged. The close is what wakes the blocked accept.
            isRunning = false
            serverSocket?.close()
            socketServerThread?.interrupt()
            socketServerThread = null
            serverSocket = null
            // Fires even when no server was running.
            statusCallback.onServerStopped()
            AppLogger.d(TAG, "USB server stopped")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error stopping USB server: ${e.message}")
        }
    }

    fun isServerRunning(): Boolean = isRunning

    private inner class SocketServerThread : Runnable {
        override fun run() {
            try {
                // Reached from the host through ADB port forwarding
                serverSocket = ServerSocket(USB_PORT, 50, InetAddress.getLoopbackAddress())
                isRunning = true

                activity.runOnUiThread {
                    statusCallback.onServerStarted(USB_PORT.toString())
                    statusCallback.onUSBConnected()
                    AppLogger.connected(TAG, "USB server started on port $USB_PORT")
                }

                while (isRunning && !Thread.currentThread().isInterrupted) {
                    try {
                        val clientSocket = serverSocket?.accept()
                        clientSocket?.let {
                            AppLogger.d(TAG, "USB client connected")
                            // handleClient returns at once after starting a thread, so the loop
                            // goes back to accept without waiting on this client.
                            handleClient(it)
                        }
                    } catch (e: IOException) {
                        // A false flag here means stopServer closed the socket, so the exception
                        // is expected.
                        if (isRunning) {
                            AppLogger.e(TAG, "Error accepting USB connection: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                // Mostly reached when the bind fails, for example because the port is already
                // taken.
                AppLogger.e(TAG, "USB server error: ${e.message}")
                activity.runOnUiThread {
                    statusCallback.onServerError("USB Server error: ${e.message}")
                    statusCallback.onUSBDisconnected()
                }
            } finally {
                // Reset on every exit path, including a failed bind, so startServer can be called
                // again; a server stopped and started again runs on a new thread, whose flag stays.
                if (socketServerThread == null || socketServerThread === Thread.currentThread()) isRunning = false
            }
        }
    }

    private fun handleClient(socket: Socket) {
        Thread {
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                // Only the request line is read here. Headers are consumed later, and only for
                // POST.
                val firstLine = reader.readLine()
                
                AppLogger.recv(TAG, "USB", firstLine ?: "")

                // A null line (the client sent nothing) or a favicon request is closed without any
                // response.
                if (firstLine != null && !firstLine.contains("/favicon.ico")) {
                    // Parse event type from URL path
                    val eventType = parseEventType(firstLine)
                    
                    if (eventType != null) {
                        // Valid event type found
                        if (firstLine.startsWith("POST")) {
                            // The body is read on this client thread before anything is posted, so
                            // the UI callback receives the complete body.
                            val postData = readPostData(reader)
                            activity.runOnUiThread {
                                statusCallback.onMessageReceived(firstLine)
                                statusCallback.onEventReceived(eventType, postData)
                            }
                        } else if (!firstLine.startsWith("OPTIONS")) {
                            // A CORS preflight (OPTIONS) only gets the response below
                            // GET request - parse URL parameters as data
                            val urlData = parseUrlParameters(firstLine)
                            activity.runOnUiThread {
                                statusCallback.onMessageReceived(firstLine)
                                statusCallback.onEventReceived(eventType, urlData)
                            }
                        }
                    } else {
                        // Unknown event - only report the raw request line
                        activity.runOnUiThread {
                            statusCallback.onMessageReceived(firstLine)
                        }
                    }
                    
                    // Every request that gets this far receives the same "ok", including unknown
                    // paths and OPTIONS. The callbacks are only posted, not awaited, so the reply
                    // can go out before the UI has handled the event.
                    sendResponse(socket, "ok")
                }
                // One request per connection: the socket is closed after a single request line.
                socket.close()
            } catch (e: Exception) {
                AppLogger.e(TAG, "Error handling USB client: ${e.message}", e)
                try { socket.close() } catch (_: IOException) {}
            }
        }.start()
    }
    
    /**
     * Parse event type from URL path
     */
    private fun parseEventType(requestLine: String): String? {
        return try {
            // Example: "POST /DisplayTotal?x=1 HTTP/1.1" splits into method, target and version.
            // The target "/DisplayTotal?x=1" becomes "/DisplayTotal", then "displaytotal" after
            // trimming slashes at both ends and lowercasing, which gives EVENT_DISPLAY_TOTAL. A
            // nested path such as "/a/test" matches nothing.
            val parts = requestLine.split(" ")
            if (parts.size < 2) return null
            
            val fullPath = parts[1]
            // Extract path without query parameters
            val path = fullPath.split("?")[0].trim('/').lowercase()
            
            when (path) {
                "submitbill" -> EVENT_SUBMIT_BILL
                "displayqrcode" -> EVENT_DISPLAY_QR
                "displayqrcodefailstatus" -> EVENT_FAILED
                "singleitemwithimageinfo" -> EVENT_SINGLE_ITEM_WITH_IMAGE
                "test" -> EVENT_TEST
                "imagetotaldisplay" -> EVENT_IMAGE_TOTAL
                "singleiteminfo" -> EVENT_SINGLE_ITEM
                "displayqrcodesucessstatus" -> EVENT_SUCCESS
                "displaytotal" -> EVENT_DISPLAY_TOTAL
                "displayqrcodependingstatus" -> EVENT_PENDING
                "displaywelcomemessage" -> EVENT_WELCOME
                "displayqrcodecancelstatus" -> EVENT_CANCEL
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Parse URL parameters from GET request
     */
    private fun parseUrlParameters(requestLine: String): String {
        return try {
            val parts = requestLine.split(" ")
            if (parts.size < 2) return "{}"
            
            val fullPath = parts[1]
            if (!fullPath.contains("?")) return "{}"
            
            // Example: for "GET /test?name=A%20B&flag HTTP/1.1", the pair name=A%20B becomes
            // "name":"A B". The pair "flag" has no '=' and is dropped. Keys are not decoded, a
            // repeated key keeps its last value, and a malformed % escape makes the catch return
            // "{}" for the whole query.
            val queryString = fullPath.substringAfter("?")
            val jsonObject = JSONObject()
            
            queryString.split("&").forEach { param ->
                val keyValue = param.split("=", limit = 2)
                if (keyValue.size == 2) {
                    val key = keyValue[0]
                    val value = URLDecoder.decode(keyValue[1], "UTF-8")
                    jsonObject.put(key, value)
                }
            }
            
            jsonObject.toString()
        } catch (e: Exception) {
            "{}"
        }
    }

    private fun readPostData(reader: BufferedReader): String {
        return try {
            var contentLength = 0
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                if (line!!.isEmpty()) break
                if (line!!.lowercase().startsWith("content-length:")) {
                    // "Content-Length: 12" splits at the colon into 12. A non-numeric value
                    // throws, and the catch then returns an empty body.
                    contentLength = line!!.split(":")[1].trim().toInt()
                }
            }

            if (contentLength > 0) {
                val body = StringBuilder()
                val chunk = CharArray(8192)
                var remaining = contentLength
                while (remaining > 0) {
                    // Each read asks for no more chars than there are bytes remaining.
                    val read = reader.read(chunk, 0, minOf(chunk.size, remaining))
                    // If the stream ends early, the part of the body already read is returned.
                    if (read == -1) break
                    body.append(chunk, 0, read)
                    // Content-Length counts bytes: each char read counts its UTF-8 length
                    remaining -= (0 until read).sumOf { Apputils.utf8Length(chunk[it]) }
                }
                body.toString()
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    private fun sendResponse(socket: Socket, message: String = "ok") {
        try {
            // Content-Length counts UTF-8 bytes rather than chars; for "ok" it is 2.
            val messageBytes = message.toByteArray(Charsets.UTF_8)
            val contentLength = messageBytes.size
            
            // The CORS headers let browser pages on other origins send POST requests with a
            // Content-Type header. Their OPTIONS preflight receives this same reply.
            val response = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/json\r\n" +
                    "Content-Length: $contentLength\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                    "Access-Control-Allow-Headers: Content-Type\r\n" +
                    "\r\n" +
                    message
            
            socket.getOutputStream().write(response.toByteArray(Charsets.UTF_8))
        } catch (e: IOException) {
            // Write failures are ignored
        }
    }

    fun getConnectionInfo(): String {
        // The status shown follows isRunning alone.
        return "USB Connection via ADB Port Forwarding\nPort: $USB_PORT\nStatus: ${if (isRunning) "Running" else "Stopped"}"
    }
}
