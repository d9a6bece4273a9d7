/*
 * Opens GATT connections with the context given at construction, so callers pass only the device,
 * the auto-connect flag and the callback.
 */
package de.lanbera.airiddriverandroid.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Opens GATT connections to Bluetooth LE devices.
 */
class GattConnector {

    private final Context context;

    GattConnector(Context context) {
        this.context = context;
    }

    /**
     * Connects over the LE transport.
     */
    BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        // TRANSPORT_LE makes dual-mode devices connect over LE rather than leaving the choice of
        // transport to the system.
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
