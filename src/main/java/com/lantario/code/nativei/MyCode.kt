/*
 * Exposes methods to the page in the WebView as a JavaScript bridge for the code editor. It saves
 * project files, reopens a saved project once the page reports it has loaded, plays bundled audio,
 * sends data over Bluetooth and forwards screen and sensor requests to CodeActivity. Projects are
 * written under the app's external files directory, in a folder named by the MD5 of the project's
 * outfit plus phase, which is the same folder MyProject lists. Bridge calls arrive off the main
 * thread, so anything that touches the WebView, a toast or the activity is posted to the main
 * thread first.
 */
package com.lantario.code.nativei

import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.lantario.code.R
import com.lantario.code.ble.BleController
import com.lantario.code.ui.bluetooth.BluetoothActivity
import com.lantario.code.ui.code.CodeActivity
import com.lantario.code.ui.code.CodeProjectData
import com.lantario.code.util.BaiduOnlineUtil
import com.lantario.code.util.ByteUtil
import com.lantario.code.util.CodeSharedPref
import com.lantario.jsbridge.util.FileUtil
import com.lantario.code.util.MD5Utils
import com.lantario.code.util.MediaPlayUtil
import org.json.JSONObject
import java.io.File

class MyCode(private val act: CodeActivity, private val webView: WebView, private val projectData: CodeProjectData) {
    private val fileDir: String
    private val mediaPlayUtil: MediaPlayUtil
    private val baiduOnlineUtil: BaiduOnlineUtil

    init {
        // This is the root of every project folder. getExternalFilesDir can return null when
        // shared storage is unavailable, and the !! then throws while the object is being built.
        fileDir = webView.context.getExternalFilesDir(null)!!.absolutePath
        mediaPlayUtil = MediaPlayUtil(act)
        baiduOnlineUtil = BaiduOnlineUtil(act)
    }

    //native saveProject(path,projectData:json); path文件地址，json工程block文件；页面调 转成 Android调
    @JavascriptInterface
    fun saveProject(path: String, projectData: String): String {
        println("path = [" + path + "], projectData = [" + projectData + "]")
        val file = File(path)
        var fileName = ""
        // An existing file is deleted only when it lies under fileDir, and its name is kept so the
        // rewrite reuses it. Otherwise the write gets no name from the old file.
        if (file.exists() && isInFileDir(file)) {
            fileName = file.name
            file.delete()
        }
        // The target folder comes from this page's outfit and phase, not from the directory in
        // path.
        val writeFileO = FileUtil.writeFileO(projectData, fileDir + "/" + getFileName(this.projectData.outfit, this.projectData.phase), fileName)
        // Toasts must be shown on the main thread, so the bridge thread only posts this one.
        webView.post {
            if (writeFileO != null) Toast.makeText(act, act.getString(R.string.save_success), Toast.LENGTH_SHORT).show()
        }
        // The result goes back to the page as a string: "1" when writeFileO returned a file, "0"
        // when it returned null.
        return if (writeFileO == null) "0" else "1"
    }

    //native saveNewProject(projectName);保存新工程，projectName项目名；页面调 转成 Android调
    @JavascriptInterface
    fun saveNewProject(projectName: String, projectData: String): String {
        println("projectName = [" + projectName + "], projectData = [" + projectData + "]")
        // Only a bare name is accepted. For "a/b" the File name is "b", which differs, so nothing
        // is written outside the folder. The saved file gets the .block extension.
        val writeFileO = if (File(projectName).name != projectName) null
            else FileUtil.writeFileO(projectData, fileDir + "/" + getFileName(this.projectData.outfit, this.projectData.phase), "$projectName.block")
        if (writeFileO != null) {
            // This maps the saved file's name, as given by FileUtil.getFileName, to the device
            // name in shared preferences. MyProject reads the entry back as deviceName.
            val index = FileUtil.getFileName(writeFileO.name)
            CodeSharedPref.putString(act, index, this.projectData.name)
        }
        // The JavaScript call and the toast both run on the main thread, and only after a
        // successful write.
        webView.post {
            if (writeFileO != null) {
                webView.evaluateJavascript("window.projectPath='" + writeFileO.absolutePath + "';", null)
                Toast.makeText(act, act.getString(R.string.save_success), Toast.LENGTH_SHORT).show()
            }
        }
        return if (writeFileO == null) "0" else "1"
    }

    /**
     * This must hash exactly like MyProject.getFileName, or the project list looks in a folder
     * nothing is saved to.
     */
    fun getFileName(outfit: String, phase: String): String {
        return MD5Utils.MD5(outfit + phase)
    }

    /**
     * This keeps deletion within the app's project root.
     */
    private fun isInFileDir(file: File): Boolean = FileUtil.isInDir(file, fileDir)

    //加载完成 刷新项目类 首次调
    @JavascriptInterface
    fun scratchLoadFinish() {
        val projectPath = projectData.path

        // An empty path sends nothing, which leaves the page with its blank project.
        if (!TextUtils.isEmpty(projectPath)) {
            val fileData = FileUtil.readFileI(projectPath)
            if (fileData != null) {
                // Newlines are removed and both values go through JSONObject.quote, which makes
                // each one a quoted, escaped string literal, so the script stays a single valid
                // call.
                val projectData = fileData.replace("\n".toRegex(), "")
                webView.post {
                    webView.evaluateJavascript("window.openProject(" + JSONObject.quote(projectPath) + "," + JSONObject.quote(projectData) + ");", null)
                }
            }
        }
    }

    //关闭页面
    @JavascriptInterface
    fun closeCodePage() {
        act.finish()
    }

    @JavascriptInterface
    fun openTutorials() {
        act.showTutorial()
    }

    @JavascriptInterface
    fun openCase() {
        // The bundled sample project is read from assets and opened only if the text is not empty.
        val txtFromAssets = FileUtil.getTxtFromAssets(act, "case/case.block")
        if (!TextUtils.isEmpty(txtFromAssets)) {
            act.openCase(txtFromAssets)
        }
    }

    //进入全屏
    @JavascriptInterface
    fun openMaxScreen() {
        act.maxDialog()
    }

    //退出全屏
    @JavascriptInterface
    fun openMinScreen() {
        act.minDialog()
    }

    //蓝牙发送数据
    @JavascriptInterface
    fun sendBluetoothData(data: String) {
        println("send data = [" + data + "]")
        // Data is dropped silently when no BLE connection exists. Otherwise the string is
        // converted by ByteUtil.hexToByteArray before it is written.
        if (BleController.hasConnected()) {
            val value = ByteUtil.hexToByteArray(data)
            BleController.write(value)
        }
    }

    @JavascriptInterface
    fun playGamut(index: String) {
        act.runOnUiThread {
            // Slot 0 holds an empty string, so indexes start at one. For example, "3" is parsed
            // with toInt and selects media/gamut/3E.mp3.
            val rawPathArray = arrayOf("", "media/gamut/1C.mp3", "media/gamut/2D.mp3", "media/gamut/3E.mp3", "media/gamut/4F.mp3", "media/gamut/5G.mp3", "media/gamut/6A.mp3", "media/gamut/7B.mp3")
            mediaPlayUtil.startPlayAsset(rawPathArray[index.toInt()], false)
        }
    }

    @JavascriptInterface
    fun playSound(index: String) {
        act.runOnUiThread {
            // This uses the same one-based lookup over twelve clips, so "12" plays
            // media/sound/12.mp3.
            val rawPathArray = arrayOf("", "media/sound/1.mp3", "media/sound/2.mp3", "media/sound/3.mp3", "media/sound/4.mp3", "media/sound/5.mp3", "media/sound/6.mp3", "media/sound/7.mp3", "media/sound/8.mp3", "media/sound/9.mp3", "media/sound/10.mp3", "media/sound/11.mp3", "media/sound/12.mp3")
            mediaPlayUtil.startPlayAsset(rawPathArray[index.toInt()], false)
        }
    }

    @JavascriptInterface
    fun playMusic(index: String) {
        act.runOnUiThread {
            // These are fourteen clips under media/msic, indexed from one the same way.
            val rawPathArray = arrayOf("", "media/msic/1.mp3", "media/msic/2.mp3", "media/msic/3.mp3", "media/msic/4.mp3", "media/msic/5.mp3", "media/msic/6.mp3", "media/msic/7.mp3", "media/msic/8.mp3", "media/msic/9.mp3", "media/msic/10.mp3", "media/msic/11.mp3", "media/msic/12.mp3", "media/msic/13.mp3", "media/msic/14.mp3")
            mediaPlayUtil.startPlayAsset(rawPathArray[index.toInt()], false)
        }
    }

    @JavascriptInterface
    fun stopPlay() {
        // Playback is started and stopped on the UI thread, so these bridge methods touch
        // mediaPlayUtil from one thread only.
        act.runOnUiThread {
            mediaPlayUtil.stopPlay()
        }
    }

    @JavascriptInterface
    fun textToAudio(message: String) {
        act.runOnUiThread {
            baiduOnlineUtil.requestSynth(message)
        }
    }

    fun destroy() {
        mediaPlayUtil.stopPlay()
    }

    @JavascriptInterface
    fun receiverSensorData(data: String) {
        // Sensor data from the page is handed to the activity on the UI thread.
        act.runOnUiThread {
            act.sendSensorData(data)
        }
    }

    @JavascriptInterface
    fun openBluetoothPage() {
        act.runOnUiThread {
            // The Bluetooth screen is started from the UI thread.
            BluetoothActivity.start(act)
        }
    }
}
