/*
 * Runs a Bluetooth LE scan through the adapter's startLeScan, limited to the tunnel service UUID,
 * with this scanner as the LeScanCallback. Each result goes straight to the listener, stamped with
 * System.nanoTime(). A scanning flag guards start and stop, so a repeated start returns false and
 * a repeated stop reports nothing.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import de.lanbera.airiddriverandroid.protocol.GattTransceiver;

import java.util.UUID;

/**
 * Scanner that searches for devices using {@link BluetoothAdapter#startLeScan(UUID[], BluetoothAdapter.LeScanCallback)}.
 */
@Deprecated
@TargetApi(Build.VERSION_CODES.KITKAT)
final class LeScanner extends AirIdCardTerminalScanner implements BluetoothAdapter.LeScanCallback {
    private boolean scanning = false;

    LeScanner(@NonNull Context context, @NonNull ScanListener callback) {
        super(context, callback);
    }

    synchronized boolean startScanning() {
        if (!scanning) {
            if (!adapter.startLeScan(new UUID[]{GattTransceiver.TUNNEL_SERVICE_UUID}, this)) {
                callback.onError(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            } else {
                scanning = true;
            }
            // Returns false when already scanning and when the start fails. Only the failed start
            // also reports SCAN_FAILED_INTERNAL_ERROR, and in that case scheduleStop sets no
            // timer.
            return scanning;
        }
        return false;
    }

    public void onLeScan(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord) {
        callback.onDeviceFound(device, rssi, scanRecord, System.nanoTime());
    }

    synchronized void stopScanning(boolean immediate) {
        if (scanning) {
            adapter.stopLeScan(this);
            callback.onStopped(immediate);
            scanning = false;
        }
    }
}
