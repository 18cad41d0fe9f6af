/*
 * Tests ImageCatalogParser against a real HTTP server on a free local port, which the @Before
 * method starts and the @After method stops for each test. The catalog JSON is built by the img
 * and catalog helpers. handleImageCatalog downloads the images into filesDir/catalog and reports
 * through a callback. waitFor pumps the main looper until that callback has run. Results are
 * checked on disk and through readManifest and getCatalogGroups. The delete tests first seed
 * folders and a Gson-written manifest directly, so they do not depend on a download.
 */
package com.mellatix.displaypolposhtml.parser

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.mellatix.displaypolposhtml.model.parser.CatalogManifest
import com.mellatix.displaypolposhtml.model.parser.CatalogManifestEntry
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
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
class ImageCatalogParserTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the File is built again on each access from the application's filesDir.
     */
    private val root get() = File(ctx.filesDir, "catalog")
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        // Serves each path's own text as the image body; /missing.png is a 404.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestURI.path.takeIf { it != "/missing.png" }?.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which the 404 case needs.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        // Port 0 above lets the OS pick a free port, so the base URL must be read back from the
        // bound address.
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Polls until done() is true or ms elapse, idling the main looper on each round so callbacks
     * posted there can run. It returns quietly on timeout, leaving the callers' asserts to fail.
     * The default 10 000 ms with 20 ms sleeps gives roughly 500 rounds.
     */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun img(file: String, path: String, pos: Int) =
        """{"FileName":"$file","FilePath":"$base$path","Position":$pos}"""

    /**
     * Puts all images in one StructureData element that has the catalog's own name; ReqId and Id
     * are fixed.
     */
    private fun catalog(name: String, level: Int, vararg images: String) =
        """{"Action":"catalog","Name":"$name","ReqId":"r1","Id":7,"LevelId":$level,
           "CatalogInfo":{"StructureData":[{"CatalogStructureName":"$name","ImageData":[${images.joinToString(",")}]}]}}"""

    /**
     * Returns null if the callback has not fired within waitFor's default 10 s.
     */
    private fun load(json: String): String? {
        var ack: String? = null
        ImageCatalogParser.handleImageCatalog(ctx, json, "m", "p", "s") { ack = it }
        waitFor { ack != null }
        return ack
    }

    /**
     * Names come in manifest order, which the tests compare as lists.
     */
    private fun names() = ImageCatalogParser.readManifest(ctx).catalogs.map { it.name }

    @Test
    fun catalogDownloadsInPositionOrderAndReplacesSameLevel() {
        // The images are listed out of Position order, and the last one has an empty FilePath and
        // no Position.
        val ack = load(catalog("Summer", 2, img("b.png", "/b.png", 2), img("a.png", "/a.png", 1),
            img("gone.png", "/missing.png", 3), """{"FileName":"e.png","FilePath":""}"""))!!
        // The 404 counts as failed; the image without a path is dropped before downloading.
        assertTrue(ack.contains("\"Status\":\"partial_success\"") && ack.contains("Downloaded: 2, Failed: 1"))
        // Only two files exist, because neither the 404 image nor the pathless image leaves a file
        // behind.
        assertEquals(listOf("a.png", "b.png"), File(root, "Summer").list()!!.sorted())
        assertEquals("/a.png", File(root, "Summer/a.png").readText())
        val entry = ImageCatalogParser.readManifest(ctx).catalogs.single()
        // imageCount is 2, the downloaded count, not the 4 images sent or the 3 kept in the
        // manifest.
        assertEquals(listOf<Any>("Summer", 2, 2), listOf(entry.name, entry.levelId, entry.imageCount))
        // The manifest keeps request order and still lists the failed gone.png, while the pathless
        // e.png is absent.
        assertEquals(listOf("b.png" to 2, "a.png" to 1, "gone.png" to 3), entry.images.map { it.fileName to it.position })

        // Manifest images by position, then a file the manifest does not list.
        File(root, "Summer/0.png").writeText("x")
        // By name, 0.png would sort first, so this order shows position ordering. gone.png is
        // missing because no file exists for it.
        assertEquals(listOf("a.png", "b.png", "0.png"),
            ImageCatalogParser.getCatalogGroups(ctx).single().files.map { it.name })

        // Same LevelId 2 under a new name, so Summer's folder and manifest entry are replaced.
        assertTrue(load(catalog("Winter", 2, img("a.png", "/a.png", 1)))!!.contains("\"Status\":\"success\""))
        assertFalse(File(root, "Summer").exists())
        assertEquals(listOf("Winter"), names())
    }

    @Test
    fun dotDotNameIsRefused() {
        var called = false
        // Called without the three extra string arguments that load passes.
        ImageCatalogParser.handleImageCatalog(ctx, catalog("..", 1, img("a.png", "/a.png", 1))) { called = true }
        // There is no completion signal to wait on, so this only pumps the looper for 500 ms.
        waitFor(500) { false }
        // a.png must not appear in filesDir, the parent of the catalog root that ".." would point
        // to.
        assertFalse(called || File(ctx.filesDir, "a.png").exists())
        assertTrue(names().isEmpty())
    }

    private fun seed(vararg folders: String) {
        // Folders get ids 0, 1, 2 and LevelIds 1, 2, 3 in argument order, so LevelId 2 in the next
        // test is B.
        folders.forEach { File(root, it).mkdirs(); File(root, "$it/x.png").writeText("x") }
        File(root, "catalog_manifest.json").writeText(Gson().toJson(CatalogManifest(
            folders.mapIndexed { i, n -> CatalogManifestEntry(id = i.toLong(), name = n, levelId = i + 1) })))
    }

    /**
     * True only if the callback reported true within 10 s; both a timeout and a false result give
     * false.
     */
    private fun completes(start: ((Boolean) -> Unit) -> Unit): Boolean {
        var result: Boolean? = null
        start { result = it }
        waitFor { result != null }
        return result == true
    }

    @Test
    fun deletesRemoveWhatTheyNameAndPruneTheManifest() {
        seed("A", "B", "C")
        assertTrue(completes { ImageCatalogParser.deleteCatalogByLevelId(ctx, """{"Action":"deletecataloglevelid","LevelId":2}""", it) })
        assertEquals(listOf("A", "C"), names())
        assertFalse(File(root, "B").exists())

        // C's folder is gone by hand, so the prune after deletecatalog drops its entry as well.
        File(root, "C").deleteRecursively()
        assertTrue(completes { ImageCatalogParser.deleteCatalogByStructures(ctx,
            """{"Action":"deletecatalog","CatalogInfo":{"StructureData":[{"CatalogStructureName":"A"}]}}""", it) })
        assertFalse(File(root, "A").exists())
        assertTrue(names().isEmpty())

        seed("D")
        assertTrue(completes { ImageCatalogParser.deleteAllCatalogFiles(ctx, it) })
        // The catalog root folder itself is removed, not only its contents.
        assertFalse(root.exists())
    }
}
