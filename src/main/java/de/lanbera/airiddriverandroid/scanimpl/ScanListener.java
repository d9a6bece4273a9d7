/*
 * Receives a scanner's events: each found device with optional RSSI and advertised data, error
 * codes, and the scan's end.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ScanListener {
    void onError(int error);

    void onDeviceFound(@NonNull BluetoothDevice device, @Nullable Integer rssi, @Nullable byte[] advertisedData, long timestampNanos);

    void onStopped(boolean immediate);
}
