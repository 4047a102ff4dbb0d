/*
 * Bridges the page to Bluetooth LE through BleManager and BleController: it reports adapter,
 * permission and connection state as "1"/"0" strings, scans for named devices and connects to one
 * of them. Scan and connection outcomes reach the page asynchronously as window function calls
 * posted onto the WebView. startScan fills scanBleDeviceList, and connect looks its target up only
 * in that list, so a device must have been seen in the latest scan, with the same name and MAC,
 * before it can be connected.
 */
package com.lantario.code.nativei

import android.bluetooth.BluetoothGatt
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.lantario.code.ble.BleController
import com.lantario.code.util.PermissionUtil
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class Bluetooth(private val act: FragmentActivity, private val webView: WebView) {

    @JavascriptInterface
    fun isBlueEnable(): String {
        return if (BleManager.getInstance().isBlueEnable) "1" else "0"
    }

    @JavascriptInterface
    fun openBluetooth() {
        // Posted so enableBluetooth runs on the WebView's thread rather than the bridge thread
        // that called this method.
        webView.post {
            BleManager.getInstance().enableBluetooth()
        }
    }

    @JavascriptInterface
    fun isGrantedBluetoothPermission() =
        if (PermissionUtil.isGrantedBluetoothPermission(act)) "1" else "0"

    @JavascriptInterface
    fun grantedBluetoothPermission(callback: String) {
        // callback is a script function name supplied by the page; it is called with '1' when
        // permission is granted and '0' otherwise.
        PermissionUtil.grantBlueToothPermission(act) {
            evaluateJavascript("$callback('${if (it) "1" else "0"}')")
        }
    }

    @JavascriptInterface
    fun hasConnected() = if (BleController.hasConnected()) "1" else "0"

    @JavascriptInterface
    fun getConnectedDevice(): String {
        // Only the first connected device is reported; a null or empty list yields "{}".
        val allConnectedDevice = BleController.getAllConnectedDevice()
        allConnectedDevice?.let {
            if (allConnectedDevice.isNotEmpty()){
                val bleDevice = allConnectedDevice[0]
                val jsonObject = JSONObject()
                jsonObject.put("name",bleDevice.name)
                jsonObject.put("mac",bleDevice.mac)
                return jsonObject.toString()
            }
        }
        return "{}"
    }

    /**
     * Written by scan callbacks and read by connect from a JavascriptInterface call; the
     * copy-on-write list lets connect iterate while additions happen.
     */
    internal val scanBleDeviceList = CopyOnWriteArrayList<BleDevice>()

    /**
     * Posting lets any caller, bridge thread or BLE callback, have the script evaluated on the
     * WebView's thread.
     */
    fun evaluateJavascript(jsCode: String) {
        webView.post {
            webView.evaluateJavascript(jsCode, null)
        }
    }

    @JavascriptInterface
    fun stopScan() {
        BleController.stopScan()
    }

    @JavascriptInterface
    fun startScan() {
        // The list is cleared even when Bluetooth is off or permission is refused; in those cases
        // the page receives no callback at all.
        scanBleDeviceList.clear()
        if (BleManager.getInstance().isBlueEnable) {
            PermissionUtil.grantBlueToothPermission(act) {
                if (it) {
                    BleController.startScan(object : BleScanCallback() {
                        override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
                            evaluateJavascript("window.scanBluetoothFinish()")
                        }

                        override fun onScanning(bleDevice: BleDevice) {
                            println("bleDevice = [${bleDevice.name}]")
                            // Devices without a name are neither stored nor reported.
                            // JSONObject.quote escapes the name into a script string literal,
                            // while the MAC is inserted between single quotes unescaped.
                            if (!TextUtils.isEmpty(bleDevice.name)) {
                                scanBleDeviceList.add(bleDevice)
                                evaluateJavascript("window.scanBluetoothResult(${JSONObject.quote(bleDevice.name)},'${bleDevice.mac}',${bleDevice.rssi})")
                            }
                        }

                        override fun onScanStarted(success: Boolean) {

                        }
                    })
                }
            }
        }
    }

    @JavascriptInterface
    fun connect(deviceName: String, macAddress: String) {
        var currentDevice: BleDevice? = null
        // The loop does not stop at a match, so when the scan added the same device more than
        // once, the last entry wins.
        scanBleDeviceList.forEach {
            if (it.name == deviceName && it.mac == macAddress) {
                currentDevice = it
            }
        }
        // When no scanned device matches, nothing happens and connectBluetoothResult is never
        // called.
        currentDevice?.let {
            // Only the first already-connected device is disconnected before the new connection
            // starts.
            val allConnectedDevice = BleController.getAllConnectedDevice()
            allConnectedDevice?.let {
                if (allConnectedDevice.isNotEmpty()){
                    BleController.disconnect(allConnectedDevice[0])
                }
            }
            // connectBluetoothResult receives the requested name and MAC with '0' on failure, '1'
            // on success and '-1' on disconnect.
            BleController.connect(it, object : BleGattCallback() {
                override fun onStartConnect() {

                }

                override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                    evaluateJavascript("window.connectBluetoothResult(${JSONObject.quote(deviceName)},'${macAddress}','0')")
                }

                override fun onConnectSuccess(
                    bleDevice: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    evaluateJavascript("window.connectBluetoothResult(${JSONObject.quote(deviceName)},'${macAddress}','1')")
                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    device: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    evaluateJavascript("window.connectBluetoothResult(${JSONObject.quote(deviceName)},'${macAddress}','-1')")
                }
            })
        }
    }

}
