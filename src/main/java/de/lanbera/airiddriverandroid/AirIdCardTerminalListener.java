/*
 * Callbacks through which AirIdCardTerminal reports device state to the application; most fire on
 * value changes, registration replays current values, and key-exchange and error callbacks report
 * events as they happen.
 */
package de.lanbera.airiddriverandroid;

import android.util.SparseArray;

public interface AirIdCardTerminalListener {
    void onDeviceDescriptorReceived(DeviceDescriptor descriptor);

    void onError(String error);

    void onCardOSChanged(CardType cardOS);

    void onBatteryLevelChanged(short batteryLevel);

    void onBondedDevicesChanged(SparseArray<String> bondedDevices, int bondedDeviceCount);

    void onSignalStrengthChanged(short signalStrength);

    void onEncryptionStatusChanged(AirIdSettings.Encryption encryptionStatus);

    void onUsbCableStatusChanged(short usbCableStatus);

    void onExchangingKeys();

    void onKeysExchanged(boolean success);

    void onCardStatusChanged(CardStatus status);
}
