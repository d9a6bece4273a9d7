package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Scanner that searches for devices the user bonded with
 * the phone. Results are reported synchronously.
 */
final class BondedDeviceScanner extends AirIdCardTerminalScanner {
    BondedDeviceScanner(@NonNull Context context, @NonNull ScanListener callback) {
        super(context, callback);
    }

    synchronized boolean startScanning() {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Filter for AirIDs
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE &&
                    device.getName() != null &&
                    (device.getName().startsWith("AirID") || device.getName().startsWith("AID")))
            callback.onDeviceFound(device, null, null, 0L);
        }
        // the bonded device list is complete at once, so the scan stops right away
        stopScanning(false);
        // Returning false keeps scheduleStop from posting a second stop, since the stop was
        // already reported above.
        return false;
    }

    synchronized void stopScanning(boolean immediate) {
        callback.onStopped(immediate);
    }
}
