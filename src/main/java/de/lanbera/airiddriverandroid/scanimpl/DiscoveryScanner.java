package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

/**
 * Scanner that searches for devices using {@link BluetoothAdapter#startDiscovery()}.
 * Starts asynchronously and results are posted asynchronous.
 */
final class DiscoveryScanner extends AirIdCardTerminalScanner {
    private boolean scanning = false;

    DiscoveryScanner(Context context, ScanListener callback) {
        super(context, callback);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unlike the bonded-device filter, only names starting with "AirID" pass here.
                if (isAirIdDevice(device)) {
                    // The RSSI is an Integer only when the broadcast carries it; the -80 default
                    // is never used, because the extra is checked first.
                    callback.onDeviceFound(device, intent.hasExtra(BluetoothDevice.EXTRA_RSSI) ?
                            (int) intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -80) :
                            null, null, 0L);
                }
            }
        }
    };

    private static boolean isAirIdDevice(@NonNull BluetoothDevice device) {
        return device.getType() == BluetoothDevice.DEVICE_TYPE_LE &&
                device.getName() != null &&
                device.getName().startsWith("AirID");
    }

    /**
     * Creates the intent filter catching BT-Device-Infos
     *
     * @return an intent filter
     */
    @NonNull
    private IntentFilter createIntentFilter() {
        return new IntentFilter(BluetoothDevice.ACTION_FOUND);
    }

    synchronized boolean startScanning() {
        context.registerReceiver(receiver, createIntentFilter());

        // When discovery fails to start, the receiver is removed again so a failed start leaves
        // nothing registered.
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            callback.onError(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return false;
        }
        scanning = true;
        return true;
    }

    synchronized void stopScanning(boolean immediate) {
        // Stops only this scanner's own running scan, even when discovery was ended elsewhere, so a
        // chain waiting on it moves on; a second stop of the same scan reports nothing.
        if (scanning) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {

            }
            if (adapter.isDiscovering() && !adapter.cancelDiscovery()) {
                callback.onError(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            } else {
                callback.onStopped(immediate);
            }
            scanning = false;
        }
    }

}
