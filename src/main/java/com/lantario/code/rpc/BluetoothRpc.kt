/*
 * Handles the requestPermission bridge method, which asks for the Bluetooth-related runtime
 * permissions through PermissionX. When every permission is granted, it tries to turn Bluetooth
 * on, replies, and then starts a BLE scan through BleController. Other method names go to the
 * optional extMethod callback.
 */
package com.lantario.code.rpc

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.permissionx.guolindev.PermissionX
import com.lantario.code.ble.BleController
import com.lantario.jsbridge.IRpc
import com.lantario.jsbridge.IRpcSend
import com.lantario.jsbridge.RpcRequest

class BluetoothRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> Unit)? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "requestPermission" -> {
                requestPermission(rpcRequest)
            }
            else -> extMethod?.invoke(rpcRequest)
        }
    }

    private fun requestPermission(rpcRequest: RpcRequest) {
        // Runs the PermissionX request on the activity's UI thread, whichever thread delivered the
        // bridge request.
        act.runOnUiThread {
            PermissionX.init(act)
                .permissions(getBluetoothPermission())
                .onForwardToSettings { _, _ ->
                    openAppDetailPage(act)
                }.request { allGranted, grantedList, deniedList ->
                    if (allGranted) tryOpenBluetooth()
                    // The reply is true only when every requested permission was granted, and it
                    // is sent before the scan starts.
                    rpcSend.sendResponse(rpcRequest, allGranted)
                    // The scan callbacks only print each device name as it is found; scan start
                    // and finish are ignored.
                    if (allGranted) BleController.startScan(object : BleScanCallback() {
                        override fun onScanFinished(scanResultList: List<BleDevice>?) {

                        }

                        override fun onScanStarted(success: Boolean) {
                        }

                        override fun onScanning(bleDevice: BleDevice?) {
                            println("bleDevice = " + bleDevice?.name)
                        }

                    })
                }
        }
    }

    // Up to Android 11 scanning needs location; newer versions use the Bluetooth permissions
    private fun getBluetoothPermission() = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
        arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    else arrayListOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    )

    /**
     * Opens this app's system details page, identified by a package: URI, so the user can grant
     * the permissions there.
     */
    private fun openAppDetailPage(act: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", act.packageName, null))
        // NEW_TASK lets the Settings screen launch as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
    }

    private fun tryOpenBluetooth() {
        // Asks FastBle to enable the adapter; the outcome is not checked before replying.
        BleManager.getInstance().enableBluetooth()
    }

    private fun isOpenBluetooth() = BluetoothAdapter.getDefaultAdapter().isEnabled
}
