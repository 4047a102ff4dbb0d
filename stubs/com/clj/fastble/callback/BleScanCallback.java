/*
 * Stand-in for the FastBle library, which no registry serves: written from the app's calls, on
 * Android's own android.bluetooth API.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Each device once a scan, as it is first seen. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
