/*
 * Shows nearby Bluetooth LE devices in a list and connects to the one the user taps. A scan
 * through BleController starts only after the permission helper reports a grant. Each named result
 * is added to two parallel lists: the devices and the adapter's labels. A tap stops the scan and
 * connects, and each connection event appears as a toast naming the tapped device. Leaving the
 * screen stops any scan still running.
 */
package com.lantario.code.ui.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.lantario.code.R
import com.lantario.code.ble.BleController
import com.lantario.code.util.PermissionUtil

/**
 * Lists the named devices a scan finds; a tap connects to one.
 */
class BluetoothActivity : AppCompatActivity() {

    /**
     * Kept index for index with the adapter's labels, so a tapped list position picks the device
     * of the same row.
     */
    private val devices = arrayListOf<BleDevice>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val deviceList = findViewById<ListView>(R.id.deviceList)
        deviceList.adapter = adapter
        deviceList.setOnItemClickListener { _, _, position, _ ->
            connect(devices[position])
        }
        // The scan waits for the grant; when permission is refused, nothing is scanned and the
        // list stays empty.
        PermissionUtil.grantBlueToothPermission(this) {
            if (it) {
                startScan()
            }
        }
    }

    private fun startScan() {
        BleController.startScan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
            }

            override fun onScanning(bleDevice: BleDevice) {
                // Devices without a name are left out of both lists, which keeps the two aligned.
                if (!TextUtils.isEmpty(bleDevice.name)) {
                    devices.add(bleDevice)
                    adapter.add("${bleDevice.name}  ${bleDevice.mac}")
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
            }
        })
    }

    private fun connect(device: BleDevice) {
        BleController.stopScan()
        toast(R.string.bluetooth_connecting, device)
        BleController.connect(device, object : BleGattCallback() {
            override fun onStartConnect() {
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException?) {
                toast(R.string.bluetooth_connect_failed, device)
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) {
                toast(R.string.bluetooth_connected, device)
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) {
                toast(R.string.bluetooth_disconnected, device)
            }
        })
    }

    private fun toast(message: Int, device: BleDevice) {
        // The string resource takes the device name as its format argument. Every toast uses the
        // tapped device, not the one the callback reports.
        Toast.makeText(this, getString(message, device.name), Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        BleController.stopScan()
    }

    companion object {
        fun start(act: Activity) {
            act.startActivity(Intent(act, BluetoothActivity::class.java))
        }
    }
}
