/*
 * Lets script in the WebView drive the host Activity: it starts the QR scanner, reports
 * connectivity as the string "1" or "0", finishes the Activity, and opens a browser or the app's
 * detail page through IntentUtil.
 */
package com.lantario.code.nativei

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.lantario.code.ui.qr.ScanQrActivity
import com.lantario.code.util.IntentUtil
import com.lantario.jsbridge.util.NetUtil

class App(private val act: Activity, private val webView: WebView) {
    @JavascriptInterface
    fun openQrcode() {
        ScanQrActivity.start(act, 100)
    }

    @JavascriptInterface
    fun isNetworkAvailable() = if (NetUtil.isNetworkAvailable(act)) "1" else "0"

    @JavascriptInterface
    fun exitApp() {
        act.finish()
    }

    @JavascriptInterface
    fun openBrowser(url: String) {
        IntentUtil.openBrowser(act, url)
    }

    @JavascriptInterface
    fun openAppDetailPage() {
        IntentUtil.openAppDetailPage(act)
    }
}
