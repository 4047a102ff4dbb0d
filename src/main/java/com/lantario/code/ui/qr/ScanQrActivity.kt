/*
 * Scans a QR code with the camera and hands its text back to the caller as an activity result.
 * Callers launch it through start with a request code. The camera runs between onStart and onStop,
 * and starting it waits on the camera permission request. A successful scan vibrates, puts the
 * text under the extra "qrcodeStr" with RESULT_OK and finishes. A camera open failure finishes
 * with result code -100 and an empty intent.
 */
package com.lantario.code.ui.qr

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView

import com.permissionx.guolindev.PermissionX
import com.lantario.code.R
import com.lantario.code.util.IntentUtil

class ScanQrActivity : AppCompatActivity(), QRCodeView.Delegate {

    /**
     * Assigned in onCreate, before onStart, onStop or onDestroy can use it.
     */
    private lateinit var zxingView: ZXingView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr)

        zxingView = findViewById(R.id.zxingView)
        zxingView.setDelegate(this)

        findViewById<View>(R.id.backLL).setOnClickListener {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, so the permission request and camera start
        // repeat after each onStop.
        startScan()
    }

    override fun onStop() {
        super.onStop()
        zxingView.stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        zxingView.onDestroy()
    }

    private fun vibrate() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator    //震动200毫秒
        vibrator.vibrate(200)
    }

    private fun startScan() {
        PermissionX.init(this)
            .permissions(Manifest.permission.CAMERA)
            .onForwardToSettings { scope, deniedList ->
                IntentUtil.openAppDetailPage(this)
            }.request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    zxingView.startCamera() // 打开摄像头开始预览，但是并未开始识别
                    zxingView.startSpotAndShowRect() // 显示扫描框，并开始识别
                }
            }
    }

    override fun onScanQRCodeSuccess(result: String?) {
        println("result = $result")
        vibrate()
        val intent = Intent()
        intent.putExtra("qrcodeStr", result)
        setResult(RESULT_OK, intent)
        finish()
    }

    fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

    }

    override fun onScanQRCodeOpenCameraError() {
        val intent = Intent()
        // -100 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a
        // camera failure apart from a back press.
        setResult(-100, intent)
        finish()
    }

    companion object {
        fun start(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, ScanQrActivity::class.java), requestCode)
        }
    }

}
