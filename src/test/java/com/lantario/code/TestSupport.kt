/*
 * Helpers shared by the Robolectric tests: they launch CodeActivity, reach its two WebViews and
 * their page bridges, drive the main looper, and fake the request a page sends for a resource.
 */
package com.lantario.code

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.lantario.code.ui.code.CodeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts CodeActivity as the launcher does, or with an editor intent. */
fun launchCode(intent: Intent? = null): CodeActivity =
    Robolectric.buildActivity(CodeActivity::class.java, intent).setup().get()

val CodeActivity.webView: WebView get() = findViewById(R.id.webView)
val CodeActivity.webView2: WebView get() = findViewById(R.id.webView2)

/** The object a page reaches as window.<name>. */
@Suppress("UNCHECKED_CAST")
fun <T> WebView.bridge(name: String): T = shadowOf(this).getJavascriptInterface(name) as T

/**
 * Runs what the main looper has queued, so posted bridge work and its reply finish before a test
 * asserts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper one task at a time, background work included, until the page has been
 * sent script; returns every script the page got on the way.
 */
fun WebView.scriptsUntil(script: String, timeoutMs: Long = 10000): List<String> {
    val seen = mutableListOf<String>()
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    while (script !in seen && System.currentTimeMillis() < end) {
        // Sleeps briefly while the looper is idle so background threads can post work; the loop
        // ends once script is seen or the timeout passes.
        if (looper.isIdle) {
            Thread.sleep(5)
            continue
        }
        looper.runOneTask()
        // Only the latest script can be seen after each task, so a script followed by another in
        // the same task is missed, and a repeat of the previous one is kept once.
        shadowOf(this).lastEvaluatedJavascript?.let { if (seen.lastOrNull() != it) seen.add(it) }
    }
    return seen
}

/** A page's GET of url, as WebView hands it to shouldInterceptRequest. */
fun resourceRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
