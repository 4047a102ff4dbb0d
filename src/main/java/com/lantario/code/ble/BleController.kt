/*
 * Wraps the global BleManager for one app-wide BLE link. initBle sets timeouts and scan rules and
 * starts a sender thread. connect subscribes to the notify characteristic on success and passes
 * incoming bytes to the response listeners. write queues payloads, and the sender thread pushes
 * them one at a time to the first connected device. Each connect or disconnect also calls the
 * status listeners, which take no arguments and must query hasConnected or getAllConnectedDevice
 * themselves.
 */
package com.lantario.code.ble

import android.app.Application
import android.bluetooth.BluetoothGatt

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.lantario.code.util.ByteUtil

import java.util.ArrayList
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Semaphore

import kotlin.concurrent.thread

object BleController {
    /**
     * The one SERVICE_UUID pairs with WRITE_UUID for outgoing data and with NOTIFY_UUID for
     * incoming notifications.
     */
    private const val SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E"
    private const val WRITE_UUID = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E"
    private const val NOTIFY_UUID = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E"

    /**
     * 蓝牙初始化
     */
    fun initBle(application: Application) {
        initBleManager(application)
        setScanRule()
        // Must run only once, as MyApp.onCreate does: each call starts another endless sender
        // thread on the same queue and semaphore.
        startListenerSend()
    }

    private fun initBleManager(application: Application) {
        BleManager.getInstance().init(application)
        BleManager
            .getInstance()
            .enableLog(true)
            .setReConnectCount(3, 3000L)
            .setConnectOverTime(10000)
            .setOperateTimeout(5000)
    }

    private fun setScanRule() {
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(true)
            .setScanTimeOut(6100L)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }

    /**
     * 判断是否连接上设备
     */
    fun hasConnected(): Boolean {
        return BleManager.getInstance().allConnectedDevice.size > 0
    }

    /**
     * 蓝牙扫描
     */
    fun startScan(callback: BleScanCallback) {
        // Exceptions are printed and swallowed, so the caller learns of problems only through what
        // the callback reports.
        try {
            BleManager.getInstance().scan(callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 停止蓝牙扫描
     */
    fun stopScan() {
        try {
            BleManager.getInstance().cancelScan()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 连接指定设备
     */
    fun connect(bleDevice: BleDevice, bleGattCallback: BleGattCallback) {
        // The caller's callback is wrapped: each event goes to it first, then the controller adds
        // its own notify setup, cleanup and status broadcast.
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                bleGattCallback.onStartConnect()
            }

            override fun onConnectFail(
                bleDevice: BleDevice?,
                exception: BleException?
            ) {
                bleGattCallback.onConnectFail(bleDevice, exception)
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                bleGattCallback.onConnectSuccess(bleDevice, gatt, status)
                // The subscription starts only after a successful connect. Each notification goes,
                // with the device name, to every response listener and is logged as hex. A
                // listener exception is printed and does not stop later notifications.
                BleManager.getInstance().notify(
                    bleDevice,
                    SERVICE_UUID,
                    NOTIFY_UUID,
                    object : BleNotifyCallback() {
                        override fun onNotifySuccess() {
                        }

                        override fun onNotifyFailure(exception: BleException?) {
                        }

                        override fun onCharacteristicChanged(data: ByteArray) {
                            try {
                                notifyResponse(bleDevice.name, data)
                                println("onCharacteristicChanged = ${ByteUtil.byteToHexString(data)}")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                )
                // Status listeners run after the notify request has been issued, not after it
                // completes.
                onConnectedChange()

            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                bleGattCallback.onDisConnected(isActiveDisConnected, device, gatt, status)
                // Drops the notify callback registered at connect time so it is not kept for a
                // link that has gone.
                BleManager.getInstance().removeNotifyCallback(device, NOTIFY_UUID)
                onConnectedChange()
            }
        })
    }

    /**
     * 向硬件传送数据
     */
    fun write(data: ByteArray) {
        // Data written while nothing is connected is discarded. put blocks the caller once 1000
        // payloads are waiting.
        if (hasConnected()) {
            cacheQueue.put(data)
        }
    }

    /**
     * Filled by write callers and drained only by the thread started in startListenerSend.
     */
    val cacheQueue = ArrayBlockingQueue<ByteArray>(1000)

    /**
     * Starts with zero permits, so acquire in the sender thread blocks until a write callback
     * releases one. This keeps at most one write in flight.
     */
    private val semaphore = Semaphore(0)

    /**
     * 逐条发送队列中的数据，每次等待写入回调后再发下一条
     */
    private fun startListenerSend() {
        thread {
            while (true) {
                // take blocks while the queue is empty. A payload taken while no device is
                // connected is dropped by the continue below.
                val data = cacheQueue.take()
                val deviceList = BleManager.getInstance().allConnectedDevice
                if (deviceList.isEmpty()) {
                    continue
                }
                // Always writes to the first device in the connected list, even when several are
                // connected.
                BleManager.getInstance()
                    .write(deviceList[0], SERVICE_UUID, WRITE_UUID, data, object : BleWriteCallback() {
                        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                            // A long payload is written in packets; the write ends with the last one.
                            if (current == total) semaphore.release()
                        }

                        override fun onWriteFailure(exception: BleException?) {
                            // A failure also releases the permit, so one bad write does not stall
                            // the queue.
                            semaphore.release()
                        }
                    })
                semaphore.acquire()
            }
        }
    }

    /**
     * 断开指定设备
     */
    fun disconnect(bleDevice: BleDevice) {
        BleManager.getInstance().disconnect(bleDevice)
    }

    private fun onConnectedChange() {
        notifyDeviceStatusChange()
    }

    fun isConnected(device: BleDevice) = BleManager.getInstance().isConnected(device)

    fun getAllConnectedDevice() = BleManager.getInstance().allConnectedDevice

    /**
     * Listeners run on whatever thread the library delivers the event on. Removing one needs the
     * same lambda instance that was added.
     */
    private val deviceStatusList = ArrayList<() -> Unit>()

    fun addDeviceStatusListener(listener: () -> Unit) {
        deviceStatusList.add(listener)
    }

    fun removeDeviceStatusListener(listener: () -> Unit) {
        deviceStatusList.remove(listener)
    }

    private fun notifyDeviceStatusChange() {
        deviceStatusList.forEach {
            it.invoke()
        }
    }

    private val respondList = ArrayList<(String, ByteArray) -> Unit>()

    fun addResponseListener(listener: (String, ByteArray) -> Unit) {
        respondList.add(listener)
    }

    fun removeResponseListener(listener: (String, ByteArray) -> Unit) {
        respondList.remove(listener)
    }

    private fun notifyResponse(deviceName: String, byteArray: ByteArray) {
        respondList.forEach {
            it.invoke(deviceName, byteArray)
        }
    }

    /**
     * Disconnects all devices before tearing down the manager; the sender thread started by
     * initBle is not stopped here.
     */
    fun destroy() {
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
    }
}
