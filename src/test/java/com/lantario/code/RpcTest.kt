/*
 * Drives the LantaRioRpc bridge of a freshly launched CodeActivity and checks each reply the page
 * is sent. call posts a JSON request with id 7, runs the main looper and returns the last script
 * the WebView evaluated. That script must equal the window.rpcResponse script that answer builds.
 * JUnit 4 builds a new instance for each test, so each test gets its own activity from the act
 * field.
 */
package com.lantario.code

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.webkit.WebView
import com.lantario.code.ui.code.CodeActivity
import com.lantario.code.ui.qr.ScanQrActivity
import com.lantario.jsbridge.JsBridge
import com.lantario.jsbridge.util.PingUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class RpcTest {

    private val act: CodeActivity = launchCode()
    private val filesDir = act.getExternalFilesDir(null)!!
    /**
     * A file's URL is this prefix, a slash and the file's path. rename, copyFile and delete are
     * expected to take URLs in that form, and getFontPaths to return them.
     */
    private val baseUrl = "file:///android_asset/dist/index.html/localhost"

    /**
     * Gives null when no script was sent, and only the latest one when several were.
     */
    private fun call(method: String, params: String = "[]", view: WebView = act.webView): String? {
        view.bridge<JsBridge>("LantaRioRpc").postMessage("{\"id\":7,\"method\":\"$method\",\"params\":$params}")
        idle()
        return shadowOf(view).lastEvaluatedJavascript
    }

    /**
     * result goes in as raw JSON, so a string result must bring its own quotes, while true, false
     * and arrays go in bare.
     */
    private fun answer(result: String) = "window.rpcResponse({\"id\":7,\"result\":$result})"

    @Test
    fun platformIsAndroid() {
        assertEquals(answer("\"Android\""), call("getPlatform"))
    }

    @Test
    fun fileHelperSavesRenamesCopiesAndDeletes() {
        assertEquals(answer("\"notes.txt\""), call("save", "[\"notes.txt\",\"hello\"]"))
        val saved = File(filesDir, "notes.txt")
        assertEquals("hello", saved.readText())

        // The new name has no extension, yet the file is expected to keep .txt and become
        // diary.txt.
        assertEquals(answer("true"), call("rename", "[\"$baseUrl/${saved.path}\",\"diary\"]"))
        val renamed = File(filesDir, "diary.txt")
        assertTrue(renamed.exists() && !saved.exists())

        call("copyFile", "[\"$baseUrl/${renamed.path}\"]")
        assertEquals("hello", File(filesDir, "diary(1).txt").readText())

        call("delete", "[\"$baseUrl/${renamed.path}\"]")
        assertFalse(renamed.exists())
    }

    @Test
    fun fileHelperSavesOnlyInsideItsFolder() {
        val outside = File(Files.createTempDirectory("outside").toFile(), "kept.txt").apply { writeText("keep") }
        // Only the file name of an outside path counts: the outside file stays as it was and
        // kept.txt is made in the files folder.
        assertEquals(answer("\"kept.txt\""), call("save", "[\"${outside.path}\",\"new\"]"))
        assertEquals("keep", outside.readText())
        assertEquals("new", File(filesDir, "kept.txt").readText())
        assertEquals(answer("false"), call("save", "[\"../escape.txt\",\"x\"]"))
        assertFalse(File(filesDir.parentFile, "escape.txt").exists())
    }

    @Test
    fun bluetoothIsOpenedAndScannedOnlyWithItsPermissions() {
        val adapter = act.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(false)
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        permissions.forEach { shadowOf(act.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        call("requestPermission")
        val request = shadowOf(act).lastRequestedPermission
        // Two denials answer the two requested permissions. The reply comes only after this
        // callback, so it is read from the WebView rather than from call.
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals(answer("false"), shadowOf(act.webView).lastEvaluatedJavascript)
        assertFalse(adapter.isEnabled)

        shadowOf(act.application).grantPermissions(*permissions)
        assertEquals(answer("true"), call("requestPermission"))
        assertTrue(adapter.isEnabled)
    }

    @Test
    fun fontPathsAreUrlsThatWebView2Serves() {
        val font = File(filesDir, "font/round.ttf").apply { parentFile!!.mkdirs(); writeText("glyphs") }
        val url = "$baseUrl/${font.path}"
        // Asked through webView2, whose client must then serve the listed URL with the file's
        // bytes.
        assertEquals(answer("[\"$url\"]"), call("getFontPaths", view = act.webView2))
        val served = shadowOf(act.webView2).webViewClient.shouldInterceptRequest(act.webView2, resourceRequest(url))
        assertEquals("glyphs", served!!.data.reader().readText())
    }

    @Test
    fun locationPermissionIsReportedOnceGranted() {
        assertEquals(answer("false"), call("isGrantedLocationPermission"))
        shadowOf(act.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(answer("true"), call("isGrantedLocationPermission"))
    }

    @Test
    fun openQrScanStartsTheScanner() {
        assertEquals(answer("false"), call("openQrScan"))
        assertEquals(ScanQrActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun unknownMethodGetsNoAnswer() {
        assertEquals(null, call("noSuchMethod"))
    }

    @Test
    fun pingAnswersForLoopbackAndNeverRunsAnOption() {
        assertTrue(PingUtil().pingOnceCheck("127.0.0.1").contains("from 127.0.0.1"))
        // An address that reads as an option is expected to give an empty result rather than being
        // run.
        assertEquals("", PingUtil().pingOnceCheck("-c"))
        val heart = PingUtil()
        // Start and stop are repeated on one object; with no assertion here, the sequence only has
        // to complete without throwing.
        heart.pingHeartCheck("127.0.0.1")
        heart.stopHeartCheck()
        heart.pingHeartCheck("127.0.0.1")
        heart.stopHeartCheck()
    }
}
