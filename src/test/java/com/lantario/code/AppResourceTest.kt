/*
 * Checks the resource bridge's zip download against a local HTTP server. The archive is fetched
 * and extracted, reported to the page through progress, finish and error scripts, then listed and
 * served to webView2. JUnit makes a new instance per test, so each test gets its own server and
 * activity, and @After stops the server.
 */
package com.lantario.code

import com.google.gson.Gson
import com.lantario.code.nativei.AppResource
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppResourceTest {

    /**
     * Port 0 lets the system pick a free port, which url reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        mapOf(
            "/pack.zip" to zip("10.png" to "ten", "2.png" to "two"),
            "/slip.zip" to zip("../evil.txt" to "x")
        ).forEach { (path, body) ->
            createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        // A response length of 0 makes HttpServer send a chunked body, so the client learns no
        // size; this is the unknown-size case.
        createContext("/stream.zip") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(zip("1.png" to "one")) }
        }
        // A length of -1 sends the 404 with no body.
        createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        start()
    }
    private val act = launchCode()
    private val resource = act.webView.bridge<AppResource>("LantaRioAppResource")

    @After
    fun stopServer() = server.stop(0)

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return bytes.toByteArray()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * The download must be accepted with "1" at once. The outcome then arrives as scripts on
     * webView, and in either case no file named name may stay in the external cache.
     */
    private fun download(path: String, name: String, until: String): List<String> {
        assertEquals("1", resource.download("car", "2", "dj", name, url(path)))
        val scripts = act.webView.scriptsUntil(until)
        assertTrue(scripts.toString(), until in scripts)
        assertFalse(File(act.externalCacheDir, name).exists())
        return scripts
    }

    @Test
    fun downloadUnzipsIntoTheResourceFolderThatWebView2Serves() {
        assertEquals("0", resource.ieExistProjectResource("car", "2", "dj", "lesson"))
        val scripts = download("/pack.zip", "lesson", "window.downloadFinish()")
        assertTrue(scripts.toString(), "window.downloadProgress('100%')" in scripts)
        assertEquals("1", resource.ieExistProjectResource("car", "2", "dj", "lesson"))

        val urls = Gson().fromJson(resource.getProjectResourceList("car", "2", "dj", "lesson"), List::class.java)
        // The list is in numeric order, "2.png" before "10.png", where plain text order would put
        // "10.png" first.
        assertEquals(listOf("2.png", "10.png"), urls.map { (it as String).substringAfterLast('/') })
        // Asked for the first listed URL, webView2's client answers with that entry's bytes.
        val served = shadowOf(act.webView2).webViewClient.shouldInterceptRequest(act.webView2, resourceRequest(urls[0] as String))
        assertEquals("two", served!!.data.reader().readText())
    }

    @Test
    fun zipWithAnEntryOutsideItsFolderExtractsNothing() {
        download("/slip.zip", "slip", "window.downloadError()")
        assertEquals("0", resource.ieExistProjectResource("car", "2", "dj", "slip"))
        // The entry "../evil.txt" must not appear one folder above the cache, and the resource
        // must still read as absent.
        assertFalse(File(act.externalCacheDir!!.parentFile, "evil.txt").exists())
    }

    @Test
    fun downloadOfUnknownSizeFinishesWithoutAPercent() {
        val scripts = download("/stream.zip", "stream", "window.downloadFinish()")
        assertFalse(scripts.toString(), scripts.any { it.startsWith("window.downloadProgress") })
    }

    @Test
    fun failedFetchReportsAnError() {
        // A 404 is still accepted with "1"; the failure shows only as the error script.
        assertEquals("1", resource.download("car", "2", "dj", "gone", url("/missing")))
        assertTrue(act.webView.scriptsUntil("window.downloadError()").contains("window.downloadError()"))
    }
}
