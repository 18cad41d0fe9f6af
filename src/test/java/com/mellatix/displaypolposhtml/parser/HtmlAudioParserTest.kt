/*
 * Tests the HTML, zip, audio and firmware handlers against a local HTTP server that serves
 * whatever bodies the test puts in files. Each handler gets a JSON message with download URLs and
 * a callback; the tests check the saved files under filesDir, the preferences naming the shown
 * HTML page or zip, the ack text, and media or installer launches. Play-again and firmware
 * messages go through ServerWebSocketClient.onMessage, with a listener that records played names.
 * Callbacks arrive on the main thread, so await idles the main looper while it polls.
 */
package com.mellatix.displaypolposhtml.parser

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.mellatix.displaypolposhtml.connection.server.ServerWebSocketClient
import com.mellatix.displaypolposhtml.connection.server.ServerWebSocketListener
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.Apputils
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HtmlAudioParserTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Filled by each test before its handler runs; the server thread reads it on each request.
     */
    private val files = mutableMapOf<String, ByteArray>()   // served path -> body, anything else is 404
    /**
     * Counts every request, so a test can tell that a failing download was actually served.
     */
    private val hits = AtomicInteger()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            val body = files[ex.requestURI.path]
            // Unknown paths get 404 with length -1, meaning no body.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Turns the main looper until [done] holds or [ms] pass, then returns [done]. */
    private fun await(ms: Long = 10_000, done: () -> Boolean): Boolean {
        // Polls every 20 ms and returns done()'s final value instead of asserting, so a caller can
        // also just wait, as with an always-false condition.
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return done()
    }

    /** Runs a handler and returns the ack its callback got on the main thread (null: no callback). */
    private fun ackOf(handle: ((String) -> Unit) -> Unit): String? {
        // Stays null if the callback never comes within the await limit.
        var ack: String? = null
        handle { ack = it }
        await { ack != null }
        return ack
    }

    /**
     * The client is built but never connected; tests call onMessage on it directly, and only
     * onPlayAudioFile records anything.
     */
    private fun client(played: MutableList<String>) = ServerWebSocketClient(
        URI("ws://127.0.0.1:9"), "m", "k", "p", app, 0, Apputils.getDeviceInfo(app),
        object : ServerWebSocketListener {
            override fun onWebSocketConnected() {}
            override fun onWebSocketDisconnected(reason: String) {}
            override fun onWebSocketError(error: String) {}
            override fun onWebSocketReconnecting(attempt: Int) {}
            override fun onHtmlDocumentLoaded() {}
            override fun onPlayAudioFile(fileName: String) { played += fileName }
        })

    /**
     * Each entry's content is its own name, so css/s.css holds the text "css/s.css".
     */
    private fun zip(vararg entries: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()) } }
    }.toByteArray()

    @Test
    fun htmlDocSavesFilesAndShowsTheLastOne() {
        files["/a.html"] = "<p>a</p>".toByteArray()
        // An old zip name, so the test can see it cleared once an HTML page is shown.
        PrefManager.saveString(app, "pref_zip_name", "old")
        val ack = ackOf {
            // The second doc has no OrgFileName and gets 404, making the ack partial_success; the
            // saved a.html becomes the shown page.
            HtmlActionParser.handleHtmlDocument(app, """{"Action":"htmldoc","HtmlDocs":[
                {"DownloadPath":"${url("/a.html")}","OrgFileName":"a.html"},{"DownloadPath":"${url("/gone.html")}"}]}""", onDone = it)
        }
        assertTrue(ack!!.contains("partial_success"))
        assertEquals("<p>a</p>", File(app.filesDir, "html/a.html").readText())
        assertEquals("a.html", PrefManager.getString(app, "pref_html_name"))
        // Showing a plain HTML page clears the zip name.
        assertEquals("", PrefManager.getString(app, "pref_zip_name"))
    }

    @Test
    fun htmlDocSingleNamesTheFileAfterTheUrlWhenOrgFileNameIsMissing() {
        files["/b.html"] = "<p>b</p>".toByteArray()
        assertNotNull(ackOf {
            // With no OrgFileName, the file is named after the URL's last segment, b.html.
            HtmlActionParser.handleHtmlDocSingle(app, """{"Action":"htmldocsingle","DownloadPath":"${url("/b.html")}"}""", onDone = it)
        })
        assertTrue(File(app.filesDir, "html/b.html").exists())
        assertEquals("b.html", PrefManager.getString(app, "pref_html_name"))
    }

    @Test
    fun htmlDocZipReplacesItsFolderAndRefusesAnEntryOutsideIt() {
        files["/site.zip"] = zip("index.html", "css/s.css")
        // The "../x" entry would land outside the zip's folder; the whole archive is refused, so
        // no evil folder is left either.
        files["/evil.zip"] = zip("ok.html", "../x")
        File(app.filesDir, "htmlzip/site").mkdirs()
        // A stale file that a replaced folder must not keep.
        File(app.filesDir, "htmlzip/site/stale.html").writeText("old")
        val ack = ackOf {
            HtmlActionParser.handleHtmlDocZip(app, """{"Action":"htmldoczip","HtmlDocZips":[
                {"DownloadPath":"${url("/site.zip")}","Name":"site"},{"DownloadPath":"${url("/evil.zip")}"}]}""", onDone = it)
        }
        assertTrue(ack!!.contains("partial_success"))
        assertEquals("css/s.css", File(app.filesDir, "htmlzip/site/css/s.css").readText())
        assertFalse(File(app.filesDir, "htmlzip/site/stale.html").exists())
        assertFalse(File(app.filesDir, "htmlzip/evil").exists())
        assertFalse(File(app.filesDir, "htmlzip/x").exists())
        // The zip name becomes the successful archive's Name.
        assertEquals("site", PrefManager.getString(app, "pref_zip_name"))
    }

    @Test
    fun audioDownloadsAndPlays() {
        files["/s.mp3"] = byteArrayOf(1, 2, 3)
        val path = File(app.filesDir, "singleaudio/s.mp3").absolutePath
        // ShadowMediaPlayer needs media info registered for a data source before it can use it: 60
        // 000 ms duration, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the player the handler creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        assertNotNull(ackOf {
            SingleAudioParser.handleSingleAudio(app, """{"Action":"audio","DownloadPath":"${url("/s.mp3")}","OrgFileName":"s.mp3"}""", onDone = it)
        })
        assertTrue(File(path).exists())
        // STARTED shows playback began.
        assertEquals(ShadowMediaPlayer.State.STARTED, player?.state)
    }

    @Test
    fun audioPackDownloadsAllAndPlayAgainPlaysAKnownOne() {
        files["/1.mp3"] = byteArrayOf(1)
        files["/2.mp3"] = byteArrayOf(2)
        assertNotNull(ackOf {
            // The first entry has no OrgFileName and is saved as 1.mp3; the second is saved as
            // two.mp3.
            AudioPackParser.handleAudioPack(app, """{"Action":"audiopack","Audios":[{"DownloadPath":"${url("/1.mp3")}"},
                {"DownloadPath":"${url("/2.mp3")}","OrgFileName":"two.mp3"}]}""", onDone = it)
        })
        assertTrue(File(app.filesDir, "singleaudio/1.mp3").exists())
        assertTrue(File(app.filesDir, "singleaudio/two.mp3").exists())
        val played = mutableListOf<String>()
        val client = client(played)
        // A known file name reaches onPlayAudioFile; an unknown one never reaches the listener.
        client.onMessage("""{"Action":"play_again","file_name":"two.mp3"}""")
        client.onMessage("""{"Action":"play_again","file_name":"unknown.mp3"}""")
        assertEquals(listOf("two.mp3"), played)
    }

    @Test
    fun firmwareDownloadsTheApkAndStartsTheInstaller() {
        files["/app.apk"] = byteArrayOf(80, 75)
        client(mutableListOf()).onMessage("""{"Action":"firmware","IsResponse":true,
            "Firmwares":[{"DownloadPath":"${url("/app.apk")}","OrgFileName":"app.apk"}]}""")
        // The download runs in the background, so the test waits for the installer activity to be
        // started.
        assertTrue(await { shadowOf(app).peekNextStartedActivity() != null })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A view intent with the APK MIME type opens the package installer.
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(File(app.filesDir, "apk/app.apk").exists())
    }

    @Test
    fun failedDownloadLeavesNoFileNoPrefsAndNoCallback() {
        PrefManager.saveString(app, "pref_html_name", "old.html")
        var ack: String? = null
        HtmlActionParser.handleHtmlDocSingle(app, """{"Action":"htmldocsingle","DownloadPath":"${url("/missing.html")}"}""") { ack = it }
        // Waits until the one request is served, then half a second more for any late callback.
        assertTrue(await { hits.get() == 1 })
        await(500) { false }
        assertNull(ack)
        assertFalse(File(app.filesDir, "html/missing.html").exists())
        // The previous page name is kept.
        assertEquals("old.html", PrefManager.getString(app, "pref_html_name"))
    }
}
