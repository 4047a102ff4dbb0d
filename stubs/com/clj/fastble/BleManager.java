/*
 * Stand-in for the FastBle library, which no registry serves: written from the app's calls, on
 * Android's own android.bluetooth API. Callbacks reach the app on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000L;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private Runnable scanFinisher;
    /** Connections by MAC address, those still connecting included. */
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the manager to the application; what an earlier init held is dropped.
     */
    public synchronized void init(Application application) {
        context = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        handler = new Handler(Looper.getMainLooper());
        connections.clear();
        scanCallback = null;
        scanFinisher = null;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** A failed connect is tried again count more times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    /** Each connect attempt fails when it is not connected with its services within time ms. */
    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /** A write with no answer within time ms fails. */
    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    /**
     * Scans for LE devices until the scan rule's timeout or cancelScan; one scan at a time.
     */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner leScanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        List<BleDevice> found = new ArrayList<>();
        scanner = leScanner;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                for (BleDevice known : found) {
                    if (known.getMac().equals(device.getAddress())) {
                        return;
                    }
                }
                BleDevice bleDevice = new BleDevice(device, device.getName(), result.getRssi());
                found.add(bleDevice);
                callback.onScanning(bleDevice);
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed " + errorCode);
                cancelScan();
            }
        };
        scanFinisher = () -> {
            scanner.stopScan(scanCallback);
            scanCallback = null;
            scanFinisher = null;
            callback.onScanFinished(found);
        };
        // This stub scans with no filter and uses only the rule's timeout and auto-connect flag;
        // FastBle also filters results by the rule's service UUIDs, device names and MAC.
        scanner.startScan(scanCallback);
        callback.onScanStarted(true);
        handler.postDelayed(scanFinisher, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        Runnable finisher = scanFinisher;
        if (finisher != null) {
            handler.removeCallbacks(finisher);
            finisher.run();
        }
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection connection = new Connection(bleDevice, callback);
        synchronized (this) {
            connections.put(bleDevice.getMac(), connection);
        }
        callback.onStartConnect();
        connection.start();
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "notify characteristic not available"));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallbacks.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "descriptor write not started"));
        }
    }

    public void removeNotifyCallback(BleDevice bleDevice, String notifyUuid) {
        Connection connection = bleDevice == null ? null : connected(bleDevice);
        if (connection != null) {
            connection.notifyCallbacks.remove(UUID.fromString(notifyUuid));
        }
    }

    /**
     * Writes data to the characteristic; the callback hears of the device's answer, or of a
     * failure when none comes within the operate timeout.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        handler.post(() -> {
            Connection connection = connected(bleDevice);
            BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, writeUuid);
            if (characteristic == null) {
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "write characteristic not available"));
                return;
            }
            connection.pendingWrite = callback;
            connection.pendingData = data;
            handler.postDelayed(connection.writeTimeout, operateTimeout);
            characteristic.setValue(data);
            if (!connection.gatt.writeCharacteristic(characteristic)) {
                connection.endWrite(false);
            }
        });
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connected(bleDevice) != null;
    }

    public synchronized List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.connected) {
                devices.add(connection.device);
            }
        }
        return devices;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connected(bleDevice);
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (BleDevice device : getAllConnectedDevice()) {
            disconnect(device);
        }
    }

    public synchronized void destroy() {
        cancelScan();
        for (Connection connection : connections.values()) {
            connection.close();
        }
        connections.clear();
    }

    private synchronized Connection connected(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.connected ? connection : null;
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String uuid) {
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private void log(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    /** One device's link; gatt callbacks are handled on the main thread. */
    private final class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Runnable connectTimeout = () -> fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
        final Runnable writeTimeout = () -> endWrite(false);
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        int retries;
        BleWriteCallback pendingWrite;
        byte[] pendingData;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void start() {
            log("connect " + device.getMac() + ", attempt " + (retries + 1));
            handler.postDelayed(connectTimeout, connectOverTime);
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
        }

        void fail(BleException exception) {
            handler.removeCallbacks(connectTimeout);
            close();
            if (retries < reConnectCount) {
                retries++;
                handler.postDelayed(this::start, reConnectInterval);
                return;
            }
            synchronized (BleManager.this) {
                connections.remove(device.getMac());
            }
            callback.onConnectFail(device, exception);
        }

        void close() {
            if (gatt != null) {
                gatt.close();
            }
        }

        void endWrite(boolean success) {
            BleWriteCallback write = pendingWrite;
            if (write == null) {
                return;
            }
            handler.removeCallbacks(writeTimeout);
            pendingWrite = null;
            if (success) {
                // FastBle by default splits data longer than 20 bytes into packets and reports
                // each one as current of total; this stub sends the data in one write and reports
                // it as 1 of 1.
                write.onWriteSuccess(1, 1, pendingData);
            } else {
                write.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write failed or timed out"));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                log(device.getMac() + " state " + newState + ", status " + status);
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) {
                        fail(new BleException(BleException.ERROR_CODE_GATT, "service discovery not started"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                    connected = false;
                    synchronized (BleManager.this) {
                        connections.remove(device.getMac());
                    }
                    close();
                    endWrite(false);
                    callback.onDisConnected(activeDisconnect, device, g, status);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail(new BleException(BleException.ERROR_CODE_GATT, "connect failed, status " + status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(new BleException(BleException.ERROR_CODE_GATT, "service discovery failed, status " + status));
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                connected = true;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                BleNotifyCallback notify = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
                if (notify == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notify.onNotifySuccess();
                } else {
                    notifyCallbacks.remove(descriptor.getCharacteristic().getUuid());
                    notify.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "descriptor write status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> endWrite(status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                BleNotifyCallback notify = notifyCallbacks.get(characteristic.getUuid());
                if (notify != null) {
                    notify.onCharacteristicChanged(value);
                }
            });
        }
    }
}
