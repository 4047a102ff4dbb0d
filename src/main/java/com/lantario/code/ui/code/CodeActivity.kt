/*
 * Hosts a coding screen built from two WebViews: a main page in webView and an overlay page in
 * webView2 inside dialogFl, which is shown and hidden over it. onCreate configures both views,
 * loads the overlay from the app's mainUrl, and in release mode loads the bundled asset page into
 * webView while attaching the native JavaScript interfaces. Data flows to the pages through
 * evaluateJavascript calls such as Bluetooth bytes, QR results and sensor data, and from the pages
 * through the objects registered with addJavascriptInterface. Lifecycle methods pause and resume
 * both views and detach the Bluetooth listener and MyCode on destroy.
 */
package com.lantario.code.ui.code

import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.lantario.code.MyApp
import com.lantario.code.R
import com.lantario.code.WebReadLocalFileService
import com.lantario.code.ble.BleController
import com.lantario.code.nativei.App
import com.lantario.code.nativei.AppResource
import com.lantario.code.nativei.Bluetooth
import com.lantario.code.nativei.MyCode
import com.lantario.code.nativei.MyProject
import com.lantario.code.rpc.AppResourceRpc
import com.lantario.code.rpc.BluetoothRpc
import com.lantario.code.rpc.OpenNativeRpc
import com.lantario.code.ui.bluetooth.BluetoothActivity
import com.lantario.code.util.ByteUtil
import com.lantario.code.util.PermissionUtil
import com.lantario.jsbridge.JsBridge
import com.lantario.jsbridge.rpc.FileHelperRpc
import com.lantario.jsbridge.rpc.FontRpc
import com.lantario.jsbridge.rpc.PermissionRpc
import com.lantario.jsbridge.rpc.SystemRpc
import com.lantario.jsbridge.util.NetUtil
import org.json.JSONObject

import java.net.URLDecoder
import java.net.URLEncoder

class CodeActivity : AppCompatActivity() {
    private lateinit var projectData: CodeProjectData
    private lateinit var testLayout: ViewGroup
    private lateinit var loadingLayout: ViewGroup
    private lateinit var myCode: MyCode

    /**
     * Original overlay size, recorded once by showTutorial and restored by minDialog; both stay 0
     * until then.
     */
    private var webView2Width = 0
    private var webView2Height = 0
    private var isForceDebug = false
    private lateinit var webView: WebView
    private lateinit var webView2: WebView
    private lateinit var dialogFl: View
    private lateinit var webReadLocalFileService: WebReadLocalFileService
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code)
        initProjectData(intent)

        // Applies process-wide to every WebView, not just the two in this screen.
        WebView.setWebContentsDebuggingEnabled(true)
        webView = findViewById<WebView>(R.id.webView)
        webView2 = findViewById<WebView>(R.id.webView2)
        dialogFl = findViewById<View>(R.id.dialogFl)
        testLayout = findViewById<ViewGroup>(R.id.testLayout)
        loadingLayout = findViewById<ViewGroup>(R.id.loadingLayout)
        setWebView(webView)
        setWebViewListener(webView)
        setWebView(webView2)
        // The overlay starts loading before the main page, independent of debug mode.
        webView2.loadUrl(getTutorialUrl())

        // Built before setWebViewListener2 because that client's request interceptor reads from
        // this service.
        webReadLocalFileService = WebReadLocalFileService(this, getBaseTutorialUrl())
        setWebViewListener2()
        setViewListener()

        // isDebugMode only reflects isForceDebug, so with it false the bundled page loads
        // immediately and the URL test panel stays hidden.
        if (!isDebugMode) {
            initNativeInterface("file:///android_asset/build/index.html")
        }
        testUrlInput()
        registerBlueResponse()


    }

    private fun registerBlueResponse() {
        BleController.addResponseListener(blueResponse)
    }

    /**
     * Kept as a val so onDestroy removes the same lambda instance that registerBlueResponse added.
     * Posting to webView runs the script on the view's own thread; the device name is not
     * forwarded to the page.
     */
    private val blueResponse: (String, ByteArray) -> Unit = { deviceName, byteArray ->
        webView.post {
            val hex = ByteUtil.byteToHexString(byteArray)
            val code = "window.receiverBlueData('${hex}')"
            webView.evaluateJavascript(code,null)
        }
    }

    private fun getBaseTutorialUrl(): String {
        return (application as MyApp).mainUrl
    }

    /**
     * For a name "My Bot" URLEncoder yields "My+Bot", giving mainUrl +
     * "#/programDialog?deviceName=My+Bot".
     */
    private fun getTutorialUrl(): String {
        return getBaseTutorialUrl() + "#/programDialog" +
                "?deviceName=${URLEncoder.encode(projectData.name, "UTF-8")}"
    }

    /**
     * Stretches the overlay to the main view's current size; the cast requires webView2's parent
     * to be a FrameLayout.
     */
    fun maxDialog() {
        runOnUiThread {
            val layoutParams = webView2.layoutParams as FrameLayout.LayoutParams
            layoutParams.width = webView.width
            layoutParams.height = webView.height
            webView2.layoutParams = layoutParams
        }
    }

    /**
     * Restores the size captured by showTutorial, so it expects showTutorial to have run first;
     * otherwise both values are 0.
     */
    fun minDialog() {
        runOnUiThread {
            val layoutParams = webView2.layoutParams as FrameLayout.LayoutParams
            layoutParams.width = webView2Width
            layoutParams.height = webView2Height
            webView2.layoutParams = layoutParams
        }
    }

    private fun setWebViewListener2() {
        webView2.webViewClient = object : WebViewClient() {
            // Every overlay request URL is percent-decoded (for example "%20" becomes a space) and
            // offered to the local file service; a returned stream is served as an octet-stream,
            // while null falls through to the normal network load.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {
                println("shouldInterceptRequest = ${request.url}")
                val stream = webReadLocalFileService.readLocalFile(URLDecoder.decode(request.url.toString(), "UTF-8"))
                if (stream != null) {
                    return WebResourceResponse("application/octet-stream", "utf-8", stream)
                }
                return super.shouldInterceptRequest(view, request)
            }
            // Keeps every navigation inside webView2 by loading it there and reporting it as
            // handled.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                view.loadUrl(url)
                return true
            }


            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel() // reject pages whose certificate fails validation
            }
        }

    }

    private fun setViewListener() {
        dialogFl.setOnClickListener {
            hideTutorial()
        }
    }

    /**
     * Missing extras become the literal text "null" through the string templates, while path is
     * passed through as is and may be null.
     */
    private fun initProjectData(intent: Intent?) {
        if (intent == null) return
        val path = intent.getStringExtra("path")
        projectData = CodeProjectData(
            "${intent.getStringExtra("outfit")}",
            "${intent.getStringExtra("phase")}",
            "${intent.getStringExtra("name")}",
            path
        )
    }

    /**
     * Mixed-content compatibility mode lets an HTTPS page still load some HTTP resources.
     */
    private fun setWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowFileAccess = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    private fun setWebViewListener(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {
            // Runs for each finished page in webView, so the loading cover is hidden after a delay
            // and storage permission is requested again on every load.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                hideLoadingLayout(view)

                PermissionUtil.grantStoragePermission(this@CodeActivity) {
                    println("$it")
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel() // reject pages whose certificate fails validation
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // The dialog cannot be cancelled, so JavaScript stays blocked until one of the two
            // buttons confirms the result; returning true tells the WebView the alert was handled
            // here.
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {

                val builder: AlertDialog.Builder = AlertDialog.Builder(this@CodeActivity)
                builder.setTitle("Tip")
                builder.setMessage(message)
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.close) { dialog, which ->
                    dialog.dismiss()
                    result?.confirm()
                }
                // Confirms the alert first so the page resumes, then opens the Bluetooth screen.
                builder.setNegativeButton(R.string.connect_bluetooth) { dialog, which ->
                    dialog.dismiss()
                    result?.confirm()
                    BluetoothActivity.start(this@CodeActivity)
                }

                builder.create().show()
                return true
            }

        }
    }

    private fun testUrlInput() {
        if (!isDebugMode) {
            testLayout.visibility = View.GONE
        }
        val startBtn = findViewById<Button>(R.id.startBtn)
        val closeBtn = findViewById<Button>(R.id.closeBtn)
        val etUrl = findViewById<EditText>(R.id.urlEt)
        val sharedPreferences = getSharedPreferences("test", Context.MODE_PRIVATE)
        etUrl.setText(sharedPreferences.getString("testCodeUrl", "http://"))
        startBtn.setOnClickListener {
            val str = etUrl.text.toString()
            if (TextUtils.isEmpty(str)) {
                Toast.makeText(this, "url not empty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            initNativeInterface(str)
            sharedPreferences.edit().putString("testCodeUrl", str).apply()
            testLayout.visibility = View.GONE
        }
        closeBtn.setOnClickListener {
            testLayout.visibility = View.GONE
        }

    }

    /**
     * Shows the loading cover, which onPageFinished later hides through hideLoadingLayout.
     */
    private fun loadUrl(url: String) {
        webView.loadUrl(url)

        loadingLayout.visibility = View.VISIBLE
    }

    private fun hideLoadingLayout(view: WebView?) {
        // The cover stays visible for 1800 ms after the page reports finished.
        view?.postDelayed({
            loadingLayout.visibility = View.GONE
        }, 1800)
    }

    /**
     * Back first walks webView history, then in debug mode reopens a hidden test panel, and only
     * then leaves the activity.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        if (isDebugMode) {
            if (testLayout.visibility == View.GONE) {
                testLayout.visibility = View.VISIBLE
                return
            }
        }
        super.onBackPressed()
    }


    private val isDebugMode: Boolean
        get() = isForceDebug

    /**
     * Without a URL it falls back to port 8080 on the device's local IP address.
     */
    private fun initNativeInterface(baseUrl: String? = null) {
        loadUrl(baseUrl ?: "http://${NetUtil.getLocalIPAddress().hostAddress}:8080")
        addNativeInterface()
        addNativeInterface2()
    }

    private fun evaluateJavascript(code: String) {
        webView.post {
            webView.evaluateJavascript(code, null)
        }
    }

    /**
     * Interfaces for the main page; the Bluetooth object here is constructed with webView2 rather
     * than webView.
     */
    private fun addNativeInterface() {
        webView.addJavascriptInterface(
            AppResource(this, webView, webReadLocalFileService),
            "LantaRioAppResource"
        )
        webView.addJavascriptInterface(App(this, webView), "LantaRioApp")
        webView.addJavascriptInterface(MyCode(this, webView, projectData), "LantaRioCode")
        webView.addJavascriptInterface(Bluetooth(this, webView2), "LantaRioBluetooth")
        addRpcInterface(webView)
    }
    /**
     * The overlay gets MyProject in place of the main page's set, and its MyCode instance is
     * stored in myCode so onDestroy can release it.
     */
    private fun addNativeInterface2() {
        webView2.addJavascriptInterface(
            AppResource(this, webView2, webReadLocalFileService),
            "LantaRioAppResource"
        )
        webView2.addJavascriptInterface(App(this, webView2), "LantaRioApp")
        webView2.addJavascriptInterface(MyProject(this, webView2, webReadLocalFileService), "LantaRioProject")
        webView2.addJavascriptInterface(Bluetooth(this, webView2), "LantaRioBluetooth")

        myCode = MyCode(this, webView2, projectData)
        webView2.addJavascriptInterface(myCode, "LantaRioCode")
        addRpcInterface(webView2)
    }

    /**
     * The factory builds a handler chain in which each RPC object is given the handle of the one
     * built before it, so OpenNativeRpc, returned last, sits in front and FileHelperRpc at the
     * end; files and fonts live under the app's external files directory, and the !! throws if
     * that directory is null.
     */
    private fun addRpcInterface(view: WebView) {
        val baseUrl = webReadLocalFileService.baseUrl
        val filesDir = getExternalFilesDir(null)!!.absolutePath
        view.addJavascriptInterface(JsBridge(view) { rpcSend ->
            val fileHelperRpc = FileHelperRpc(filesDir, baseUrl, rpcSend)
            val permissionRpc = PermissionRpc(this, rpcSend, fileHelperRpc::handle)
            val systemRpc = SystemRpc(rpcSend, permissionRpc::handle)
            val fontRpc = FontRpc(rpcSend, "$filesDir/font", baseUrl, systemRpc::handle)
            val appResourceRpc = AppResourceRpc(this, rpcSend, fontRpc::handle)
            val bluetoothRpc = BluetoothRpc(this, rpcSend, appResourceRpc::handle)
            OpenNativeRpc(this, rpcSend, bluetoothRpc::handle)
        }, "LantaRioRpc")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 with RESULT_OK is forwarded; JSONObject.quote turns the extra into
        // a valid JavaScript string literal.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            evaluateJavascript("window.scanQrcodeResult(${JSONObject.quote(data?.getStringExtra("qrcodeStr"))})")
        }
    }

    /**
     * The overlay size is captured only while webView2Width is 0, so later maxDialog calls cannot
     * overwrite the original size; showing the overlay also starts the main page's sensor
     * interval.
     */
    fun showTutorial() {
        runOnUiThread {
            dialogFl.visibility = View.VISIBLE
            if (webView2Width == 0) {
                webView2Width = webView2.width
                webView2Height = webView2.height
            }

            evaluateJavascript("window.BlockDefinition.lantario_interval_sensor();")
        }
    }

    /**
     * INVISIBLE keeps the overlay's layout space, and the main page's sensor interval is stopped
     * to match showTutorial.
     */
    fun hideTutorial() {
        runOnUiThread {
            dialogFl.visibility = View.INVISIBLE
            evaluateJavascript("window.BlockDefinition.lantario_stop_interval_sensor();")
        }

    }

    /**
     * Removing the same blueResponse instance stops BLE data from reaching this destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        BleController.removeResponseListener(blueResponse)
        myCode.destroy()
    }

    /**
     * The case text is quoted into a JavaScript string literal before being opened in the main
     * page, then the overlay is closed.
     */
    fun openCase(txtFromAssets: String) {
        webView.post {
            webView.evaluateJavascript("window.openProject('case',${JSONObject.quote(txtFromAssets)});", null)
            hideTutorial()
        }
    }

    /**
     * data is inserted between single quotes as is, so it is expected to contain no single quote
     * or backslash.
     */
    fun sendSensorData(data: String) {
        webView2.post {
            webView2.evaluateJavascript("window.lantarioSensorData('$data');", null)
        }
    }

    /**
     * Both views are resumed together; resumeTimers and pauseTimers act on all WebViews in the
     * process.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
        webView2.onResume()
        webView2.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        webView.pauseTimers()
        webView2.onPause()
        webView2.pauseTimers()
    }
}
