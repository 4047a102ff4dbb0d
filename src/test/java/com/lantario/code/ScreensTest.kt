/*
 * Checks the QR scanner screen on its own, then the LantaRioApp bridge calls that open the scanner
 * and the in-app browser from CodeActivity. The result codes the scanner sets in the first test
 * are the ones fed back to CodeActivity in the second, where only a successful scan may reach the
 * page.
 */
package com.lantario.code

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.lantario.code.nativei.App
import com.lantario.code.ui.qr.ScanQrActivity
import com.lantario.code.ui.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private fun scanner(): ScanQrActivity {
        // Camera permission is granted before setup, so each scanner is built with it already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(ScanQrActivity::class.java).setup().get()
    }

    @Test
    fun scannerReturnsTheTextOrTheCameraErrorAndBackCloses() {
        val scanned = scanner()
        scanned.onScanQRCodeSuccess("hello")
        assertEquals(Activity.RESULT_OK, shadowOf(scanned).resultCode)
        assertEquals("hello", shadowOf(scanned).resultIntent.getStringExtra("qrcodeStr"))
        assertTrue(scanned.isFinishing)

        val failed = scanner()
        failed.onScanQRCodeOpenCameraError()
        // A camera error sets result code -100, which the next test feeds back as a failed scan.
        assertEquals(-100, shadowOf(failed).resultCode)

        val closed = scanner()
        closed.findViewById<ViewGroup>(R.id.backLL).performClick()
        assertTrue(closed.isFinishing)
    }

    @Test
    fun openQrcodeHandsTheScannedTextToTheEditorPage() {
        val act = launchCode()
        // The scan is opened through webView2's bridge, but its text is expected to be sent to
        // webView.
        act.webView2.bridge<App>("LantaRioApp").openQrcode()
        val request = shadowOf(act).nextStartedActivityForResult
        assertEquals(ScanQrActivity::class.java.name, request.intent.component!!.className)

        shadowOf(act).receiveResult(request.intent, -100, Intent())
        // Neither the -100 result nor a cancel with no data may send any script to the page.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(null, shadowOf(act.webView).lastEvaluatedJavascript)
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("qrcodeStr", "it's \"1\""))
        idle()
        // The text is embedded as a JSON string: double quotes gain a backslash, and the
        // apostrophe stays as it is.
        assertEquals("window.scanQrcodeResult(\"it's \\\"1\\\"\")", shadowOf(act.webView).lastEvaluatedJavascript)
    }

    @Test
    fun openBrowserShowsTheUrlInWebActivity() {
        val act = launchCode()
        act.webView.bridge<App>("LantaRioApp").openBrowser("http://127.0.0.1/x")
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        // The page's WebView is the first child of the content view.
        val webView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("http://127.0.0.1/x", shadowOf(webView).lastLoadedUrl)
    }
}
