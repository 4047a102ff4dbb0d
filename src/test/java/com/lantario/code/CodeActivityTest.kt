/*
 * Checks the code screen: the pages its two WebViews load and the bridges each gets, the loading
 * cover and back navigation. It also covers the page alert dialog, the test URL panel, the editor
 * controls that resize webView2 and pass scripts between pages, and the network state the App
 * bridge reports.
 */
package com.lantario.code

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.lantario.code.nativei.App
import com.lantario.code.nativei.MyCode
import com.lantario.code.ui.bluetooth.BluetoothActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CodeActivityTest {

    @Test
    fun startLoadsBothPagesAndRegistersTheBridges() {
        val act = launchCode()
        val pages = mapOf(act.webView to "webView", act.webView2 to "webView2")
        // With the launch used here, the query carries deviceName=null.
        assertEquals("file:///android_asset/build/index.html", shadowOf(act.webView).lastLoadedUrl)
        assertEquals(
            "file:///android_asset/dist/index.html#/programDialog?deviceName=null",
            shadowOf(act.webView2).lastLoadedUrl
        )
        for ((view, page) in pages) {
            println("$page loads ${shadowOf(view).lastLoadedUrl}")
            // Both pages get the same five bridges; only webView2 also gets LantaRioProject.
            val names = listOf("LantaRioAppResource", "LantaRioApp", "LantaRioCode", "LantaRioBluetooth", "LantaRioRpc") +
                if (view == act.webView2) listOf("LantaRioProject") else emptyList()
            names.forEach { assertNotNull("$page $it", view.bridge<Any>(it)) }
            println("$page bridges: ${names.joinToString()}")
        }

        val loading = act.findViewById<View>(R.id.loadingLayout)
        assertEquals(View.VISIBLE, loading.visibility)
        // Granted already, so the storage request that a finished page makes is answered at once.
        shadowOf(act.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(act.webView).webViewClient.onPageFinished(act.webView, shadowOf(act.webView).lastLoadedUrl)
        // The loading cover is gone within two seconds of the main page finishing.
        shadowOf(act.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, loading.visibility)

        shadowOf(act.webView).setCanGoBack(true)
        // While webView can go back, Back is spent on one step back in that page.
        act.onBackPressed()
        assertEquals(1, shadowOf(act.webView).goBackInvocations)
    }

    @Test
    fun pageAlertOffersCloseAndConnectBluetooth() {
        val act = launchCode()
        // A page alert shows an AlertDialog whose positive button reads the close text and whose
        // negative button opens BluetoothActivity.
        shadowOf(act.webView).webChromeClient.onJsAlert(act.webView, null, "No device", null)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(act.getString(R.string.close), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(BluetoothActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun testUrlPanelRefusesAnEmptyUrl() {
        val act = launchCode()
        act.findViewById<EditText>(R.id.urlEt).setText("")
        act.findViewById<Button>(R.id.startBtn).performClick()
        // An empty URL is refused with a toast.
        assertEquals("url not empty", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editorControlsDriveTheDialogAndPages() {
        val act = launchCode()
        val code = act.webView.bridge<MyCode>("LantaRioCode")
        val dialogFl = act.findViewById<View>(R.id.dialogFl)

        // Robolectric's WebView leaves its frame to a browser it lacks: set the size a screen gives.
        setSize(act.webView, 300, 400)
        setSize(act.webView2, 200, 250)
        code.openTutorials()
        // Maximised, webView2 takes webView's size, 300 by 400; minimised, it returns to its own
        // 200 by 250.
        code.openMaxScreen()
        assertEquals(300, act.webView2.layoutParams.width)
        assertEquals(400, act.webView2.layoutParams.height)
        code.openMinScreen()
        assertEquals(200, act.webView2.layoutParams.width)
        assertEquals(250, act.webView2.layoutParams.height)
        idle()
        assertEquals(View.VISIBLE, dialogFl.visibility)
        // The tutorial leaves the dialog frame visible and asks webView to run the interval sensor
        // definition.
        assertEquals("window.BlockDefinition.lantario_interval_sensor();", shadowOf(act.webView).lastEvaluatedJavascript)

        code.openCase()
        val case = act.assets.open("case/case.block").bufferedReader().readText()
        // Scripts are gathered up to the stop script. Among them, the case asset must be opened as
        // 'case' with its text quoted, and the dialog frame must end INVISIBLE, not GONE.
        val scripts = act.webView.scriptsUntil("window.BlockDefinition.lantario_stop_interval_sensor();")
        assertTrue(scripts.toString(), "window.openProject('case',${JSONObject.quote(case)});" in scripts)
        assertEquals(View.INVISIBLE, dialogFl.visibility)

        code.receiverSensorData("12")
        idle()
        // Sensor data from one bridge call reaches webView2 as a quoted string.
        assertEquals("window.lantarioSensorData('12');", shadowOf(act.webView2).lastEvaluatedJavascript)

        code.closeCodePage()
        assertTrue(act.isFinishing)
        // exitApp is checked on a second activity, since the first is already finishing.
        val other = launchCode()
        other.webView.bridge<App>("LantaRioApp").exitApp()
        assertTrue(other.isFinishing)
    }

    private fun setSize(view: View, width: Int, height: Int) {
        // With left and top at zero, these fields make getWidth and getHeight return width and
        // height.
        View::class.java.getDeclaredField("mRight").apply { isAccessible = true }.setInt(view, width)
        View::class.java.getDeclaredField("mBottom").apply { isAccessible = true }.setInt(view, height)
    }

    @Test
    fun networkStateReachesThePage() {
        val act = launchCode()
        val app = act.webView.bridge<App>("LantaRioApp")
        // The default test network counts as available; with no active network the bridge answers
        // "0".
        assertEquals("1", app.isNetworkAvailable())
        val manager = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals("0", app.isNetworkAvailable())
    }
}
