/*
 * Opens a full-screen WebView, with JavaScript on, on the URL handed in through the "url" extra;
 * start builds that intent. A plain WebViewClient keeps followed links inside this view rather
 * than passing them to another app.
 */
package com.lantario.code.ui.web

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page at the "url" extra.
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url").toString())
    }

    companion object {
        fun start(act: Activity, url: String) {
            act.startActivity(Intent(act, WebActivity::class.java).putExtra("url", url))
        }
    }
}
