// Stand-in for the TMS server (the server that commands devices), for local runs and tests only.
// WebSocket side: checks a device's Login against its settings, answers PING with PONG, prints every
// packet it receives and sends the operator's JSON messages (stdin lines, or @file) to every device.
// HTTP side: serves a folder of files for downloads and answers the POS data API from its settings.
package tms

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class TmsWebSocketServer(
    host: String,
    port: Int,
    private val merchant: String,
    private val key: String
) : WebSocketServer(InetSocketAddress(host, port)) {

    // Every packet received from the devices, in arrival order
    val received: MutableList<String> = CopyOnWriteArrayList()

    init {
        isReuseAddr = true
    }

    override fun onStart() {
        println("WebSocket listening on ${address.hostString}:$port")
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        println("OPEN ${conn.remoteSocketAddress}")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        println("CLOSE ${conn.remoteSocketAddress} code=$code reason=$reason")
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("ERROR ${ex.message}")
    }

    override fun onMessage(conn: WebSocket, message: String) {
        received.add(message)
        println("RECV $message")
        val json = try {
            JsonParser.parseString(message).asJsonObject
        } catch (_: Exception) {
            return
        }
        when (json.text("Action")) {
            "Login" -> reply(
                conn,
                if (json.text("MerchantName") == merchant && json.text("Key") == key)
                    """{"Action":"Login","IsResponse":true,"Msg":"Login successful"}"""
                else """{"Action":"Login","IsResponse":false,"Msg":"invalid key"}"""
            )

            "PING" -> reply(conn, """{"Action":"PONG"}""")
        }
    }

    // Sends one operator message to every connected device
    fun sendToAll(message: String) {
        broadcast(message)
        println("SENT (${connections.size} device(s)) $message")
    }

    private fun reply(conn: WebSocket, message: String) {
        conn.send(message)
        println("SENT $message")
    }

    private fun JsonObject.text(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString
}

fun startHttp(props: Properties): HttpServer {
    val host = props.getProperty("host", "127.0.0.1")
    val filesDir = File(props.getProperty("files.dir", "stubs/tms/files")).canonicalFile
    val serials = props.getProperty("serials", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    val http = HttpServer.create(InetSocketAddress(host, props.getProperty("http.port", "8088").toInt()), 0)

    http.createContext("/files/") { ex ->
        val file = File(filesDir, ex.requestURI.path.removePrefix("/files/")).canonicalFile
        when {
            !file.path.startsWith(filesDir.path + File.separator) -> ex.answer(403, "text/plain", "Forbidden".toByteArray())
            !file.isFile -> ex.answer(404, "text/plain", "Not found".toByteArray())
            else -> ex.answer(
                200,
                URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream",
                file.readBytes()
            )
        }
    }

    // api/Share/DeviceJsonSetting/Json/{key}/{serial}: any key segment is accepted
    http.createContext("/api/Share/DeviceJsonSetting/Json/") { ex ->
        val parts = ex.requestURI.path.removePrefix("/api/Share/DeviceJsonSetting/Json/").split('/')
        if (parts.size != 2) {
            ex.answer(404, "text/plain", "Not found".toByteArray())
            return@createContext
        }
        val serial = parts[1]
        val body = if (serial in serials) linkedMapOf(
            "isresponse" to true,
            "responsestatus" to "SUCCESS",
            "serialid" to serial,
            "posname" to props.getProperty("posName", ""),
            "merchantid" to props.getProperty("merchant", ""),
            "key" to props.getProperty("key", ""),
            "storeid" to props.getProperty("storeId", "")
        ) else linkedMapOf(
            "isresponse" to false,
            "responsestatus" to "FAILED",
            "errormsg" to "Unknown serial"
        )
        ex.answer(200, "application/json", Gson().toJson(body).toByteArray())
    }

    http.start()
    println("HTTP listening on $host:${http.address.port} (files from $filesDir)")
    return http
}

private fun HttpExchange.answer(status: Int, contentType: String, body: ByteArray) {
    println("HTTP $requestMethod $requestURI -> $status")
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, body.size.toLong())
    responseBody.use { it.write(body) }
}

fun main(args: Array<String>) {
    val props = Properties()
    File(args.firstOrNull() ?: "stubs/tms/tms.properties").reader().use { props.load(it) }

    val ws = TmsWebSocketServer(
        props.getProperty("host", "127.0.0.1"),
        props.getProperty("ws.port", "11063").toInt(),
        props.getProperty("merchant", ""),
        props.getProperty("key", "")
    )
    ws.start()
    startHttp(props)
    println("Type a JSON message (one line) or @path/to/message.json to send it to the connected devices")

    // The operator's messages: one JSON object per line, or @file holding one
    while (true) {
        val line = readLine()?.trim() ?: break
        if (line.isEmpty()) continue
        try {
            val text = if (line.startsWith("@")) File(line.substring(1).trim()).readText() else line
            val json = JsonParser.parseString(text)
            if (!json.isJsonObject) {
                println("NOT SENT: not a JSON object")
                continue
            }
            ws.sendToAll(json.toString())
        } catch (e: Exception) {
            println("NOT SENT: ${e.message}")
        }
    }
    // Standard input closed: keep serving until the process is stopped
    Thread.currentThread().join()
}
