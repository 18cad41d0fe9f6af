package com.mellatix.displaypolposhtml.connection.server

/** Events of the TMS WebSocket client. Calls may arrive on the client's own threads. */
interface ServerWebSocketListener {
    fun onWebSocketConnected()
    fun onWebSocketDisconnected(reason: String)
    fun onWebSocketError(error: String)
    fun onWebSocketReconnecting(attempt: Int)
    /** A document, catalogue or rotation setting changed: the display should reload. */
    fun onHtmlDocumentLoaded()
    /** Plays filesDir/singleaudio/[fileName]. */
    fun onPlayAudioFile(fileName: String)
}
