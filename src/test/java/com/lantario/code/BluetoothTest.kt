/*
 * Drives the Bluetooth bridges and BluetoothActivity against Robolectric's Bluetooth shadows. The
 * fields build one named device, "Rover", and a service with a write and a notify characteristic.
 * Scans are fed through the single registered LE scan callback, and acceptConnection plays the
 * device's side of a connection. Scan and connect results reach webView2, while data received from
 * the device reaches webView.
 */
package com.lantario.code

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.widget.ListView
import com.lantario.code.nativei.Bluetooth
import com.lantario.code.nativei.MyCode
import com.lantario.code.ui.bluetooth.BluetoothActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val mac = "00:11:22:33:44:55"
    private val device = ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName("Rover") }
    private val writeChar = characteristic("6E400002-B5A3-F393-E0A9-E50E24DCCA9E", BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val notifyChar = characteristic("6E400003-B5A3-F393-E0A9-E50E24DCCA9E", BluetoothGattCharacteristic.PROPERTY_NOTIFY)

    init {
        // Granting scan and connect permission up front lets both the bridge and the Bluetooth
        // screen scan without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        notifyChar.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        // The service is not kept in a field: adding the characteristics ties them to it, and
        // acceptConnection reaches it again through writeChar.service.
        BluetoothGattService(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(writeChar)
            addCharacteristic(notifyChar)
        }
    }

    private fun characteristic(uuid: String, property: Int) =
        BluetoothGattCharacteristic(UUID.fromString(uuid), property, BluetoothGattCharacteristic.PERMISSION_WRITE)

    /**
     * single fails the test unless exactly one LE scan is registered.
     */
    private fun scanCallback(): ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

    private fun report(found: BluetoothDevice, rssi: Int) {
        // ScanResult takes the device, a scan record (none here), the signal strength and a
        // timestamp.
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(found, null, rssi, 0))
        idle()
    }

    /** The device side of a connect: it answers, then offers the UART service. */
    private fun acceptConnection(): BluetoothGatt {
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(writeChar.service)
        shadowOf(gatt).allowCharacteristicNotification(notifyChar)
        shadowOf(gatt).notifyConnection(mac)
        idle()
        return gatt
    }

    /**
     * Polls for up to 5 seconds, since the write reaches the gatt asynchronously. It returns
     * whatever was written last, so the caller's assertion shows the actual bytes when the
     * expected ones never arrive.
     */
    private fun writtenAfter(gatt: BluetoothGatt, expected: ByteArray): ByteArray? {
        val end = System.currentTimeMillis() + 5000
        while (!expected.contentEquals(shadowOf(gatt).latestWrittenBytes) && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            idle()
        }
        return shadowOf(gatt).latestWrittenBytes
    }

    @Test
    fun pageScansConnectsSendsAndReceives() {
        val act = launchCode()
        val page = act.webView2
        val bluetooth = act.webView.bridge<Bluetooth>("LantaRioBluetooth")
        assertEquals("1", bluetooth.isBlueEnable())
        assertEquals("1", bluetooth.isGrantedBluetoothPermission())

        bluetooth.startScan()
        idle()
        report(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), -70)
        // The first device has no name, so nothing reaches the page.
        assertEquals(null, shadowOf(page).lastEvaluatedJavascript)
        report(device, -40)
        // The name arrives as a JSON string, the address in single quotes and the signal strength
        // bare.
        assertEquals("window.scanBluetoothResult(\"Rover\",'$mac',-40)", shadowOf(page).lastEvaluatedJavascript)
        // The scan ends on its own within 6.1 seconds and tells the page so.
        shadowOf(act.mainLooper).idleFor(Duration.ofMillis(6100))
        assertEquals("window.scanBluetoothFinish()", shadowOf(page).lastEvaluatedJavascript)

        bluetooth.connect("Other", "00:11:22:33:44:77")
        bluetooth.connect("Rover", "00:11:22:33:44:66")
        // An unknown address, or Rover's name paired with another device's address, opens no
        // connection to Rover.
        assertTrue(shadowOf(device).bluetoothGatts.isEmpty())
        bluetooth.connect("Rover", mac)
        val gatt = acceptConnection()
        // The last argument is the state: '1' when connected, '-1' after a disconnect, '0' when
        // every attempt failed.
        assertEquals("window.connectBluetoothResult(\"Rover\",'$mac','1')", shadowOf(page).lastEvaluatedJavascript)
        assertEquals("1", bluetooth.hasConnected())
        assertEquals("{\"name\":\"Rover\",\"mac\":\"$mac\"}", bluetooth.getConnectedDevice())

        val code = act.webView.bridge<MyCode>("LantaRioCode")
        code.sendBluetoothData("A1B2")
        assertArrayEquals(byteArrayOf(0xA1.toByte(), 0xB2.toByte()), writtenAfter(gatt, byteArrayOf(0xA1.toByte(), 0xB2.toByte())))
        // Lower-case hex with a space is read too: "c3 d4" is sent as 0xC3, 0xD4.
        code.sendBluetoothData("c3 d4")
        assertArrayEquals(byteArrayOf(0xC3.toByte(), 0xD4.toByte()), writtenAfter(gatt, byteArrayOf(0xC3.toByte(), 0xD4.toByte())))

        notifyChar.value = byteArrayOf(0x0A, 0x7F)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifyChar)
        idle()
        // Received bytes reach webView, not webView2, as upper-case hex: {0x0A, 0x7F} gives
        // '0A7F'.
        assertEquals("window.receiverBlueData('0A7F')", shadowOf(act.webView).lastEvaluatedJavascript)

        shadowOf(gatt).notifyDisconnection(mac)
        idle()
        assertEquals("window.connectBluetoothResult(\"Rover\",'$mac','-1')", shadowOf(page).lastEvaluatedJavascript)
        assertEquals("0", bluetooth.hasConnected())
        assertEquals("{}", bluetooth.getConnectedDevice())
        code.sendBluetoothData("EE")
        // After the disconnect nothing more is written: the wait for 0xEE runs out and the last
        // bytes are still C3 D4.
        assertArrayEquals(byteArrayOf(0xC3.toByte(), 0xD4.toByte()), writtenAfter(gatt, byteArrayOf(0xEE.toByte())))
    }

    @Test
    fun connectFailsAfterItsRetriesWhenTheDeviceNeverAnswers() {
        val act = launchCode()
        val bluetooth = act.webView.bridge<Bluetooth>("LantaRioBluetooth")
        bluetooth.startScan()
        idle()
        report(device, -40)
        bluetooth.connect("Rover", mac)
        shadowOf(act.mainLooper).idleFor(Duration.ofSeconds(60))
        // The device never answers, so after 60 seconds there are four attempts, the first plus
        // three more, and the page gets '0'.
        assertEquals(4, shadowOf(device).bluetoothGatts.size)
        assertEquals("window.connectBluetoothResult(\"Rover\",'$mac','0')", shadowOf(act.webView2).lastEvaluatedJavascript)
    }

    @Test
    fun bluetoothScreenListsNamedDevicesAndConnectsATappedOne() {
        val act = launchCode()
        act.webView.bridge<MyCode>("LantaRioCode").openBluetoothPage()
        val intent = shadowOf(act).nextStartedActivity
        // setup takes the screen through create, start and resume, so its scan starts with the
        // permissions granted in init.
        val screen = Robolectric.buildActivity(BluetoothActivity::class.java, intent).setup().get()
        idle()
        report(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), -70)
        report(device, -40)
        val list = screen.findViewById<ListView>(R.id.deviceList)
        // Only the named device is listed, shown as its name, two spaces and its address.
        assertEquals(1, list.adapter.count)
        assertEquals("Rover  $mac", list.adapter.getItem(0))

        // Tapping row 0 connects to the device behind it; once the device answers, the connected
        // toast names it.
        list.performItemClick(null, 0, 0)
        acceptConnection()
        assertEquals(screen.getString(R.string.bluetooth_connected, "Rover"), ShadowToast.getTextOfLatestToast())
    }
}
