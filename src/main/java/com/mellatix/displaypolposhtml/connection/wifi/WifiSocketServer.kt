/*
 * Runs a small HTTP server on a TCP port and turns each incoming request into callback events on
 * the main thread. startServer starts SocketServerThread, which binds the ServerSocket, reports
 * the device's IPv4 address and then accepts connections in a loop. Each connection goes to
 * handleClient on its own thread. There an OPTIONS request gets a preflight reply, a POST body is
 * read by readPostData, and other requests have their query string turned into JSON by
 * parseUrlParameters. Handled requests are answered with a JSON body and CORS headers before the
 * socket is closed. stopServer clears isRunning and closes the socket, which ends the accept loop.
 */
package com.mellatix.displaypolposhtml.connection.wifi

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.Apputils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import org.json.JSONObject

class WifiSocketServer(
    private val context: Context,
    private val statusCallback: WifiSocketStatusCallback
) {
    /**
     * Written by stopServer on the caller's thread and read by the accept loop on the server
     * thread, so it is volatile. It becomes true only after the port is bound, not when
     * startServer returns.
     */
    @Volatile private var isRunning = false
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var socketServerThread: Thread? = null

    companion object {
        /** Allowed CORS origin */
        private const val ALLOWED_ORIGIN = "*"
        private const val TAG = "wifi"
    }

    interface WifiSocketStatusCallback {
        fun onServerStarted(ip: String, port: String)
        fun onServerStopped()
        fun onServerError(error: String)
        fun onMessageReceived(message: String)
        fun onWifiEventReceived(data: String)
    }

    /**
     * The port stays a string until the server thread parses it, so a non-numeric port or a bind
     * failure is reported through onServerError from that thread, not through the catch below.
     * That catch only covers creating and starting the thread.
     */
    fun startServer(port: String) {
        if (isRunning) {
            statusCallback.onServerError("Server is already running")
            return
        }

        try {
            socketServerThread = Thread(SocketServerThread(port))
            socketServerThread?.start()
        } catch (e: Exception) {
            AppLogger.e(TAG,"Error starting WiFi server: ${e.message}")
            statusCallback.onServerError("Failed to start server: ${e.message}")
        }
    }

    private inner class SocketServerThread(private val port: String) : Runnable {

        override fun run() {
            try {
                serverSocket = ServerSocket(port.toInt())
                isRunning = true

                // Posted to the main looper so listeners can update UI. The reported address is an
                // empty string when no IPv4 address is found.
                Handler(Looper.getMainLooper()).post {
                    val ip = getDeviceIpAddress()
                    statusCallback.onServerStarted(ip, port)
                    AppLogger.connected(TAG,"WiFi server started on $ip:$port")
                }

                // accept blocks, and an interrupt does not wake it. Closing the socket in
                // stopServer makes accept throw, and because isRunning is already false the loop
                // exits without logging.
                while (isRunning && !Thread.currentThread().isInterrupted) {
                    try {
                        val socket = serverSocket?.accept()
                        // handleClient only spawns a worker thread and returns, so the loop goes
                        // straight back to accept and clients are served concurrently.
                        socket?.let { handleClient(it) }
                    } catch (e: IOException) {
                        if (isRunning) {
                            AppLogger.e(TAG,"Error accepting WiFi connection: ${e.message}")
                        }
                    }
                }

            } catch (e: Exception) {
                // Reached when parsing or binding the port fails, for example when the port is
                // already in use. isRunning never became true in that case.
                AppLogger.e(TAG,"WiFi server error: ${e.message}")
                Handler(Looper.getMainLooper()).post {
                    statusCallback.onServerError("Server error: ${e.message}")
                }
            } finally {
                // A server stopped and started again runs on a new thread, whose flag stays set
                if (socketServerThread == null || socketServerThread === Thread.currentThread()) isRunning = false
            }
        }
    }

    fun stopServer() {
        try {
            // Clearing the flag before closing the socket makes the resulting accept exception
            // count as a shutdown, not an error. onServerStopped runs on the caller's thread and
            // is called even if no server was running.
            isRunning = false
            serverSocket?.close()
            socketServerThread?.interrupt()
            socketServerThread = null
            serverSocket = null

            statusCallback.onServerStopped()
            AppLogger.d(TAG,"WiFi server stopped")

        } catch (e: Exception) {
            AppLogger.e(TAG,"Error stopping WiFi server: ${e.message}")
        }
    }

    fun isServerRunning(): Boolean = isRunning

    private fun handleClient(socket: Socket) {
        Thread {
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                // Only the request line is read here. For requests other than POST the remaining
                // headers are left unread before the reply.
                val requestLine = reader.readLine()
                AppLogger.recv(TAG, "WiFi", requestLine ?: "")

                // Handle OPTIONS preflight (CORS)
                if (requestLine?.startsWith("OPTIONS") == true) {
                    sendCorsResponse(socket, true, "CORS preflight successful")
                    socket.close()
                    return@Thread
                }

                // A null line, from a client that closed without sending anything, and favicon
                // requests are answered without firing any callback.
                if (requestLine != null && !requestLine.contains("/favicon.ico")) {
                    if (requestLine.startsWith("POST")) {
                        val postData = readPostData(reader)
                        // The body is read fully before posting. Both callbacks sit in one
                        // runnable, so listeners get the raw request line first and then the
                        // payload.
                        Handler(Looper.getMainLooper()).post {
                            statusCallback.onMessageReceived(requestLine)
                            statusCallback.onWifiEventReceived(postData)
                        }
                    } else {
                        // For example, "GET /show?text=Hi%20there&x=1 HTTP/1.1" yields {"text":"Hi
                        // there","x":"1"}.
                        val urlData = parseUrlParameters(requestLine)
                        Handler(Looper.getMainLooper()).post {
                            statusCallback.onMessageReceived(requestLine)
                            statusCallback.onWifiEventReceived(urlData)
                        }
                    }
                    sendCorsResponse(socket, true, "Request processed successfully")
                } else {
                    // Handle favicon.ico or empty requests with a basic response
                    sendCorsResponse(socket, true, "")
                }

                socket.close()

            } catch (e: Exception) {
                AppLogger.e(TAG,"Error handling WiFi client: ${e.message}", e)
                try {
                    // The error reply still uses HTTP 200 and signals failure only through status
                    // false in the JSON body.
                    sendCorsResponse(socket, false, "Error: ${e.message}")
                    socket.close()
                } catch (ex: Exception) {
                    AppLogger.e(TAG,"Error sending error response: ${ex.message}")
                }
            }
        }.start()
    }

    private fun parseUrlParameters(requestLine: String): String {
        try {
            // A request line without a space throws here and falls through to "{}". A URL without
            // '?' also returns "{}".
            val fullUrl = requestLine.split(" ")[1]

            if (fullUrl.contains("?")) {
                val queryString = fullUrl.substringAfter("?")
                val jsonObject = JSONObject()

                queryString.split("&").forEach { param ->
                    val parts = param.split("=", limit = 2)
                    // Parameters without '=' are skipped. Keys are used undecoded and only values
                    // are URL-decoded, so '+' becomes a space. A repeated key keeps its last
                    // value.
                    if (parts.size == 2) {
                        val key = parts[0]
                        val value = URLDecoder.decode(parts[1], "UTF-8")
                        jsonObject.put(key, value)
                    }
                }

                return jsonObject.toString()
            }

        } catch (e: Exception) {
            // Malformed request line: fall back to an empty object
        }

        return "{}"
    }

    private fun readPostData(reader: BufferedReader): String {
        return try {
            var line: String?
            var contentLength = 0

            // Read headers
            while (reader.readLine().also { line = it } != null && line!!.isNotEmpty()) {
                if (line!!.lowercase().startsWith("content-length:")) {
                    contentLength = line!!.split(":")[1].trim().toInt()
                }
            }

            // Read body
            if (contentLength > 0) {
                val body = StringBuilder()
                val buffer = CharArray(8192)
                var totalRead = 0
                // Content-Length counts bytes: each char read counts its UTF-8 length
                while (totalRead < contentLength) {
                    // The request size is capped by the bytes still expected. If the client closes
                    // early, read returns -1 and whatever arrived is returned. For example, with
                    // Content-Length 10 and only 4 characters sent, the result is those 4
                    // characters.
                    val read = reader.read(buffer, 0, minOf(buffer.size, contentLength - totalRead))
                    if (read == -1) break
                    body.append(buffer, 0, read)
                    totalRead += (0 until read).sumOf { Apputils.utf8Length(buffer[it]) }
                }
                body.toString()
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /** Builds a standard JSON HTTP response with inline CORS headers */
    private fun buildCorsResponse(
        statusCode: Int = 200,
        statusMessage: String = "OK",
        contentType: String = "application/json",
        status: Boolean = true,
        message: String = ""
    ): String {
        val jsonObject = JSONObject().apply {
            put("status", status)
            put("message", message)
        }
        val jsonResponse = jsonObject.toString()
        // Counted in UTF-8 bytes, not characters, so a message with non-ASCII text such as "é"
        // (two bytes) still gets the correct length.
        val contentLength = jsonResponse.toByteArray(Charsets.UTF_8).size
        return "HTTP/1.1 $statusCode $statusMessage\r\n" +
                "Content-Type: $contentType\r\n" +
                "Content-Length: $contentLength\r\n" +
                "Access-Control-Allow-Origin: $ALLOWED_ORIGIN\r\n" +
                "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                "Access-Control-Allow-Headers: Content-Type\r\n" +
                "Access-Control-Allow-Private-Network: true\r\n" +
                "\r\n" +
                jsonResponse
    }

    private fun sendResponse(socket: Socket, message: String = "ok") {
        sendCorsResponse(socket, true, message)
    }

    private fun sendCorsResponse(
        socket: Socket,
        status: Boolean = true,
        message: String = "",
        statusCode: Int = 200,
        statusMessage: String = "OK"
    ) {
        try {
            val response = buildCorsResponse(statusCode, statusMessage, "application/json", status, message)
            // Only IOException is swallowed. Any other failure propagates to handleClient's catch.
            socket.getOutputStream().write(response.toByteArray(Charsets.UTF_8))
            socket.getOutputStream().flush()
        } catch (e: IOException) {
            // Connection may already be closed
        }
    }

    private fun getDeviceIpAddress(): String {
        try {
            // Returns the first non-loopback address without ':' in enumeration order, or "" when
            // there is none or enumeration fails.
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address != null) {
                        val ip = address.hostAddress
                        // Only IPv4 addresses (no ':')
                        if (ip != null && ip.indexOf(':') < 0) {
                            return ip
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Handle error silently
        }
        return ""
    }
}
