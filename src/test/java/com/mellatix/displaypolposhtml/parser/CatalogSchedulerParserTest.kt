/*
 * Tests CatalogSchedulerParser.handle against a local HTTP server on a free port. Each test builds
 * a catalogscheduler JSON message whose media URLs point at that server, passes it to handle, and
 * reads the ack given to the callback. The checks cover replacing scheduler rows and the
 * catalogscheduler folder while catalog/ stays, storing downloads with content rows, ack status by
 * download results, handling two back-to-back messages in turn, and refusing a folder name that
 * leaves the root. The server starts before and stops after each test.
 */
package com.mellatix.displaypolposhtml.parser

import android.os.Looper
import com.mellatix.displaypolposhtml.database.AppDatabase
import com.mellatix.displaypolposhtml.database.entity.SchedulerEntity
import com.mellatix.displaypolposhtml.database.repository.ContentRepository
import com.mellatix.displaypolposhtml.database.repository.SchedulerRepository
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CatalogSchedulerParserTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    // Serves "img" for /a.png, and for /slow.png after half a second, and 404 for anything else.
    @Before
    fun serve() {
        // Port 0 picks a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = "img".toByteArray()
                // The delay keeps the first of two quick messages downloading when the second
                // arrives.
                if (ex.requestURI.path == "/slow.png") Thread.sleep(500)
                if (ex.requestURI.path in listOf("/a.png", "/slow.png")) {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                } else {
                    // A length of -1 sends no body; close() ends the exchange.
                    ex.sendResponseHeaders(404, -1)
                    ex.close()
                }
            }
            start()
        }
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Builds one StructureData item; each file's index gives its Id, name n0, n1… and Position.
     * For example ("Summer", "a.png") gives one ImageData entry whose FilePath is the server's
     * /a.png.
     */
    private fun structure(folder: String, vararg files: String): String {
        val media = files.mapIndexed { i, f ->
            """{"Id":$i,"Name":"n$i","Position":$i,"FileName":"$f","FilePath":"http://127.0.0.1:${server.address.port}/$f"}"""
        }
        return """{"CatalogId":7,"CatalogName":"$folder","StartTime":"09:00","EndTime":"10:00",""" +
                """"ImageData":[${media.joinToString(",")}]}"""
    }

    /**
     * Wraps a structure with SchedulerId 5 and name Morning; with the structure's CatalogId 7 this
     * yields the row "5 Morning 7 Summer 09:00".
     */
    private fun message(structure: String) =
        """{"Action":"catalogscheduler","ScheduleCatalogInfo":{"SchedulerId":5,""" +
                """"SchedulerName":"Morning","CatalogInfo":[{"StructureData":[$structure]}]}}"""

    /** Sends one catalogscheduler message and waits for its ack. */
    private fun send(structure: String): JSONObject {
        var ack: String? = null
        CatalogSchedulerParser.handle(context, message(structure), "M", "P", "S") { ack = it }
        // Polls about ten seconds, idling the main looper; with no ack, ack!! throws.
        repeat(1000) { if (ack == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        return JSONObject(ack!!)
    }

    @Test
    fun messageReplacesTablesAndFolderAndAcksByStatusRules() {
        // An existing row that the message must replace.
        SchedulerRepository.getInstance(context).insertAll(listOf(SchedulerEntity(schedulerId = "1",
            schedulerName = "Old", catalogId = "1", catalogName = "Old", catalogStructureName = "",
            structureId = "1", startTime = "", endTime = "")))
        val old = File(context.filesDir, "catalogscheduler/Old/x.png").apply { parentFile!!.mkdirs(); writeText("x") }
        val catalog = File(context.filesDir, "catalog/Main/c.png").apply { parentFile!!.mkdirs(); writeText("c") }

        // a.png is served and missing.png gets 404, giving one success and one failure, hence
        // partial_success.
        val ack = send(structure("Summer", "a.png", "missing.png"))
        assertEquals("partial_success", ack.getString("status"))
        assertEquals("Downloaded: 1, Failed: 1", ack.getString("message"))

        val rows = runBlocking { SchedulerRepository.getInstance(context).getAll().first() }
        assertEquals(listOf("5 Morning 7 Summer 09:00"),
            rows.map { "${it.schedulerId} ${it.schedulerName} ${it.catalogId} ${it.catalogName} ${it.startTime}" })
        // The old scheduler folder is removed; catalog/ is untouched.
        assertFalse(old.exists())
        assertTrue(catalog.exists())
        val a = File(context.filesDir, "catalogscheduler/Summer/a.png")
        assertEquals("img", a.readText())
        // Only a.png is returned for catalog 7, as the failed item has no local file.
        assertEquals(listOf(a), ContentRepository.getInstance(context).getPlayableFiles("7"))
        // The failed download keeps its row, with an empty local path.
        AppDatabase.getInstance(context).readableDatabase
            .rawQuery("SELECT originalFileName FROM content WHERE localPath = ?", arrayOf("")).use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals("missing.png", it.getString(0))
            }

        // Every download succeeding gives success; every one failing gives error.
        assertEquals("success", send(structure("Summer", "a.png")).getString("status"))
        assertEquals("error", send(structure("Summer", "missing.png")).getString("status"))
    }

    @Test
    fun messagesInQuickSuccessionSyncInTurn() {
        var acks = 0
        // Both calls are made without waiting; First's slow.png takes half a second.
        listOf(structure("First", "slow.png"), structure("Second", "a.png")).forEach {
            CatalogSchedulerParser.handle(context, message(it), "M", "P", "S") { acks++ }
        }
        repeat(1000) { if (acks < 2) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertEquals(2, acks)
        val rows = runBlocking { SchedulerRepository.getInstance(context).getAll().first() }
        // Only Second's row and folder remain, so the second message's replacement ran after the
        // first's.
        assertEquals(listOf("Second"), rows.map { it.catalogName })
        assertEquals(listOf("Second"), File(context.filesDir, "catalogscheduler").list()!!.toList())
    }

    @Test
    fun folderNameEscapingTheRootIsRefused() {
        // "../x" would resolve to filesDir/x, outside catalogscheduler.
        val ack = send(structure("../x", "a.png"))
        assertEquals("error", ack.getString("status"))
        // The refused folder counts its one file as failed.
        assertEquals("Downloaded: 0, Failed: 1", ack.getString("message"))
        assertFalse(File(context.filesDir, "x").exists())
    }
}
